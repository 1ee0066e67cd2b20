/*
 * Opens the posts screen for one blog, with its URL and title passed as intent extras, after
 * seeding enough posts there for two pages. It checks the first page and the page loaded on
 * scroll, with no post shown twice. It then checks the subscribe and unsubscribe menu items
 * against the site's list of subscribed blogs.
 */
package ru.garbeto;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ru.garbeto.fragment.PostsFragment;
import ru.garbeto.model.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PostsActivityTest extends SiteTest {

    @Test
    public void blogPostsPageOnScrollAndTheMenuSubscribesAndUnsubscribes() throws Exception {
        signIn("boris", "boris123");
        // the blog "auto" holds one post; 43 more make two pages
        for (int i = 1; i <= 43; i++) {
            // The domain_prefix parameter puts each post into the blog auto.
            call("api/posts/?domain_prefix=auto", new JSONObject().put("body", "Машина " + i).toString());
        }
        Intent intent = new Intent(Garbeto.context, PostsActivity_.class)
                .putExtra("url", "https://garbeto.ru/api/domains/auto/posts/?threshold_rating=nightmare")
                .putExtra("title", "auto");
        final PostsActivity_ activity = Robolectric.buildActivity(PostsActivity_.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // A page holds 42 rows, so the first load stops short of all 44 posts.
        assertEquals(42, list.getAdapter().getItemCount());
        assertEquals("auto", activity.getSupportActionBar().getTitle());
        // measure(0, 0) passes UNSPECIFIED specs, and the 4000-pixel tall layout attaches enough
        // rows to read the first one.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        assertEquals("boris", ((TextView) list.getChildAt(0).findViewById(R.id.login)).getText().toString());

        SearchActivityTest.scrollToEnd(list);
        waitFor(() -> list.getAdapter().getItemCount() > 42);
        List<Post> posts = ((PostsFragment.PostsAdapter) list.getAdapter()).getPosts();
        assertEquals(44, posts.size());
        HashSet<String> ids = new HashSet<>();
        for (Post post : posts) ids.add(post.getId());
        // 44 distinct ids among 44 rows: the second page adds the 2 posts the first lacked and
        // repeats none.
        assertEquals(44, ids.size());
        assertEquals("100007", posts.get(43).getId());

        // the blog's details arrive: boris does not read it
        final Menu menu = ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu();
        // The menu items show only once the blog's details load; subscribe shown with unsubscribe
        // hidden means the account does not read the blog yet.
        waitFor(() -> menu.findItem(R.id.subscribe).isVisible());
        assertFalse(menu.findItem(R.id.unsubscribe).isVisible());

        menu.performIdentifierAction(R.id.subscribe, 0);
        waitFor(() -> menu.findItem(R.id.unsubscribe).isVisible());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Вы подписаны"));
        assertFalse(menu.findItem(R.id.subscribe).isVisible());
        // The site's subscribed list is queried directly, so the change is checked on the server
        // and not only in the menu.
        assertTrue(call("api/my/domains/subscribed/", null).contains("\"idna_prefix\":\"auto\""));

        menu.performIdentifierAction(R.id.unsubscribe, 0);
        waitFor(() -> menu.findItem(R.id.subscribe).isVisible());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Вы отписаны"));
        assertFalse(call("api/my/domains/subscribed/", null).contains("\"idna_prefix\":\"auto\""));
    }
}
