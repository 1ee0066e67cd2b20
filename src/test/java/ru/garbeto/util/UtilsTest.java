/*
 * Checks Utils helpers: finding video links, building video HTML with escaped attributes, the
 * narrow-image test, blog prefixes, feed URLs built from stored Settings, highlighting and a
 * download that must not throw. The feed test asserts the defaults before writing any setting, so
 * that order matters.
 */
package ru.garbeto.util;

import java.util.Arrays;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void videoLinksAreFoundAndGifvPlaysAsMp4() {
        // A .gifv address inside plain text is returned as .mp4; a webm in a video tag is found
        // too, while a YouTube watch link and null give null.
        assertEquals("https://i.x.org/a.mp4", Utils.getVideoUrl("see https://i.x.org/a.gifv now"));
        assertEquals("http://x.org/clip.webm", Utils.getVideoUrl("<video src='http://x.org/clip.webm'></video>"));
        assertNull(Utils.getVideoUrl("https://www.youtube.com/watch?v=M7lc1UVf-VE"));
        assertNull(Utils.getVideoUrl(null));

        String link = "<a href=\"https://x.org/a.mp4\">клип</a>";
        String tag = "<video controls><source src=\"https://x.org/b.ogg\"></video>";
        // Each match is the whole element, anchor or video tag, in document order; a link without
        // a video extension gives an empty list.
        assertEquals(Arrays.asList(link, tag), Utils.getVideoLinks("<p>" + link + " и " + tag + "</p>"));
        assertTrue(Utils.getVideoLinks("<a href=\"https://x.org/page\">нет</a>").isEmpty());
    }

    @Test
    public void videoHtmlNamesTheTypeAndEscapesTheLink() {
        String html = Utils.getVideoHtml("https://x.org/a'b.webm");
        // The src is quoted with an apostrophe, so the one in the link becomes &#39;; the type
        // follows the extension.
        assertTrue(html, html.contains("<source src='https://x.org/a&#39;b.webm' type='video/webm'>"));
        assertTrue(html.contains("<a href=\"https://x.org/a&#39;b.webm\">Download</a>"));
        String poster = Utils.getVideoHtml("https://x.org/a.mp4", "https://x.org/p.png?a=1&b=\"2\"");
        // The poster sits in double quotes, so & becomes &amp; and the double quote becomes
        // &quot;.
        assertTrue(poster, poster.contains("poster=\"https://x.org/p.png?a=1&amp;b=&quot;2&quot;\""));
        assertTrue(poster.contains("type='video/mp4'"));
    }

    @Test
    public void imagesNarrowerThan200AndBlogPrefixes() {
        // True only for a number below 200: 200 itself, text, empty and null all give false.
        assertTrue(Utils.lessThan200("160"));
        assertFalse(Utils.lessThan200("200"));
        assertFalse(Utils.lessThan200("wide"));
        assertFalse(Utils.lessThan200(""));
        assertFalse(Utils.lessThan200(null));

        assertEquals("cats", Utils.getBlogPrefix("https://cats.garbeto.ru/comments/100002/"));
        assertNull(Utils.getBlogPrefix("https://garbeto.ru/comments/100001/"));
        assertNull(Utils.getBlogPrefix(null));
    }

    @Test
    public void feedUrlsFollowTheStoredSettings() {
        // With nothing stored: the mixed feed at threshold nightmare, inboxes by last activity,
        // and my stuff reaching 14 days back.
        assertEquals("https://garbeto.ru/api/feeds/mixed?threshold_rating=nightmare", Utils.getMainFeedUrl());
        assertEquals("https://garbeto.ru/api/inboxes/?sort=last_activity", Utils.getInboxFeedUrl());
        assertMyStuffUrl("?unread_only=false&order_by=created&date__gte=", 14);

        Settings.setString("view_mode", "personal");
        Settings.setString("threshold", "250");
        Settings.setBoolean("inbox_only_new", true);
        Settings.setString("inbox_sort_mode", "created");
        Settings.setBoolean("my_stuff_only_new", true);
        Settings.setString("sort_mode", "last_activity");
        Settings.setString("period", "1");
        assertEquals("https://garbeto.ru/api/feeds/personal?threshold_rating=250", Utils.getMainFeedUrl());
        assertEquals("https://garbeto.ru/api/inboxes/unread/?sort=created", Utils.getInboxFeedUrl());
        assertMyStuffUrl("?unread_only=true&order_by=last_activity&date__gte=", 1);
    }

    /** The my stuff URL with the given query and a start that many days back (an hour's leeway for clock changes). */
    private static void assertMyStuffUrl(String query, int days) {
        String url = Utils.getMyStuffFeedUrl();
        String prefix = "https://garbeto.ru/api/my/interests/" + query;
        assertTrue(url, url.startsWith(prefix));
        // The URL ends in epoch seconds; for 14 days it should be now minus 1209600, within the
        // hour's leeway.
        long since = Long.parseLong(url.substring(prefix.length()));
        assertTrue(url, Math.abs(System.currentTimeMillis() / 1000 - days * 86400L - since) <= 3600);
    }

    @Test
    public void highlightFindsThePatternInAnyCaseAndKeepsTheText() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Привет, Мир");
        Utils.highlightTextView(view, "Мир", Color.YELLOW);
        assertEquals("Привет, Мир", view.getText().toString());
        // In the text the comma is at 6 and the space at 7, so the match starts at 8; only a
        // background span is added, the text stays.
        BackgroundColorSpan[] spans = ((Spanned) view.getText()).getSpans(0, 11, BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(8, ((Spanned) view.getText()).getSpanStart(spans[0]));
    }

    @Test
    public void downloadOfALinkTheDownloadManagerRejectsDoesNotCrash() {
        // Android's DownloadManager.Request accepts only http and https URIs, so an ftp link makes
        // it throw; the test passes if that does not escape.
        Utils.downloadImage(RuntimeEnvironment.getApplication(), "ftp://x.org/a.png");
    }
}
