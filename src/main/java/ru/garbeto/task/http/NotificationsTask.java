/*
 * Fetches notifications with a GET and converts the JSON into Notification objects. With the
 * one-argument constructor there is no listener, so the parsed list is dropped once the task ends.
 */
package ru.garbeto.task.http;

import android.content.Context;

import java.util.List;

import ru.garbeto.model.Notification;
import ru.garbeto.task.base.HttpGetTask;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.JsonHelper;

public class NotificationsTask extends HttpGetTask<List<Notification>> {

    public NotificationsTask(Context context) {
        super(context, null);
    }

    public NotificationsTask(Context context, TaskListener<List<Notification>> listener) {
        super(context, listener);
    }

    @Override
    public List<Notification> transformAsyncResult(String response) {
        // A failed request passes null straight to the parser.
        return JsonHelper.jsonToNotifications(response);
    }
}
