/*
 * Converts JSON text from the site's API into Profile, Post, Comment, Blog and Notification
 * models, and rewrites the HTML bodies of posts, inbox dialogs and comments with Jsoup along the
 * way. Most fields are read through the typed getters at the bottom, which try one or more keys
 * and return 0, false or null when a key is missing or holds the wrong type. Some fields use
 * JSONObject's throwing getters, so their absence either ends the parse or is caught. List parsers
 * catch errors per entry, so a bad item is skipped and the rest are still returned. Two pieces of
 * static state are shared by all calls: a date format and the logged-in user's login, read from
 * Settings when the class loads.
 */
package ru.garbeto.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.garbeto.model.Blog;
import ru.garbeto.model.Comment;
import ru.garbeto.model.Notification;
import ru.garbeto.model.Post;
import ru.garbeto.model.Profile;

public class JsonHelper {
    /**
     * Pattern day.month.year hour:minute with 24-hour hours; getDateAsString uses it for post,
     * inbox and notification dates.
     */
    static DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * Read once when the class initializes; jsonToComments and jsonToNotification pass it to
     * jsonToComment so the user's own comments get their highlight.
     */
    static String currentUser = Settings.getString(Settings.KEY_LOGIN);

    /**
     * An absent "user_info" gives an empty Profile, but invalid JSON, a missing "contacts" object,
     * or missing top-level posts_count or comments_count throws, because those fields use the
     * throwing getters.
     */
    public static Profile jsonToProfile(String jsonString) throws Exception {
        JSONObject json = new JSONObject(jsonString);
        JSONObject jsonUserInfo = getJsonValue(json, "user_info");
        Profile result = new Profile();
        if (jsonUserInfo != null) {
            result.setId(JsonHelper.getIntValue(jsonUserInfo, "id"));
            result.setName(JsonHelper.getStringValue(jsonUserInfo, "name"));
            result.setSurname(JsonHelper.getStringValue(jsonUserInfo, "lastname"));
            result.setLogin(JsonHelper.getStringValue(jsonUserInfo, "login"));
            result.setImageUrl(JsonHelper.getStringValue(jsonUserInfo, "avatar_url"));
            result.setRating(JsonHelper.getIntValue(jsonUserInfo, "karma"));
            result.setAbout(JsonHelper.getStringValue(jsonUserInfo, "few_words"));
            result.setRank(JsonHelper.getStringValue(jsonUserInfo, "rank"));
            result.setCountry(JsonHelper.getStringValue(jsonUserInfo, "country"));
            result.setCity(JsonHelper.getStringValue(jsonUserInfo, "city"));
            result.setLatvian(JsonHelper.getBooleanValue(jsonUserInfo, "is_latvian"));
            result.setDocumentsRating(JsonHelper.getIntValue(jsonUserInfo, "documents_rating"));
            result.setRegistered(JsonHelper.getLongValue(jsonUserInfo, "on_trial_till"));
            JSONArray friends = JsonHelper.getJsonArrayValue(jsonUserInfo, "invited_users");
            if (friends != null) {
                // Each invited user must carry both "id" and "login"; a missing one throws out of
                // the whole method.
                for (int i = 0; i < friends.length(); i++) {
                    JSONObject child = friends.getJSONObject(i);
                    Profile friend = new Profile();
                    friend.setId(child.getInt("id"));
                    friend.setLogin(child.getString("login"));
                    result.addFriend(friend);
                }
            }

            JSONObject jsonParent = JsonHelper.getJsonValue(jsonUserInfo, "inviter");
            if (jsonParent != null) {
                Profile parent = new Profile();
                parent.setId(JsonHelper.getIntValue(jsonParent, "id"));
                parent.setLogin(JsonHelper.getStringValue(jsonParent, "login"));
                result.setParent(parent);
            }
            JSONObject jsonContacts = jsonUserInfo.getJSONObject("contacts");
            result.setDeliciousUrl(JsonHelper.getStringValue(jsonContacts, "delicious_url"));
            result.setVkUrl(JsonHelper.getStringValue(jsonContacts, "vk_url"));
            result.setBloggerUrl(JsonHelper.getStringValue(jsonContacts, "blogger_url"));
            result.setFacebookUrl(JsonHelper.getStringValue(jsonContacts, "fb_url"));
            result.setOkUrl(JsonHelper.getStringValue(jsonContacts, "ok_url"));
            result.setTwitterUrl(JsonHelper.getStringValue(jsonContacts, "twitter_url"));
            result.setLinkedInUrl(JsonHelper.getStringValue(jsonContacts, "linkedin_url"));
            result.setLastFmUrl(JsonHelper.getStringValue(jsonContacts, "last_fm_url"));
            result.setLiveJournalUrl(JsonHelper.getStringValue(jsonContacts, "lj_url"));
            result.setAim(JsonHelper.getStringValue(jsonContacts, "aim"));
            result.setHomepageUrl(JsonHelper.getStringValue(jsonContacts, "homepage_url"));
            result.setSkype(JsonHelper.getStringValue(jsonContacts, "skype"));
            result.setFlickrUrl(JsonHelper.getStringValue(jsonContacts, "flickr_url"));
            result.setIcq(JsonHelper.getStringValue(jsonContacts, "icq"));
            result.setGooglePlusUrl(JsonHelper.getStringValue(jsonContacts, "google_plus_url"));
            // The counts and karma_vote are read from the top-level object, not from user_info.
            result.setPostCount(json.getInt("posts_count"));
            result.setCommentCount(json.getInt("comments_count"));
            // The sign of the vote sets the flags: 1 gives plus, -1 gives minus, and 0 or a
            // missing key leaves both false.
            int karmaVote = getIntValue(json, "karma_vote");
            result.setPlusVoted(karmaVote > 0);
            result.setMinusVoted(karmaVote < 0);
        }
        return result;
    }

