/*
 * Sends a GET request and returns the raw body; subclasses fix T by overriding
 * transformAsyncResult to parse that body.
 */
package ru.garbeto.task.base;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import ru.garbeto.task.listener.TaskListener;

public class HttpGetTask<T> extends HttpBaseTask<T> {

    public HttpGetTask(Context context, TaskListener<T> listener) {
        super(context, listener);
    }

    @Override
    protected HttpUriRequest getRequest(String url) {
        return new HttpGet(url);
    }

    @Override
    public T transformAsyncResult(String response) {
        // The cast is unchecked: with T other than String and no override, the ClassCastException
        // appears only where the listener uses the result.
        return (T)response;
    }


}
