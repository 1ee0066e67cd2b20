/*
 * Robolectric tests of the full-screen preview: open builds PreviewActivity with only an
 * "imageUrl" extra and stores it in the shared activity field, so every test calls it first. An
 * image address must show the photo layout, load the picture and offer share, download, browser
 * and copy actions; a vertical fling over the photo must close the screen. A GIF is expected to
 * end up as a Glide drawable, and a video link must switch to the player container.
 */
package ru.garbeto.fragment;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.garbeto.PreviewActivity;
import ru.garbeto.R;
import ru.garbeto.SiteTest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreviewFragmentTest extends SiteTest {

    /**
     * Set by open and read by menu and every test body; it is null until open has run.
     */
    private PreviewActivity activity;

    private void open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("imageUrl", url);
        // setup() takes the activity through its whole start-up, and idling the main looper then
        // runs the work the screen posted while starting.
        activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    private Menu menu() {
        // Menu actions below go through this recorded options menu with performIdentifierAction,
        // the same as choosing an item.
        return shadowOf(activity).getOptionsMenu();
    }

    private void fling(View view) {
        // All three events share one down time, so the view sees them as one gesture: down at
        // y=300, a move to y=500 after 10 ms and up at y=700 after 20 ms, which is a quick 400 px
        // downward drag.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 500, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 500, 700, 0));
    }

    @Test
    public void imageIsShownSharedDownloadedOpenedCopiedAndFlungAway() throws Exception {
        final String url = site.url() + "img/sea.png";
        open(url);
        final ImageView photo = (ImageView) activity.findViewById(R.id.iv_photo);
        // Picasso hands its results over in batches a little later: let the clock move on
        waitFor(() -> {
            // Each check of the condition moves the main looper's clock on by 100 ms, so delayed
            // results get delivered between checks.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return photo.getDrawable() != null;
        });
        // For an image address the photo layout is shown and the video container is hidden; the
        // video test checks the reverse.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.youtube_container).getVisibility());

        assertEquals(url, PostsFragmentTest.shareIntent(activity).getStringExtra(Intent.EXTRA_TEXT));
        menu().performIdentifierAction(R.id.menu_download, 0);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download request is queued, and it is for the same address that is shown.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(url, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        menu().performIdentifierAction(R.id.menu_browser, 0);
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        menu().performIdentifierAction(R.id.menu_copy, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        fling(photo);
        // The fling has to call finish(), which is what makes isFinishing() true.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gifIsLoadedThroughGlide() throws Exception {
        open(site.url() + "img/cat.gif");
        final ImageView photo = (ImageView) activity.findViewById(R.id.iv_photo);
        // The wait ends once the progress view is hidden rather than when a drawable appears.
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        // a one-frame gif comes out of Glide as its bitmap drawable
        assertTrue(photo.getDrawable() instanceof GlideDrawable);
    }

    @Test
    public void youTubeLinkPlaysInThePlayer() throws Exception {
        open("https://www.youtube.com/watch?v=M7lc1UVf-VE");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.youtube_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.photo_layout).getVisibility());
        // The first fragment of the activity is the preview page, and the player sits in its child
        // fragment manager under youtube_fragment.
        View player = activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .findFragmentById(R.id.youtube_fragment).getView();
        // The player view is read as a TextView, and its text must be the id that follows "v=" in
        // the opened link.
        assertEquals("M7lc1UVf-VE", ((TextView) player).getText().toString());
    }
}
