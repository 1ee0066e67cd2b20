package ru.garbeto.util;

/**
 * Central constants: server endpoint URLs built on SITE_URL and cookie names, plus toSite, which
 * swaps the SITE_URL prefix for the garbeto.site system property when that property is set.
 */
public class Commons {

    public static final String SITE_URL = "https://garbeto.ru/";

    /**
     * Paths under api/ form the JSON API; several carry a single %s slot that String.format can
     * replace before the URL is used.
     */
    public static final String API_FEED_URL = SITE_URL + "api/feeds/";
    public static final String API_FAVORITES_URL = SITE_URL + "api/users/%s/favourites/posts/";
    public static final String API_INBOXES_URL = SITE_URL + "api/inboxes/";
    public static final String API_NEW_INBOX_URL = SITE_URL + "api/inbox/";
    public static final String API_INBOXES_UNREAD_URL = SITE_URL + "api/inboxes/unread/";
    public static final String API_BLOGS_URL = SITE_URL + "api/domains/";
    public static final String API_MY_BLOGS_URL = SITE_URL + "api/my/domains/subscribed/";
    public static final String API_MY_STUFF_URL = SITE_URL + "api/my/interests/";
    public static final String API_NOTIFICATIONS_URL = SITE_URL + "api/my/notifications/";
    public static final String API_NEW_NOTIFICATIONS_URL = SITE_URL + "api/my/notifications/unread/";
    public static final String API_MARK_NOTIFICATION_READ_ALL_URL = SITE_URL + "api/my/notifications/mark_read/";
    public static final String API_MARK_NOTIFICATION_READ_URL = SITE_URL + "api/my/notifications/%s/mark_read/";
    public static final String API_MARK_NOTIFICATION_SEEN_URL = SITE_URL + "api/my/notifications/mark_seen/";
    public static final String API_LOGIN_URL = SITE_URL + "api/auth/login/";
    public static final String API_INBOX_VIEW_URL = SITE_URL + "api/inbox/%s/view/";
    public static final String API_POST_VIEW_URL = SITE_URL + "api/posts/%s/view/";
    /**
     * API_INBOX_COMMENTS_URL and API_POST_INBOX_COMMENT_URL resolve to the same path, as do
     * API_POST_COMMENT_URL with API_POST_COMMENTS_URL and API_INBOX_EDIT with API_INBOX_URL;
     * changing one of a pair leaves the other as it was.
     */
    public static final String API_INBOX_COMMENTS_URL = SITE_URL + "api/inbox/%s/comments/";
    public static final String API_POST_COMMENT_URL = SITE_URL + "api/posts/%s/comments/";
    public static final String API_POST_INBOX_COMMENT_URL = SITE_URL + "api/inbox/%s/comments/";
    public static final String API_POST_COMMENTS_URL = SITE_URL + "api/posts/%s/comments/";
    public static final String API_PROFILE_URL = SITE_URL + "api/users/%s/info/";
    public static final String API_COMMENT_VOTE_URL = SITE_URL + "api/comments/%s/vote/";
    public static final String API_BLOG_POSTS_URL = SITE_URL + "api/domains/%s/posts/";
    public static final String API_BLOG_URL = SITE_URL + "api/domains/%s/";
    public static final String API_BLOG_SUBSCRIBE = SITE_URL + "api/domains/%s/subscribe/";
    public static final String API_ADD_STUFF_URL = SITE_URL + "api/my/interests/post/%s/";
    public static final String API_IMAGES_URL = SITE_URL + "api/images/";
    public static final String API_CREATE_POST = SITE_URL + "api/posts/";
    public static final String API_POST_VOTE_URL = SITE_URL + "api/posts/%s/vote/";
    public static final String API_ADD_FAVORITES_URL = SITE_URL + "api/posts/%s/favourite/";
    public static final String API_INBOX_EDIT = SITE_URL + "api/inbox/%s/";
    public static final String API_INBOX_URL = SITE_URL + "api/inbox/%s/";
    public static final String API_GET_POST = SITE_URL + "api/posts/%s/";

    /**
     * The ajax/ paths form a separate group next to the api/ ones, and none of them takes a %s
     * slot.
     */
    public static final String POST_VOTERS_URL = SITE_URL + "ajax/vote/list/";
    public static final String PROFILE_VOTERS_URL = SITE_URL + "ajax/user/karma/list/";
    public static final String INBOX_COUNTS_URL = SITE_URL + "ajax/inbox/unread_count/";
    public static final String REMOVE_INBOX_URL = SITE_URL + "ajax/inbox/delete/";
    public static final String MY_STUFF_COUNTS_URL = SITE_URL + "ajax/interest/unread_count/";
    public static final String SEARCH_URL = SITE_URL + "ajax/search/docs/";
    public static final String SETTINGS_FEED_URL = SITE_URL + "ajax/feeds/settings/feed_type/";
    public static final String KARMA_VOTE_URL = SITE_URL + "ajax/user/karma/vote/";

    public static final String COOKIE_SID = "sid";
    public static final String COOKIE_UID = "uid";

    /**
     * Maps a URL under SITE_URL onto the site address in force: the system property garbeto.site,
     * SITE_URL by default. Every request of the HTTP tasks passes through it.
     */
    public static String toSite(String url) {
        // The property is read on each call, so a changed value applies to the next URL built.
        String site = System.getProperty("garbeto.site", SITE_URL);
        // Only the exact SITE_URL prefix is replaced and the remainder is appended as is, so the
        // property needs its own trailing slash; e.g. the property "X/" turns API_FEED_URL into
        // "X/api/feeds/", while a URL not starting with SITE_URL comes back unchanged.
        return url.startsWith(SITE_URL) ? site + url.substring(SITE_URL.length()) : url;
    }
}
