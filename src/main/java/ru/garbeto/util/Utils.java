/*
 * Static helpers for an Android client. They append log and error lines to files in a hidden
 * folder on external storage, pull the CSRF token and login out of page HTML, and build feed URLs
 * from Settings values and Commons base URLs. They also find video links in post HTML and turn
 * them into player markup, and wrap keyboard, toast, clipboard, download and theming calls. The
 * static initializer runs on the first use of the class and creates the folders and files before
 * any write. isInternetAvailable and disableMenuItem read the static Garbeto.context, so that must
 * be set before either is called.
 */
package ru.garbeto.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import ru.garbeto.Garbeto;
import ru.garbeto.PreviewActivity;
import ru.garbeto.R;
import ru.garbeto.model.Blog;

public class Utils {
    public static final File SD_DIR = Environment.getExternalStorageDirectory();
    /**
     * The folder name starts with a dot, which by convention hides it in Unix-style file listings.
     */
    public static final File APP_DIR = new File(SD_DIR + "/.garbeto");
    public static final File LOG_DIR = new File(APP_DIR + "/log");
    public static final File LOG_FILE = new File(LOG_DIR + "/log.txt");
    public static final File ERR_FILE = new File(LOG_DIR + "/error.txt");

    static {
        try {
            // mkdir creates one level only, so APP_DIR has to exist before LOG_DIR. A failed mkdir
            // returns false unchecked, and the later createNewFile then throws the IOException
            // caught below.
            if (!APP_DIR.exists()) APP_DIR.mkdir();
            if (!LOG_DIR.exists()) LOG_DIR.mkdir();
            if (!LOG_FILE.exists()) LOG_FILE.createNewFile();
            if (!ERR_FILE.exists()) ERR_FILE.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeLogMessage(String message) {
        writeMessage(message, LOG_FILE);
    }

    public static void writeErrorMessage(String message) {
        writeMessage(message, ERR_FILE);
    }

    private static void writeMessage(String message, File file) {
        try {
            // FileWriter in append mode keeps earlier lines. Each call opens and closes the file,
            // so every message ends on its own line right away.
            final BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            bufferedWriter.append(message);
            bufferedWriter.newLine();
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Group 1 is the whole tag from "<img" to the first ">", and group 3 is the text after "src="
     * up to that ">".
     */
    public static Pattern imagePattern = Pattern.compile("(<img(.*?)src=(.*?)>)");
    public static Pattern blogPattern = Pattern.compile("(https:\\/\\/)?(.*)\\.garbeto.ru");
    /**
     * The lazy group stops at the first run that looks like an extension after a dot.
     */
    public static Pattern videoPattern = Pattern.compile("https?:\\/\\/([^\\s]*?)\\.(webm|mp4|ogg|gifv)");
    /**
     * Matches a whole anchor from "<a " to the first "</a>" after an href ending in a video
     * extension. Without DOTALL, an anchor broken across lines does not match.
     */
    public static Pattern videoLinkPattern = Pattern.compile("<a\\s.*?href=\\\"https?:\\/\\/([^\\s]*?)\\.(webm|mp4|ogg|gifv).*?<\\/a>");
    /**
     * Both ".*?" are lazy, so each match runs from one "<video" to its own "</video>".
     */
    public static Pattern videoTagPattern = Pattern.compile("<video.*?https?:\\/\\/([^\\s]*?)\\.(webm|mp4|ogg|gifv).*?<\\/video>");

    public static boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) Garbeto.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available. A null active network means
        // none.
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * getCurrentFocus returns null when no view has focus. The resulting NullPointerException is
     * swallowed, so the call then does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the window token of the given view, so the view does not need focus.
     */
    public static void hideKeyboard2(Context context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles the keyboard, so calling it while the keyboard is already shown can hide
        // it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Changes the passed element in place. Each irony, moderator and h2 element is replaced by
     * font markup that keeps its inner HTML. Irony and moderator are handled before headings, so a
     * heading's copied HTML already contains their replacements.
     */
    public static String wrapLepraTags(Element comment) {
        for (Element irony : comment.getElementsByClass("irony")) {
            irony.before("<font color=\"red\"><i>" + irony.html() + "</i></font>");
            irony.remove();
        }
        for (Element moderator : comment.getElementsByClass("moderator")) {
            moderator.before("<font color=\"#326ccd\"><i>" + moderator.html() + "</i></font>");
            moderator.remove();
        }
        for (Element heading : comment.getElementsByTag("h2")) {
            heading.before("<font size=+1 color=\"#3270FF\">" + heading.html() + "</font>");
            heading.remove();
        }
        // The returned HTML is one line, for example "a\r\nb" becomes "ab".
        return comment.html().replaceAll("\\r|\\n", "");
    }

    /**
     * Only these exact decimal references are changed: 150 and 151 become "-", and 133 becomes
     * "...".
     */
    public static String replaceBadHtmlTags(String html) {
        return html
                .replaceAll("(&#150;|&#151;)", "-")
                .replaceAll("(&#133;)", "...");
    }

    public static String html2text(String html) {
        return Jsoup.parse(html).text();
    }

    /**
     * Finds the first occurrence of the key, spaces included. For example, "csrf_token : 'abc'"
     * returns "abc". A missing key gives null.
     */
    public static String getTokenFromHtml(String html) {
        String key = "csrf_token : '";
        int start = html.indexOf(key);
        if (start < 0) {
            return null;
        }
        int from = start + key.length();
        // The closing quote is searched from the value start, so an empty value gives "". Without
        // a closing quote there is no token.
        int end = html.indexOf("'", from);
        if (end < 0) {
            return null;
        }
        return html.substring(from, end);
    }

    /**
     * indexOf matches substrings, so text such as "user_login : 'x'" also yields "x" if it comes
     * first.
     */
    public static String getLoginFromHtml(String html) {
        String key = "login : '";
        int start = html.indexOf(key);
        if (start < 0) {
            return null;
        }
        int from = start + key.length();
        // Same scan as the token lookup: the closing quote is searched from the value start, and
        // a missing quote gives no login.
        int end = html.indexOf("'", from);
        if (end < 0) {
            return null;
        }
        return html.substring(from, end);
    }

    public static void displayChangeLogDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("История изменений");
        WebView wv = new WebView(context);
        // The changelog is a page bundled in the app assets, so it shows without a network.
        wv.loadUrl("file:///android_asset/html/changelog.html");
        wv.getSettings().setDefaultFontSize(12);
        builder.setView(wv);
        builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public static boolean isTablet(Context context) {
        // The flag comes from whichever resource variant the system picks for the current device
        // configuration.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * URLEncoder turns spaces into "+", for example "a b" becomes "a+b". If the charset is not
     * supported, the input is returned unchanged.
     */
    public static String encodeString(String s) {
        try {
            s = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * URLDecoder turns "+" back into a space. A malformed percent sequence throws
     * IllegalArgumentException, which is not caught here.
     */
    public static String decodeString(String s) {
        try {
            s = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    public static void showToast(Context context, String string) {
        // A null context shows nothing instead of throwing.
        if (context != null) {
            Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showErrorToast(Context context) {
        showToast(context, "Что-то пошло не так");
    }

    public static <T> List<T> safeList(List<T> list) {
        // For null it returns the shared immutable empty list, so adding to the result then throws
        // UnsupportedOperationException.
        return (list == null) ? Collections.<T>emptyList() : list;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "Скопировано в буфер", Toast.LENGTH_SHORT).show();
    }

    public static boolean isNullOrEmpty(String string) {
        // The literal text "null" also counts as empty. Whitespace such as " " does not.
        return string == null || string.isEmpty() || string.equals("null");
    }

    public static String trimToEmpty(String str) {
        return str == null ? "" : str.trim();
    }

    public static void downloadImage(Context context, String url) {
        // Both are declared outside the try so the catch block can retry with the same request.
        DownloadManager mgr = null;
        DownloadManager.Request request = null;
        try {
            mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            request = new DownloadManager.Request(Uri.parse(url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file name keeps the leading slash. For example, ".../pics/cat.jpg" is saved as
            // "/cat.jpg" in the public folder named after APP_DIR, ".garbeto".
            request.setDestinationInExternalPublicDir(APP_DIR.getName(), url.substring(url.lastIndexOf("/")));
            mgr.enqueue(request);
        } catch (Exception e) {
            // Fall back to the app's own external files directory; a link the request rejects
            // leaves nothing to download.
            if (request != null) {
                request.setDestinationInExternalFilesDir(context, null, context.getFilesDir().getAbsolutePath());
                mgr.enqueue(request);
            }
            e.printStackTrace();
        }
    }

    public static void highlightTextView(TextView textView, String pattern, int highlightColor) {
        String lowerText = textView.getText().toString().toLowerCase();
        // The view text and the pattern are both lower-cased, so the search ignores case. Only
        // the first occurrence is highlighted.
        pattern = pattern.toLowerCase();
        if (lowerText.contains(pattern)) {
            // Example: text "Hello World" and pattern "WORLD" give start 6 and a span over 6..11.
            int start = lowerText.indexOf(pattern, 0);
            Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(textView.getText());
            wordToSpan.setSpan(new BackgroundColorSpan(highlightColor), start, start + pattern.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The span is laid on the view's own text, so its letter case and links stay.
            textView.setText(wordToSpan);
        }
    }

    public static int getThemeAccentColor(final Context context) {
        int colorAccentId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorAccentId = android.R.attr.colorAccent;
        } else {
            // Before Lollipop the attribute is looked up by name among the app's own attributes.
            colorAccentId = context.getResources().getIdentifier("colorAccent", "attr", context.getPackageName());
        }
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(colorAccentId, value, true);
        // Returns the resource id the attribute resolves to, not a color int, so callers must
        // resolve it themselves.
        return value.resourceId;
    }

    /**
     * colorRes is a color resource id that ContextCompat.getColor resolves against the context.
     */
    public static void tintDrawable(final Drawable drawable, final int colorRes, Context context) {
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, colorRes));
    }

    public static String getMainFeedUrl() {
        // With both defaults the URL is the base URL followed by
        // "mixed?threshold_rating=nightmare".
        final String viewMode = Settings.getString("view_mode", "mixed");
        final String threshold = Settings.getString("threshold", "nightmare");
        return Commons.API_FEED_URL + viewMode + "?threshold_rating=" + threshold;
    }

    public static String getMyStuffFeedUrl() {
        // The query always lists unread_only, order_by and date__gte in this order. The defaults
        // are "created" and a 14-day window.
        final boolean hideOldPosts = Settings.getBoolean(Settings.KEY_MY_STUFF_ONLY_NEW);
        final String sortMode = Settings.getString(Settings.KEY_SORT_MODE, "created");
        final String period = Settings.getString(Settings.KEY_PERIOD, "14");
        return Commons.API_MY_STUFF_URL + "?unread_only=" + (hideOldPosts ? "true" : "false") +
                "&order_by=" + sortMode + "&date__gte=" + getTimestampForDays(period);
    }

    /**
     * period is a day count. For "14" at the current time T in seconds, the result is about T −
     * 1209600. A non-numeric period throws NumberFormatException through to getMyStuffFeedUrl.
     */
    private static String getTimestampForDays(String period) {
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DAY_OF_YEAR, -Integer.parseInt(period));
        return String.valueOf(c.getTimeInMillis() / 1000L);
    }

    public static String getInboxFeedUrl() {
        final boolean hideOldInboxes = Settings.getBoolean(Settings.KEY_INBOX_ONLY_NEW);
        final String sortMode = Settings.getString(Settings.KEY_INBOX_SORT_MODE, "last_activity");
        // The unread flag picks a different base URL instead of adding a query parameter.
        final String baseUrl = hideOldInboxes ? Commons.API_INBOXES_UNREAD_URL : Commons.API_INBOXES_URL;
        return baseUrl + "?sort=" + sortMode;
    }

    /**
     * Both a null URL and a URL with no match give null.
     */
    public static String getBlogPrefix(String url) {
        if (url != null) {
            final Matcher matcher = blogPattern.matcher(url);
            if (matcher.find()) {
                return matcher.group(2);
            }
            return null;
        }
        return null;
    }

    public static String getVideoUrl(String link) {
        if (link != null) {
            final Matcher matcher = videoPattern.matcher(link);
            if (matcher.find()) {
                return matcher.group().replace("gifv", "mp4");
            }
            return null;
        }
        return null;
    }

    /**
     * Anchors are collected first, then video tags, so results are grouped by pattern rather than
     * in document order. An anchor inside a video tag appears twice. Null content gives an empty
     * list.
     */
    public static List<String> getVideoLinks(String content){
        List<String> results = new ArrayList<>();
        if (content != null) {
            Matcher matcher = videoLinkPattern.matcher(content);
            while (matcher.find()) {
                results.add(matcher.group());
            }
            matcher = videoTagPattern.matcher(content);
            while (matcher.find()) {
                results.add(matcher.group());
            }
        }
        return results;
    }

    private static String escapeHtmlAttribute(String value) {
        // String.valueOf turns null into "null". The ampersand is replaced first so the entities
        // added afterwards are not escaped again.
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    public static String getVideoHtml(String link) {
        // The type is whatever follows the last dot in the link without its query string or
        // fragment; a link with no dot uses the whole link.
        String format = escapeHtmlAttribute(link.replaceAll("[?#].*", "").replaceAll(".*\\.", ""));
        // Both quote characters are escaped, so the same value is safe inside the single-quoted
        // src and the double-quoted href.
        String escapedLink = escapeHtmlAttribute(link);
        return "<style type=\"text/css\">video{width:100%;}</style><video controls loop autoplay preload=\"metadata\" ><source src='"
                + escapedLink + "' type='video/" + format
                + "'>not supported</video><br><a href=\"" + escapedLink + "\">Download</a>";
    }

    /**
     * Builds the same markup as the one-argument version and adds a poster attribute. A null
     * poster becomes the text "null".
     */
    public static String getVideoHtml(String link, String poster) {
        String format = escapeHtmlAttribute(link.replaceAll("[?#].*", "").replaceAll(".*\\.", ""));
        String escapedLink = escapeHtmlAttribute(link);
        return "<style type=\"text/css\">video{width:100%;}</style><video controls poster=\"" + escapeHtmlAttribute(poster) +
                "\" loop autoplay preload=\"metadata\" ><source src='"
                + escapedLink + "' type='video/" + format
                + "'>not supported</video><br><a href=\"" + escapedLink + "\">Download</a>";
    }

    /**
     * Sets the same typeface on each view in order. Passing no views does nothing.
     */
    public static void setTypeface(Typeface font, TextView...textViews) {
        for (TextView tv : textViews) {
            tv.setTypeface(font);
        }
    }

    /**
     * True only for an integer below 200, negatives included, for example "150". Null, empty,
     * "null", non-numeric or out-of-range text all give false.
     */
    public static boolean lessThan200(String sReputation) {
        try {
            if (!isNullOrEmpty(sReputation)) {
                return Integer.parseInt(sReputation.toString())<200 ? true : false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    /**
     * The image URL travels to PreviewActivity as the string extra "imageUrl".
     */
    public static void showPreviewFragment(Context context, String imageUrl) {
        Intent intent = new Intent();
        intent.putExtra("imageUrl", imageUrl);
        intent.setClass(context, PreviewActivity.class);
        context.startActivity(intent);
    }

    public static void log(String msg) {
        // Debug-level logcat output under the tag "Garbeto".
        Log.d("Garbeto", msg);
    }

    /**
     * Besides disabling the item, it greys the whole title with a color span, because a disabled
     * item's title is not always drawn dimmed.
     */
    public static void disableMenuItem(MenuItem item) {
        item.setEnabled(false);
        SpannableString s = new SpannableString(item.getTitle());
        s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(Garbeto.context, R.color.gray_transparent_light)), 0, s.length(), 0);
        item.setTitle(s);
    }

    /**
     * Each stored string is JSON that can hold several blogs, and all of them are added. The order
     * follows the set's iteration order. A missing or empty set gives an empty list, never null.
     */
    public static List<Blog> getMyBlogs() {
        final List<Blog> result = new ArrayList<>();
        final Set<String> blogsAsString = Settings.getListOfString(Settings.KEY_MY_BLOGS);
        if (blogsAsString != null && !blogsAsString.isEmpty()) {
            for (String blogAsString : blogsAsString) {
                result.addAll(JsonHelper.jsonToBlogs(blogAsString));
            }
        }
        return result;
    }
}
