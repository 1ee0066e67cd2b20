/*
 * Opens the main screen on the favourites item as boris, checks the title and that his two
 * favourite posts are listed, then removes the first one through its row popup. The removal is
 * checked both in the adapter and in the site's favourites list.
 */
package ru.garbeto.fragment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ru.garbeto.MainActivity_;
import ru.garbeto.R;
import ru.garbeto.SiteTest;
import ru.garbeto.model.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The favourites page of the drawer.
 */
public class FavouritesTest extends SiteTest {

    /**
     * Collects post ids in adapter order so the rows can be compared as one string.
     */
    private static List<String> ids(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        for (Post post : ((PostsFragment.PostsAdapter) list.getAdapter()).getPosts()) ids.add(post.getId());
        return ids;
    }

    @Test
    public void favouritesListTheUsersPostsAndRemovingOneTakesItOff() throws Exception {
        signIn("boris", "boris123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity_.class).putExtra("selectedItem", R.id.favourites);
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("Избранное", main.getSupportActionBar().getTitle());
        assertEquals("[100004, 100002]", ids(list).toString());

        // Lays the list out at a fixed size so row 0 has a view to click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.getChildAt(0).findViewById(R.id.favorite_layout).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Удалить из избранного", popup.getMenu().findItem(1).getTitle());
        // For a post already in favourites, item 1 removes it. The row must leave the adapter
        // rather than just change its icon, so one item remains.
        popup.getMenu().performIdentifierAction(1, 0);
        waitFor(() -> "Пост удален из избранного".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[100002]", ids(list).toString());
        assertEquals(1, list.getAdapter().getItemCount());
        String favourites = call("api/users/boris/favourites/posts/", null);
        assertFalse(favourites.contains("\"id\":100004"));
        assertTrue(favourites.contains("\"id\":100002"));
    }
}
