/*
 * Sends the stored body as a PATCH request, using an HttpPost subclass whose method name is PATCH,
 * and returns the raw response. The body starts as a csrf_token field read from Settings when the
 * object is created. The three-argument constructor puts the caller's fields in front of it,
 * joined by "&". setBody replaces the whole body, token included, and must be called before
 * execute, because getRequest reads the body on the background thread.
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

public class HttpPatchTask extends HttpBaseTask<String> {
    /**
     * Field initializers run before the constructor body, so the token is read at construction
     * time; e.g. body "a=1" with token t gives "a=1&csrf_token=t".
     */
    String body = String.format("csrf_token=%s", Settings.getString(Settings.CSRF_TOKEN));

    public HttpPatchTask(Context context, TaskListener<String> listener) {
        super(context, listener);
    }

    public HttpPatchTask(Context context, TaskListener<String> listener, String body) {
        super(context, listener);
        if (body != null && !body.isEmpty())
            this.body = body + "&" + this.body;
    }

    @Override
    protected HttpUriRequest getRequest(String url) {
        HttpPost post = new HttpPatch(url);
        StringEntity se = null;
        try {
            // UTF-8 is a charset every Java runtime must support, so the catch is not reached in
            // practice.
            se = new StringEntity(body, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        post.setHeader("Content-Type", "application/json");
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

    public static class HttpPatch extends HttpPost {
        public final static String METHOD_PATCH = "PATCH";

        public HttpPatch(String uri) {
            super(uri);
        }

        /**
         * Overriding getMethod makes the client send PATCH in the request line while keeping
         * HttpPost's entity support.
         */
        public String getMethod() {
            return METHOD_PATCH;
        }
    }
}
