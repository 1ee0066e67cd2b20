/*
 * Drives every entry of LINKS through both link handlers and compares the intents they start
 * against one shared table in check, so both paths must agree entry for entry.
 */
package ru.garbeto.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.garbeto.PostsActivity_;
import ru.garbeto.fragment.post.PostActivity_;
import ru.garbeto.fragment.profile.ProfileActivity_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Which screen a link in post or comment text (GarbetoSpan) or in a post body (LinksCatcher) opens.
 */
@RunWith(RobolectricTestRunner.class)
public class GarbetoSpanTest {

    /**
     * Order matters, because check reads these by index. The first four open a post, the fifth a
     * profile, the sixth a blog's post list, and the last leaves the app.
     */
    private static final String[] LINKS = {
            "https://garbeto.ru/comments/100001/",
            "https://cats.garbeto.ru/comments/100002#new",
            "https://garbeto.ru/my/inbox/200001/",
            "https://garbeto.ru/comments/100001/#3000002",
            "https://garbeto.ru/users/anna/",
            "https://cats.garbeto.ru/",
            "https://example.org/comments/100001/",
    };

    /** What each link of LINKS should open: the screen, then its extra. */
    private static void check(Intent[] opened) {
        // Post links pass the whole link as the "url" extra. Only the numeric anchor on index 3
        // adds a "commentId"; the "#new" anchor on index 1 adds none.
        for (int i = 0; i < 4; i++) {
            assertEquals(LINKS[i], PostActivity_.class.getName(), opened[i].getComponent().getClassName());
            assertEquals(LINKS[i], opened[i].getStringExtra("url"));
        }
        assertNull(opened[0].getStringExtra("commentId"));
        assertNull(opened[1].getStringExtra("commentId"));
        assertEquals("3000002", opened[3].getStringExtra("commentId"));
        assertEquals(ProfileActivity_.class.getName(), opened[4].getComponent().getClassName());
        assertEquals("anna", opened[4].getStringExtra("login"));
        assertEquals(PostsActivity_.class.getName(), opened[5].getComponent().getClassName());
        // A blog root opens its post list through an API address built from the subdomain, which
        // also becomes the title.
        assertEquals("https://garbeto.ru/api/domains/cats/posts/?threshold_rating=nightmare", opened[5].getStringExtra("url"));
        assertEquals("cats", opened[5].getStringExtra("title"));
        // A link to another host is handed to the system as a plain ACTION_VIEW of the unchanged
        // link.
        assertEquals(Intent.ACTION_VIEW, opened[6].getAction());
        assertEquals(LINKS[6], opened[6].getDataString());
    }

    @Test
    public void spanInTextOpensTheAppsScreenForInSiteLinks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The span starts its screen from the widget's context, so the starts are recorded on this
        // activity's shadow.
        View widget = new View(activity);
        Intent[] opened = new Intent[LINKS.length];
        for (int i = 0; i < LINKS.length; i++) {
            new GarbetoSpan(LINKS[i]).onClick(widget);
            opened[i] = shadowOf(activity).getNextStartedActivity();
        }
        check(opened);
        // a site-relative profile link too
        new GarbetoSpan("/users/vasya/").onClick(widget);
        assertEquals("vasya", shadowOf(activity).getNextStartedActivity().getStringExtra("login"));
    }

    @Test
    public void linksCatcherKeepsEveryLinkFromTheWebView() {
        Intent[] opened = new Intent[LINKS.length];
        for (int i = 0; i < LINKS.length; i++) {
            // Returning true keeps the WebView from loading the link itself, and every link must
            // be caught this way, the foreign one included.
            assertTrue(LinksCatcher.Instance().shouldOverrideUrlLoading(null, LINKS[i]));
            opened[i] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // These starts come from the application context, which Android allows only with
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue((opened[i].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        check(opened);
        // Exactly one start per link: nothing is left queued after the seven are taken.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
