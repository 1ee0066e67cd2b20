package ru.garbeto.task.http;

import android.content.Context;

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
        // Any arguments passed to execute are ignored; the URL is fixed.
        String result = super.doInBackground(Commons.SITE_URL + "token");
        String csrf_token = Utils.getTokenFromHtml(result);
        if (Utils.isNullOrEmpty(csrf_token))
            Utils.showToast(context, "Unable to get csrf_token");
        else
            Settings.setString("csrf_token", csrf_token);
        // The latch is counted down even when no token was found, so waiting code must check the
        // setting itself.
        latch.countDown();
        return result;
    }
}
