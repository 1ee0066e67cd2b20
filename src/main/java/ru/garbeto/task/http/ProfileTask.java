/*
 * Formats the first execute argument into the profile URL, fetches it, stores the raw response in
 * Settings and counts down the latch. It has no listener.
 */
package ru.garbeto.task.http;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

import ru.garbeto.task.base.HttpGetTask;
import ru.garbeto.util.Commons;
import ru.garbeto.util.Settings;

public class ProfileTask extends HttpGetTask<String> {

    private CountDownLatch latch;
    public ProfileTask(Context context, CountDownLatch latch) {
        super(context, null);
        this.latch = latch;
    }

    @Override
    protected String doInBackground(Object... objects) {
        String result = super.doInBackground(String.format(Commons.API_PROFILE_URL, objects[0]));
        // The result is passed to Settings even when the request failed and it is null.
        Settings.setString(Settings.KEY_PROFILE, result);
        latch.countDown();
        return result;
    }
}
