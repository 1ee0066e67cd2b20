/*
 * Drives the main screen's sign-in form against the site SiteTest provides and checks what a
 * sign-in leaves behind: session values stored through Settings, the finished form, and a started
 * main screen showing the feed. Other tests cover a failed connection, a non-JSON error page and a
 * wrong password; each ends with a toast, a hidden progress dialog and no stored session. One test
 * holds the site busy to show that the follow-up requests do not block the main thread. The last
 * one starts the three follow-up tasks against a stopped site and waits on one shared latch.
 */
package ru.garbeto.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.garbeto.MainActivity_;
import ru.garbeto.R;
import ru.garbeto.SiteTest;
import ru.garbeto.task.http.CsrfTokenTask;
import ru.garbeto.task.http.MyBlogsTask;
import ru.garbeto.task.http.ProfileTask;
import ru.garbeto.util.Commons;
import ru.garbeto.util.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public class LoginFragmentTest extends SiteTest {

    /**
     * Builds the main screen without extras, so it shows the login form, fills it in and clicks
     * R.id.yarrr to submit. The request runs in the background, so callers wait for its effects.
     */
    private MainActivity_ signInThroughForm(String login, String password) {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.yarrr).performClick();
        return activity;
    }

    @Test
    public void signInStoresTheSessionAndOpensTheFeed() throws Exception {
        final MainActivity_ activity = signInThroughForm("boris", "boris123");
        // Waiting for the started activity gives the sign-in time to finish before the stored
        // values are read.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(Settings.getString("sid").isEmpty());
        assertFalse(Settings.getString("csrf_token").isEmpty());
        assertEquals("2", Settings.getString("uid"));
        assertEquals("boris", Settings.getString("login"));
        assertTrue(Settings.getString("profile").contains("\"login\":\"boris\""));
        assertTrue(activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        // The started intent is built into a fresh main screen that opens on the feed pager. The
        // first page's list fills in the background, hence the wait for rows.
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, next).setup().get();
        final RecyclerView[] feed = new RecyclerView[1];
        waitFor(() -> {
            ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
            feed[0] = (RecyclerView) pager.getChildAt(0).findViewById(R.id.list);
            return feed[0].getAdapter() != null && feed[0].getAdapter().getItemCount() > 0;
        });
        feed[0].measure(0, 0);
        feed[0].layout(0, 0, 1080, 4000);
        TextView author = (TextView) feed[0].getChildAt(0).findViewById(R.id.login);
        // anna's post is the first feed row.
        assertEquals("anna", author.getText().toString().trim());
    }

    @Test
    public void theScreenStaysResponsiveWhileTheSessionIsFetched() throws Exception {
        final MainActivity_ activity = signInThroughForm("boris", "boris123");
        // the login answer is back once a task queued after it on the same executor has run
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute().get(15, TimeUnit.SECONDS);
        // the stand-in answers one request at a time: held busy, it keeps the follow-up requests waiting
        final CountDownLatch busy = new CountDownLatch(1);
        new Thread(() -> {
            // Holding the site object's monitor for 1.5 seconds keeps it from answering. The latch
            // makes sure the lock is taken before the main looper runs.
            synchronized (site) {
                busy.countDown();
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }).start();
        busy.await();
        // Running the main looper delivers the login result and starts the follow-ups. The dialog
        // still showing and the activity not finishing show that the main thread did not wait for
        // them.
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        // Once the lock is released the follow-ups complete, the dialog is hidden and the feed is
        // started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedOrUnreadableLoginHidesTheDialogAndSaysSo() throws Exception {
        // Port 1 on the loopback address refuses the connection, so the first sign-in fails before
        // any answer arrives.
        System.setProperty("garbeto.site", "http://127.0.0.1:1/");
        MainActivity_ activity = signInThroughForm("boris", "boris123");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Что-то пошло не так", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // a site that answers with an HTML page in place of JSON
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", exchange -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        html.start();
        try {
            System.setProperty("garbeto.site", "http://127.0.0.1:" + html.getAddress().getPort() + "/");
            // Clears the first toast so the wait below only ends on the toast of the second
            // attempt.
            ShadowToast.reset();
            activity.findViewById(R.id.yarrr).performClick();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Что-то пошло не так", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // A 502 with an HTML body must leave no session stored.
            assertTrue(Settings.getString("sid").isEmpty());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            html.stop(0);
        }
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnTheForm() throws Exception {
        final MainActivity_ activity = signInThroughForm("boris", "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The error text is not fixed here; the test only requires that some message is shown.
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertTrue(Settings.getString("sid").isEmpty());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertTrue(activity.findViewById(R.id.yarrr).isShown());
    }

    @Test
    public void followUpTasksOfTheLoginFinishWhenTheSiteIsDown() throws Exception {
        signIn("vasya", "vasya123");
        // Stopped after signing in, so every request of the three tasks fails.
        site.stop();
        // One latch counts three: each task must count it down once even when its request fails,
        // otherwise the await times out after 10 seconds.
        CountDownLatch done = new CountDownLatch(3);
        new MyBlogsTask(RuntimeEnvironment.getApplication(), null, done)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Commons.API_MY_BLOGS_URL);
        new ProfileTask(RuntimeEnvironment.getApplication(), done).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "vasya");
        new CsrfTokenTask(RuntimeEnvironment.getApplication(), done).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
