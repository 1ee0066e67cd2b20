/*
 * Loads the site's token page, extracts the csrf token from the HTML and stores it in Settings for
 * later POST and PATCH bodies, or shows a toast when none is found. It has no listener and ignores
 * its execute arguments. A caller waiting on the latch is released when the attempt ends, whether
 * or not a token was found.
 */
package ru.garbeto.task.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import ru.garbeto.task.base.HttpGetTask;
import ru.garbeto.util.Commons;
import ru.garbeto.util.Settings;
import ru.garbeto.util.Utils;

public class CsrfTokenTask extends HttpGetTask<String> {

    private CountDownLatch latch;

    public CsrfTokenTask(Context context, CountDownLatch latch) {
        super(context, null);
        this.latch = latch;
    }

    @Override
    protected String doInBackground(Object... objects) {
        // The URL is fixed here and passed to the superclass in place of the caller's arguments.
        String result = super.doInBackground(Commons.SITE_URL + "token");
        // A failed request gives no page, and so no token.
        String csrf_token = result == null ? null : Utils.getTokenFromHtml(result);
        if (Utils.isNullOrEmpty(csrf_token))
            // A toast can be shown only from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Utils.showToast(context, "Unable to get csrf_token");
                }
            });
        else
            Settings.setString(Settings.CSRF_TOKEN, csrf_token);
        // Reached on both the success and the toast path, so a thread waiting on the latch is
        // released either way.
        latch.countDown();
        return result;
    }
}
