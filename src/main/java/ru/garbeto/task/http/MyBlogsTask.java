/*
 * Fetches the user's blogs page by page and stores every raw JSON page in Settings as a set of
 * strings. A page whose "domains" array holds exactly 42 entries is taken to have a next page, so
 * the method calls itself with the next page number on the same thread. A shorter page ends the
 * chain and saves the collected pages. The listener receives null.
 */
package ru.garbeto.task.http;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import ru.garbeto.task.base.HttpGetTask;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.Settings;

public class MyBlogsTask extends HttpGetTask<String> {

    private CountDownLatch latch;
    private int page = 1;
    private Set<String> blogs = new LinkedHashSet<String>();
    public MyBlogsTask(Context context, TaskListener<String> listener, CountDownLatch latch) {
        super(context, listener);
        this.latch = latch;
    }

    @Override
    protected String doInBackground(Object... objects) {
        // The first call uses the execute argument; each recursive call passes the next page URL.
        String result = super.doInBackground(objects[0]);
        JSONObject object = null;
        try {
            object = new JSONObject(result);

            // Example: pages holding 42, 42 and 10 domains fetch pages 1, 2 and 3 and save three
            // strings.
            if (object.getJSONArray("domains").length() == 42) {
                // The LinkedHashSet keeps page order and drops a page identical to one already
                // held.
                blogs.add(result);
                String url = Commons.API_MY_BLOGS_URL + "?page=" + ++page;
                doInBackground(url); // next page
            } else {
                blogs.add(result);
                Settings.setListOfString(Settings.KEY_MY_BLOGS, blogs);
            }
        } catch (Exception e) {
            // No answer or a bad page: the pages fetched so far are still stored.
            if (!blogs.isEmpty())
                Settings.setListOfString(Settings.KEY_MY_BLOGS, blogs);
            e.printStackTrace();
        }

        // Each nested call also reaches this line, so a chain of n pages counts the latch down n
        // times.
        if (latch != null)
            latch.countDown();
        // onPostExecute still runs once, giving null to onTaskComplete or, if the last request
        // failed, its exception to onTaskFailed.
        return null;
    }

}
