package ru.garbeto;

import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.garbeto.site.SiteStub;
import ru.garbeto.util.Settings;
import ru.garbeto.util.Utils;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that talk to the site: a fresh stand-in per test on an ephemeral port, the
 * app pointed at it, and helpers to sign in and to wait for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {

    protected SiteStub site;

    @Before
    public void startSite() {
        site = SiteStub.start(0);
        System.setProperty("garbeto.site", site.url());
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Signs in at the stand-in as the login screen does and stores the session as it does.
     */
    protected void signIn(String login, String password) throws Exception {
        String answer = call("api/auth/login/", new JSONObject().put("username", login).put("password", password).toString());
        JSONObject session = new JSONObject(answer);
        Settings.setString("sid", session.getString("sid"));
        Settings.setString("uid", session.getString("uid"));
        Settings.setString("login", login);
        Settings.setString("csrf_token", Utils.getTokenFromHtml(call("token", null)));
    }

    /**
     * A request of the test's own to the stand-in, with the stored session.
     */
    protected String call(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(site.url() + path).openConnection();
        connection.setRequestProperty("Cookie", "sid=" + Settings.getString("sid") + ";uid=" + Settings.getString("uid") + ";");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /**
     * Runs the main looper until the condition holds, while background tasks run on their threads.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }
}
