/*
 * Sends a form-encoded POST and returns the raw response body. The body defaults to a csrf_token
 * field taken from Settings when the object is constructed. The three-argument constructor
 * prefixes the caller's non-empty fields, so "name=x" becomes "name=x&csrf_token=T". setBody
 * overwrites the whole body, token included. getRequest runs on the background thread, so the body
 * must be final before execute.
 */
package ru.garbeto.task.base;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Settings;

public class HttpPostTask extends HttpBaseTask<String> {
    String body = String.format("csrf_token=%s", Settings.getString(Settings.CSRF_TOKEN));

    public HttpPostTask(Context context, TaskListener<String> listener) {
        super(context, listener);
    }

    public HttpPostTask(Context context, TaskListener<String> listener, String body) {
        super(context, listener);
        // A null or empty body keeps only the token field.
        if (body != null && !body.isEmpty())
            this.body = body + "&" + this.body;
    }

    @Override
    protected HttpUriRequest getRequest(String url) {
        HttpPost post = new HttpPost(url);
        StringEntity se = null;
        try {
            se = new StringEntity(body, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        post.setHeader("Content-Type", "application/x-www-form-urlencoded");
        post.setEntity(se);
        return post;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    protected String transformAsyncResult(String response) {
        return response;
    }
}
