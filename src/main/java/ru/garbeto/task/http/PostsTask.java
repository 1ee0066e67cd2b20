/*
 * Fetches a list of posts with a GET and parses it with either the inbox parser or the ordinary
 * post parser, chosen by a flag set at construction. A null response or a JSONException yields an
 * empty list rather than null.
 */
package ru.garbeto.task.http;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ru.garbeto.model.Post;
import ru.garbeto.task.base.HttpGetTask;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.JsonHelper;

public class PostsTask extends HttpGetTask<List<Post>> {

    /**
     * When true, the body is read as inbox entries instead of posts.
     */
    private boolean isInbox = false;

    public PostsTask(Context context, TaskListener<List<Post>> listener, boolean isInbox) {
        super(context, listener);
        this.isInbox = isInbox;
    }

    @Override
    public List<Post> transformAsyncResult(String response) {
        List<Post> posts = new ArrayList<Post>();
        if (response != null) {
            try {
                posts = isInbox ? JsonHelper.jsonToInboxes(response) : JsonHelper.jsonToPosts(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return posts;
    }
}
