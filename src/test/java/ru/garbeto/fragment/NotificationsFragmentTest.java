/*
 * Tests the full notifications list of the main screen against the site SiteTest provides: which
 * screens its rows open, marking one or all notifications read, paging on drag and reloading on
 * pull. open reaches the list the way the notifications dialog's link does and keeps the activity
 * and the list in fields. row lays the list out and returns a row view, and unreadOnSite asks the
 * site directly, so each test checks both the screen and the server's state.
 */
package ru.garbeto.fragment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.garbeto.MainActivityTest;
import ru.garbeto.MainActivity_;
import ru.garbeto.R;
import ru.garbeto.SiteTest;
import ru.garbeto.fragment.post.PostActivity_;
import ru.garbeto.fragment.profile.ProfileActivity_;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full notifications list of the main screen, signed in as boris.
 */
public class NotificationsFragmentTest extends SiteTest {

    private MainActivity_ activity;
    private RecyclerView list;

    /** Boris's main screen turned to the full list, as the dialog's "all notifications" does. */
    private void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // The screen is only switched to the full list once the main screen has loaded some
        // notifications.
        waitFor(() -> !activity.getNotifications().isEmpty());
        activity.showNotificationsFragment();
        // Idling the main looper commits the fragment change, so the container's fragment and its
        // list exist before they are looked up.
        shadowOf(getMainLooper()).idle();
        list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
    }

    private View row(int position) {
        // Lays the list out first because a row only has a view while laid out; findViewByPosition
        // gives null for a position that is not on screen.
        MainActivityTest.layout(list);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private int count() {
        return list.getAdapter().getItemCount();
    }

    /** Whether the site still holds the notification unread. */
    private boolean unreadOnSite(int id) throws Exception {
        // Reads only the first page the site returns; an id not found there throws an
        // AssertionError.
        JSONArray notifications = new JSONObject(call("api/my/notifications/", null)).getJSONArray("notifications");
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject notification = notifications.getJSONObject(i);
            if (notification.getInt("id") == id) return notification.getBoolean("is_unread");
        }
        throw new AssertionError("no notification " + id);
    }

    @Test
    public void rowsOpenThePostTheCommentAndTheAuthorAndMarkOneRead() throws Exception {
        signIn("boris", "boris123");
        open();
        // newest first: vasya's mention 400002 and anna's answer 400001, both on the sea post, then the golden post
        assertEquals(3, count());
        View mention = row(0);
        assertEquals("vasya", ((TextView) mention.findViewById(R.id.username)).getText().toString());

        mention.findViewById(R.id.post).performClick();
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity_.class.getName(), post.getComponent().getClassName());
        assertEquals("https://garbeto.ru/comments/100001/", post.getStringExtra("url"));

        // Tapping the comment text opens the post at comment 3000003 and marks notification 400002
        // read on the site, which is checked by polling.
        mention.findViewById(R.id.text).performClick();
        Intent comment = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://garbeto.ru/comments/100001/", comment.getStringExtra("url"));
        assertEquals("3000003", comment.getStringExtra("commentId"));
        waitFor(() -> !unreadOnSite(400002));

        mention.findViewById(R.id.username).performClick();
        Intent author = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity_.class.getName(), author.getComponent().getClassName());
        assertEquals("vasya", author.getStringExtra("login"));

        assertEquals(View.VISIBLE, row(1).findViewById(R.id.mark_read).getVisibility());
        // Row 1 is anna's answer. Its mark-read button turns invisible once the change is shown,
        // and the site must then hold it read.
        row(1).findViewById(R.id.mark_read).performClick();
        waitFor(() -> row(1).findViewById(R.id.mark_read).getVisibility() == View.INVISIBLE);
        assertFalse(unreadOnSite(400001));
    }

    @Test
    public void banAndUnbanRowsShowTheirPost() throws Exception {
        signIn("vasya", "vasya123");
        open();
        // newest first: the unban, then the ban, both about vasya's post
        assertEquals(2, count());
        assertEquals("Разбанил вас", ((TextView) row(0).findViewById(R.id.action)).getText().toString());
        assertEquals("Новая машина", ((TextView) row(0).findViewById(R.id.post)).getText().toString());
        assertEquals("Забанил вас", ((TextView) row(1).findViewById(R.id.action)).getText().toString());
    }

    @Test
    public void nextPageRefreshAndReadAll() throws Exception {
        // anna answers boris's comment on the sea post 44 times: 47 notifications, 42 a page
        signIn("anna", "anna123");
        // 44 new answers plus boris's 3 existing notifications make 47, so the first page holds 42
        // and dragging to the end loads the last 5.
        for (int i = 0; i < 44; i++) {
            call("api/posts/100001/comments/", new JSONObject().put("body", "Ответ " + i).put("parent_comment_id", 3000001).toString());
        }
        signIn("boris", "boris123");
        open();
        assertEquals(42, count());

        MainActivityTest.dragToEnd(list);
        waitFor(() -> count() == 47);

        // a refresh reloads the first page as the site now has it
        int first = new JSONObject(call("api/my/notifications/", null)).getJSONArray("notifications").getJSONObject(0).getInt("id");
        call("api/my/notifications/" + first + "/mark_read/", "");
        MainActivityTest.pull(list);
        waitFor(() -> count() == 42 && row(0).findViewById(R.id.mark_read).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.mark_read).getVisibility());

        ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.menu_read_all, 0);
        waitFor(() -> !call("api/my/notifications/?page=2", null).contains("\"is_unread\":true")
                && row(1).findViewById(R.id.mark_read).getVisibility() == View.INVISIBLE);
        assertFalse(call("api/my/notifications/", null).contains("\"is_unread\":true"));
    }
}
