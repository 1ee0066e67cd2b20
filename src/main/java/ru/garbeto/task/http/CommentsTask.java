/*
 * Fetches comments with a GET and parses the JSON into Comment objects. The parser is given the
 * post's author, or the logged-in login from Settings when no post was supplied. A failed request
 * still reports failure through the base task, but a JSONException on a received body yields an
 * empty list delivered as success.
 */
package ru.garbeto.task.http;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ru.garbeto.model.Comment;
import ru.garbeto.model.Post;
import ru.garbeto.task.base.HttpGetTask;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.JsonHelper;
import ru.garbeto.util.Settings;

public class CommentsTask extends HttpGetTask<List<Comment>> {

    private Post post;

    public CommentsTask(Context context, TaskListener<List<Comment>> listener, Post post) {
        super(context, listener);
        this.post = post;
    }

    @Override
    public List<Comment> transformAsyncResult(String response) {
        String login = Settings.getString(Settings.KEY_LOGIN);
        List<Comment> comments = new ArrayList<Comment>();
        if (response != null) {
            try {
                // The login is read from Settings even when a post is given and its author is used
                // instead.
                comments = JsonHelper.jsonToComments(response, post != null ? post.getAuthor() : login);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return comments;
    }
}
