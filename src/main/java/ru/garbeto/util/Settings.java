/*
 * Static wrapper around the app's default SharedPreferences. The constants name the stored keys,
 * and each getter or setter reads or writes one key through getPreferences(). Getters supply a
 * fallback when the key is absent, and setters commit with apply(). getPreferencesStartsWith
 * collects every entry whose key begins with a given prefix.
 */
package ru.garbeto.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ru.garbeto.Garbeto;

/**
 * The constant values are the keys on disk, so changing one leaves values saved under the old
 * string unread.
 */
public class Settings {

    public final static String KEY_LOGIN = "login";

    public static final String COOKIE_UID = "uid";

    public static final String COOKIE_SID = "sid";

    public static final String CSRF_TOKEN = "csrf_token";

    public final static String KEY_PASSWORD = "password";

    public final static String KEY_PROFILE = "profile";

    public final static String KEY_PERIOD = "period";

    public final static String KEY_MY_BLOGS = "myBlogs";

    public final static String KEY_REMEMBER_ME = "rememberMe";

    public static final String KEY_SORT_MODE = "sort_mode";

    public static final String KEY_THEME = "current_theme";

    public final static String KEY_LOAD_IMAGES = "images";

    public final static String KEY_PLAY_YOUTUBE = "play_youtube";

    public final static String KEY_PLAY_HTML_5 = "play_html5";

    public final static String KEY_NOTIFICATIONS_ENABLED = "inbox_notifications";

    public final static String KEY_NOTIFICATIONS_LED_ENABLED = "notifications_led";

    public final static String KEY_NOTIFICATIONS_SOUND_ENABLED = "notifications_sound";

    public final static String KEY_NOTIFICATIONS_VIBRATE_ENABLED = "notifications_vibrate";

    public static final String KEY_INBOX_UNREAD_COUNT = "inbox_unread_count";

    public static final String KEY_NOTIFICATION_SEEN_AT = "notificationsSeenAt";

    public final static String KEY_INBOX_SORT_MODE = "inbox_sort_mode";

    public final static String KEY_INBOX_ONLY_NEW ="inbox_only_new";

    public final static String KEY_INBOX_COUNTS = "inbox_counts";

    public final static String KEY_MY_STUFF_COUNTS = "my_stuff_counts";

    public static final String KEY_MY_STUFF_ONLY_NEW = "my_stuff_only_new";

    public static final String KEY_TEXT_TYPEFACE = "text_typeface";

    public static final String KEY_TEXT_SIZE = "text_size";

    public static final String KEY_COMMENTS_AUTO_LOADING = "comment_auto_loading";

    public static final String KEY_COMMENTS_NAVIGATION = "comment_navigation";

    public static final String KEY_FAST_SCROLL = "fast_scroll";

    public static final String KEY_REFRESH_BUTTON = "refresh_button";

    public static final String KEY_COMMENTS_SEARCH = "comments_search";

    /**
     * Fetches the preferences through Garbeto.context on each call, so that context must be set
     * before any read or write.
     */
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(Garbeto.context);
    }

    public static String getString(String key) {
        // Returns "" when the key is missing. Like every getter here, it throws ClassCastException
        // if the key holds another type.
        return getPreferences().getString(key, "");
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background
        // without reporting failure.
        getPreferences().edit().putString(key, value).apply();
    }

    public static void setListOfString(String key, Set<String> listOfString) {
        getPreferences().edit().putStringSet(key, listOfString).apply();
    }

    public static Set<String> getListOfString(String key) {
        // Returns null when the key is missing. The returned set should not be modified in place.
        return getPreferences().getStringSet(key, null);
    }

    /**
     * Returns a boxed Boolean, and a missing key gives false.
     */
    public static Boolean getBoolean(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public static Boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key) {
        // A missing key gives -1, which cannot be told apart from a stored -1.
        return getPreferences().getInt(key, -1);
    }

    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    /**
     * Performs the same write as setListOfString.
     */
    public static void setStringSet(String key, Set<String> input) {
        getPreferences().edit().putStringSet(key, input).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static void setLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    /**
     * Unlike the other methods, this one is not static, so it needs a Settings instance.
     */
    public Set<String> getStringSet(String key) {
        return getPreferences().getStringSet(key, null);
    }

    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> getPreferencesStartsWith(String prefix) {
        // LinkedHashMap keeps the entries in the order getAll() iterates them.
        Map<String, T> map = new LinkedHashMap<>();
        SharedPreferences prefs = getPreferences();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                map.put(entry.getKey(), (T) entry.getValue());
                Log.d("Settings", "Put pair: " + entry.getKey());
            }
        }
        return map;
    }

    public static void removePreference(String key) {
        Log.d("Settings", "Remove preference : " + key);
        // Removing a key that is absent changes nothing.
        getPreferences().edit().remove(key).apply();
    }
}
