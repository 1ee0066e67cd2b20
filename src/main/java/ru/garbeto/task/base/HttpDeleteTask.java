/*
 * Sends a DELETE request and passes the raw response body, or null on failure, through unchanged.
 * It extends the raw HttpBaseTask type, so its result is typed as Object.
 */
package ru.garbeto.task.base;

import android.content.Context;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;

import ru.garbeto.task.listener.TaskListener;

public class HttpDeleteTask extends HttpBaseTask {

    public HttpDeleteTask(Context context, TaskListener<String> listener) {
        super(context, listener);
    }

    @Override
    protected HttpUriRequest getRequest(String url) {
        return new HttpDelete(url);
    }

    @Override
    protected Object transformAsyncResult(String response) {
        return response;
    }

}