    public static Post jsonToPost(JSONObject json) {
        Post result = new Post();
        result.setId(String.valueOf(getIntValue(json, "id")));
        result.setHtml(getStringValue(json, "body"));
        result.setInMyStuff(getBooleanValue(json, "in_interests"));
        result.setInFavorite(getBooleanValue(json, "in_favourites"));
        result.setRating(JsonHelper.getIntValue(json, "rating"));
        result.setNewComments(JsonHelper.getIntValue(json, "unread_comments_count"));
        result.setGolden(JsonHelper.getBooleanValue(json, "golden"));
        result.setDate(getDateAsString(JsonHelper.getLongValue(json, "created")));
        result.setComments(JsonHelper.getIntValue(json, "comments_count"));
        // Spoiler detection looks at the raw body, before the rewriting below changes it.
        result.setHasSpoiler(result.getHtml() != null && result.getHtml().contains("<spoiler>"));
        result.setTitle(getStringValue(json, "title"));
        int vote = JsonHelper.getIntValue(json, "user_vote");
        result.setPlusVoted(vote > 0);
        result.setMinusVoted(vote < 0);

        if (result.getHtml() != null) {
            Document document = Jsoup.parse(result.getHtml());
            // Anchors with data-preview have their contents replaced by an img showing the
            // preview. The first one sets the post image and the video URL. The img pass below
            // then also picks up these new images; they are already inside an "a", so they are not
            // wrapped again.
            Elements html5videos = document.select("a[data-preview]");
            for (Element element : html5videos) {
                element.empty().appendElement("img").attr("src", element.attr("data-preview"));
                if (TextUtils.isEmpty(result.getImageUrl())) {
                    result.setImageUrl(element.attr("data-preview"));
                    result.setVideoUrl(element.attr("href"));
                }
            }

            // The first img with a non-empty src sets the post image and its width and height
            // attributes, unless a video preview already set the image; imgs with an empty src are
            // removed.
            Elements photoLinks = document.select("img");
            for (Element element : photoLinks) {
                String src = element.attr("src");
                if (!TextUtils.isEmpty(src)) {
                    if (TextUtils.isEmpty(result.getImageUrl())) {
                        result.setImageUrl(element.attr("src"));
                        result.setImageWidth(element.attr("width"));
                        result.setImageHeight(element.attr("height"));
                    }

                    // An image not already inside a link is wrapped in an anchor pointing at its
                    // own src, so tapping it opens the picture. Its size attributes and style are
                    // replaced by max-width:100% so it scales to the view.
                    if (!element.parent().tag().getName().equalsIgnoreCase("a")) {
                        element.wrap("<a></a>");
                        element.parent().attr("href", src);
                    }
                    element.removeAttr("width");
                    element.removeAttr("height");
                    element.removeAttr("style");
                    element.attr("style", "max-width:100%");
                } else
                    element.remove();
            }

            // This must run before setHtml on the next line, because getHtml still returns the
            // unmodified body here.
            result.setHtml5videoUrl(Utils.getVideoUrl(result.getHtml()));
            result.setHtml(Utils.wrapLepraTags(document));
        }

        JSONObject jsonUser = getJsonValue(json, "user");
        if (jsonUser != null) {
            result.setAuthor(getStringValue(jsonUser, "login"));
            String gender = getStringValue(jsonUser, "gender");
            String rank = getStringValue(jsonUser, "rank");
            // Gender "male" gives "Написал " and anything else, including missing, gives "Написала
            // ". A missing rank or the string "null" is left out. For example, male, rank "X",
            // login "bob" gives "Написал X <b>bob</b> ".
            String signature = "male".equals(gender) ? "Написал " : "Написала ";
            result.setSignature(signature + (rank == null || "null".equals(rank) ? "" : rank) + " <b>" + htmlEncode(result.getAuthor()) + "</b> ");
        }
        try {
            // The first link's href becomes the post URL, and the blog prefix is derived from it;
            // a missing "_links" is only logged and leaves both unset.
            JSONArray jsonLinks = json.getJSONArray("_links");
            if (jsonLinks.length() > 0) {
                result.setUrl(jsonLinks.getJSONObject(0).getString("href"));
                result.setBlogPrefix(Utils.getBlogPrefix(result.getUrl()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Throws only if the text is not JSON or has no "posts" array. Entries whose "is_hidden" is
     * missing or JSON null are kept, and the others are skipped.
     */
    public static List<Post> jsonToPosts(String jsonString) throws JSONException {
        JSONArray jsonPosts = new JSONObject(jsonString).getJSONArray("posts");
        List<Post> entries = new LinkedList<Post>();
        for (int i = 0; i < jsonPosts.length(); i++) {
            try {
                JSONObject jsonPost = jsonPosts.getJSONObject(i);
                if (jsonPost.isNull("is_hidden")) {
                    entries.add(jsonToPost(jsonPost));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return entries;
    }

    public static List<Post> jsonToInboxes(String jsonString) throws JSONException {
        // Same per-entry skipping as jsonToPosts, but with no hidden filter.
        JSONArray jsonInboxes = new JSONObject(jsonString).getJSONArray("inboxes");
        List<Post> entries = new LinkedList<Post>();
        for (int i = 0; i < jsonInboxes.length(); i++) {
            try {
                JSONObject jsonDialog = jsonInboxes.getJSONObject(i);
                Post dialog = new Post();

                dialog.setId(String.valueOf(getIntValue(jsonDialog, "id")));
                // If "data" or its "text" is missing, the html is null and contains() below
                // throws, so the catch drops that dialog.
                dialog.setHtml(getStringValue(getJsonValue(jsonDialog, "data"), "text"));
                dialog.setNewComments(JsonHelper.getIntValue(jsonDialog, "unread_comments_count"));
                dialog.setDate(getDateAsString(JsonHelper.getLongValue(jsonDialog, "created")));
                dialog.setComments(JsonHelper.getIntValue(jsonDialog, "comments_count"));
                // The dialog URL is built from its id rather than read from the JSON.
                dialog.setUrl("https://garbeto.ru/my/inbox/" + dialog.getId());

                dialog.setHasSpoiler(dialog.getHtml().contains("<spoiler>"));
                Document document = Jsoup.parse(dialog.getHtml());

                Elements photoLinks = document.select("img");
                for (Element element : photoLinks) {
                    String src = element.attr("src");
                    if (!TextUtils.isEmpty(src)) {
                        if (TextUtils.isEmpty(dialog.getImageUrl()))
                            dialog.setImageUrl(element.attr("src"));

                        if (!element.parent().tag().getName().equalsIgnoreCase("a")) {
                            element.wrap("<a></a>");
                            element.parent().attr("href", src);
                        }
                        element.removeAttr("width");
                        element.removeAttr("height");
                        element.removeAttr("style");
                        element.attr("style", "max-width:100%");
                    } else
                        element.remove();
                }
                // As in jsonToPost, the video URL is read from the unmodified body before it is
                // replaced by the rewritten document.
                dialog.setHtml5videoUrl(Utils.getVideoUrl(dialog.getHtml()));
                dialog.setHtml(Utils.wrapLepraTags(document));

                JSONObject jsonUser = getJsonValue(jsonDialog, "user");
                if (jsonUser != null) {
                    dialog.setAuthor(getStringValue(jsonUser, "login"));
                }
                // Dialogs always get the masculine form, unlike posts and comments, which look at
                // gender.
                dialog.setSignature("Написал <b>" + htmlEncode(dialog.getAuthor()) + "</b> ");

                entries.add(dialog);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return entries;
    }


    /**
     * Orders comments in ascending order of the server's date_order value; jsonToComments applies
     * it after parsing.
     */
    public static Comparator<Comment> commentsComparator = new Comparator<Comment>() {
        @Override
        public int compare(Comment lhs, Comment rhs) {
            return lhs.getDateOrder().compareTo(rhs.getDateOrder());
        }
    };


    /**
     * Any exception in the main block is logged and gives null, which every caller in this class
     * checks for or tolerates. postAuthor may be null, and then no comment counts as the author's.
     */
    public static Comment jsonToComment(JSONObject jsonComment, String postAuthor, String currentUser) {
        Comment result = null;
        try {
            result = new Comment();
            result.setId(String.valueOf(getIntValue(jsonComment, "id")));
            Document fixedHtml = Jsoup.parse(getStringValue(jsonComment, "body"));
            Elements allImages = fixedHtml.select("a[data-preview]");
            for (Element element : allImages) {
                // Preview links become an img whose src is the preview and whose "url" attribute
                // keeps the original href.
                element.empty().appendElement("img").attr("url", element.attr("href")).attr("src", element.attr("data-preview"));
            }
            Elements selectSpoilers = fixedHtml.select("span.spoiler");
            for (Element element : selectSpoilers) {
                // Spoiler spans are wrapped in a <spoiler> element before the text goes through
                // Utils.wrapLepraTags.
                element.wrap("<spoiler>");
            }
            result.setText(Utils.wrapLepraTags(fixedHtml));
            result.setRating(JsonHelper.getIntValue(jsonComment, "rating"));
            result.setLevel(JsonHelper.getIntValue(jsonComment, "tree_level"));
            result.setNew(JsonHelper.getBooleanValue(jsonComment, "unread"));
            // "created" is in seconds and is converted to milliseconds. If it is missing, the null
            // Long fails when unboxed and the catch returns null for the whole comment.
            result.setDate(new Date(JsonHelper.getLongValue(jsonComment, "created") * 1000));
            result.setDateOrder(JsonHelper.getIntValue(jsonComment, "date_order"));
            // A missing parent_id becomes the string "0".
            result.setParentId(String.valueOf(JsonHelper.getIntValue(jsonComment, "parent_id")));
            int vote = JsonHelper.getIntValue(jsonComment, "user_vote");
            result.setPlusVoted(vote > 0);
            result.setMinusVoted(vote < 0);

            JSONObject jsonUser = getJsonValue(jsonComment, "user");
            if (jsonUser != null) {
                String author = getStringValue(jsonUser, "login");
                // Matched without regard to case; equalsIgnoreCase returns false for a null
                // postAuthor.
                result.setAuthorComment(author != null && author.equalsIgnoreCase(postAuthor));
                result.setAuthor(author);
                String gender = getStringValue(jsonUser, "gender");
                String rank = getStringValue(jsonUser, "rank");
                String authorColor = result.isAuthorComment() ? "red" : "";
                // the current user's own highlight takes precedence over the post author's
                String highlightMe = currentUser.equalsIgnoreCase(author) ? "#3270FF" : authorColor;
                String signature = "male".equals(gender) ? "Написал " : "Написала ";
                String header = signature + (rank == null || "null".equals(rank) ? "" : rank) + " <b><font color=\"" + highlightMe + "\">"
                        + htmlEncode(author) + "</font></b> ";
                result.setSignature(header);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            // Kept in its own try, so a failure while reading the post id keeps the comment
            // already parsed.
            JSONObject post = getJsonValue(jsonComment, "post");
            if (post != null) {
                result.setPostId(String.valueOf(JsonHelper.getIntValue(post, "id")));
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * A missing "comments" array gives an empty list. Invalid JSON, or an array element that is
     * not an object, throws. The elapsed parse time is logged before sorting.
     */
    public static List<Comment> jsonToComments(String jsonString, String postAuthor) throws JSONException {
        List<Comment> comments = new LinkedList<Comment>();
        JSONObject json = new JSONObject(jsonString);
        JSONArray jsonComments = getJsonArrayValue(json, "comments");
        long startTime = System.currentTimeMillis();
        if (jsonComments != null) {
            for (int i = 0; i < jsonComments.length(); i++) {
                Comment comment = jsonToComment(jsonComments.getJSONObject(i), postAuthor, currentUser);
                if (comment != null)
                    comments.add(comment);
            }
        }
        Utils.log("Total procees time = " + (System.currentTimeMillis() - startTime));
        Collections.sort(comments, commentsComparator);
        return comments;
    }

    /**
     * Uses only the default-returning getters, so missing fields become null, 0 or false instead
     * of throwing.
     */
    public static Blog jsonToBlog(JSONObject jsonBlog) {
        Blog result = new Blog();
        result.setId(String.valueOf(JsonHelper.getIntValue(jsonBlog, "id")));
        result.setTitle(JsonHelper.getStringValue(jsonBlog, "title"));
        result.setName(JsonHelper.getStringValue(jsonBlog, "name"));
        result.setUrl(JsonHelper.getStringValue(jsonBlog, "url"));
        result.setReadersCount(JsonHelper.getIntValue(jsonBlog, "readers_count"));
        result.setSubscribed(JsonHelper.getBooleanValue(jsonBlog, "is_subscribed"));
        result.setImageUrl(JsonHelper.getStringValue(jsonBlog, "logo_url"));
        result.setPrefix(JsonHelper.getStringValue(jsonBlog, "idna_prefix"));
        return result;
    }

    /**
     * Malformed JSON or a missing "domains" array is logged and gives an empty list; entries that
     * are not objects are skipped.
     */
    public static List<Blog> jsonToBlogs(String jsonString) {
        List<Blog> result = new ArrayList<Blog>();
        try {
            JSONArray entries = new JSONObject(jsonString).getJSONArray("domains");
            for (int i = 0; i < entries.length(); i++) {
                try {
                    result.add(jsonToBlog(entries.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static List<Notification> jsonToNotifications(String jsonString) {
        List<Notification> result = new ArrayList<Notification>();
        // A null string, or a failure to read the "notifications" array, gives an empty list;
        // notifications that come back null are left out.
        if (jsonString != null) {
            try {
                JSONArray entries = new JSONObject(jsonString).getJSONArray("notifications");
                if (entries != null) {
                    for (int i = 0; i < entries.length(); i++) {
                        Notification notification = jsonToNotification(entries.getJSONObject(i));
                        if (notification != null)
                            result.add(notification);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null when the type is missing or does not exactly match a Notification.Type constant
     * name, or when the related comment is hidden. "updated" is in seconds and is stored both as
     * formatted text and as the raw timestamp.
     */
    public static Notification jsonToNotification(JSONObject jsonNotification) {
        Notification result = new Notification();
        result.setId(JsonHelper.getIntValue(jsonNotification, "id"));
        result.setUpdated(getDateAsString(JsonHelper.getLongValue(jsonNotification, "updated")));
        try {
            result.setType(Notification.Type.valueOf(getStringValue(jsonNotification, "type")));
        } catch (Exception e) {
            // A type this app does not know, or none, is skipped like a hidden comment.
            e.printStackTrace();
            return null;
        }
        result.setUnread(getBooleanValue(jsonNotification, "is_unread"));
        result.setTimestamp(JsonHelper.getLongValue(jsonNotification, "updated"));
        // A missing "data" or sub-object is only logged, and the notification keeps what was set
        // before the failure. For example, a comment_answer without "parent_comment" keeps its
        // post and comment but has no parent.
        try {
            JSONObject jsonData = jsonNotification.getJSONObject("data");
            switch (result.getType()) {
                case comment_answer:
                    JSONObject jsonComment = jsonData.getJSONObject("comment");
                    if (!jsonComment.isNull("is_hidden"))
                        return null;
                    // postAuthor is null here, so these comments are never marked as the post
                    // author's.
                    Comment comment = jsonToComment(jsonComment, null, currentUser);
                    result.setPost(jsonToPost(jsonData.getJSONObject("post")));

                    // The first image in the rewritten comment text becomes the comment's image.
                    // If jsonToComment returned null, this throws after the post has been set, so
                    // the notification is returned with only its post.
                    Element imgTag = Jsoup.parse(comment.getText()).select("img").first();
                    if (imgTag != null)
                        comment.setImageUrl(imgTag.attr("src"));

                    result.setComment(comment);
                    result.setParentComment(jsonToComment(jsonData.getJSONObject("parent_comment"), null, currentUser));
                    break;
                // These types carry only a post; types with no case here keep just the base
                // fields.
                case ban:
                case unban:
                case post_became_gold:
                    result.setPost(jsonToPost(jsonData.getJSONObject("post")));
                    break;
                case mention:
                    JSONObject jsonMentionComment = jsonData.getJSONObject("comment");
                    if (!jsonMentionComment.isNull("is_hidden"))
                        return null;
                    result.setComment(jsonToComment(jsonMentionComment, null, currentUser));
                    result.setPost(jsonToPost(jsonData.getJSONObject("post")));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null-tolerant wrapper, so a missing login gives null instead of an exception.
     */
    private static String htmlEncode(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Converts seconds to milliseconds, so 1000 becomes 1,000,000. A null epoch throws when
     * unboxed, which is caught and gives null.
     */
    public static String getDateAsString(Long epoch) {
        String result = null;
        try {
            result = df.format(new Date(epoch * 1000));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keys are tried in order and the first one present decides: getBooleanValue(json, "a", "b")
     * with "a":"x" returns false even if "b" is true. The other getters follow the same rule.
     */
    public static boolean getBooleanValue(JSONObject json, String... possibleValues) {
        for (String value : possibleValues) {
            if (json.has(value)) {
                try {
                    return json.getBoolean(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    public static String getStringValue(JSONObject json, String... possibleValues) {
        for (String value : possibleValues) {
            if (json.has(value)) {
                try {
                    return json.getString(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * A present value that cannot be read as an int also gives 0, with no log, so 0 cannot be told
     * apart from a missing key.
     */
    public static int getIntValue(JSONObject json, String... possibleValues) {
        for (String value : possibleValues) {
            if (json.has(value)) {
                try {
                    return json.getInt(value);
                } catch (JSONException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Boxed, so a missing key is null; callers that unbox it, such as getDateAsString and
     * jsonToComment, rely on their catch blocks.
     */
    public static Long getLongValue(JSONObject json, String... possibleValues) {
        for (String value : possibleValues) {
            if (json.has(value)) {
                try {
                    return json.getLong(value);
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    public static Double getDoubleValue(JSONObject json, String... possibleValues) {
        for (String value : possibleValues) {
            if (json.has(value)) {
                try {
                    return json.getDouble(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Read as a double and narrowed to float, so precision beyond float is lost.
     */
    public static Float getFloatValue(JSONObject json, String... possibleValues) {
        for (String value : possibleValues) {
            if (json.has(value)) {
                try {
                    return (float) json.getDouble(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no key is present or the first present value is not an object, including a
     * JSON null.
     */
    public static JSONObject getJsonValue(JSONObject json, String... possibleValues) {
        for (String value : possibleValues) {
            if (json.has(value)) {
                try {
                    return json.getJSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no key is present or the first present value is not an array.
     */
    public static JSONArray getJsonArrayValue(JSONObject json, String... possibleValues) {
        for (String value : possibleValues) {
            if (json.has(value)) {
                try {
                    return json.getJSONArray(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

}
