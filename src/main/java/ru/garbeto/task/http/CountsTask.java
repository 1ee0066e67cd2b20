/*
 * Posts to a counts URL and acts as its own listener, reading the first two numbers of the reply's
 * "unread_count" array. The URL given to execute picks the target: the inbox counts URL stores the
 * first number in Settings and shows "first/second" as the inbox count, while any other URL sets
 * the my-stuff count. Request failures are ignored.
 */
package ru.garbeto.task.http;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.garbeto.Garbeto;
import ru.garbeto.task.base.HttpPostTask;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.Settings;

public class CountsTask extends HttpPostTask implements TaskListener<String> {

    public CountsTask(Context context) {
        super(context, null);
        setTaskListener(this);
    }

    @Override
    public void onTaskComplete(String result) {
        // A missing array or fewer than two elements throws here and leaves both counts unchanged.
        try {
            JSONObject object = new JSONObject(result);
            JSONArray arr = object.getJSONArray("unread_count");
            int unreadCount = arr.getInt(0);
            int otherCount = arr.getInt(1);
            // url comes from the execute argument and must match the constant exactly, or the
            // reply is treated as my-stuff counts.
            if (Commons.INBOX_COUNTS_URL.equals(url)) {
                Settings.setInt(Settings.KEY_INBOX_UNREAD_COUNT, unreadCount);
                Garbeto.setInboxCount(unreadCount + "/" + otherCount);
            } else{
                Garbeto.setMyStuffCount(unreadCount + "/" + otherCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskFailed(Exception error) {

    }
}
