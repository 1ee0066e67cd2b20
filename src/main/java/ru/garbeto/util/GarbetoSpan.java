/*
 * A link span that, when tapped, sorts its URL into a post, inbox, comment, profile or blog link
 * by trying regular expressions in a fixed order, then opens the matching in-app screen with
 * extras taken from the URL. URLs that match none of the patterns fall back to URLSpan's own click
 * handling. The static matcher field holds whichever matcher was tried last, and the dispatch
 * below reads capture groups from it, so the groups always come from the pattern that just
 * succeeded.
 */
package ru.garbeto.util;

import android.content.Context;
import android.content.Intent;
import android.text.ParcelableSpan;
import android.text.style.URLSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.garbeto.PostsActivity_;
import ru.garbeto.fragment.post.PostActivity_;
import ru.garbeto.fragment.profile.ProfileActivity_;

public class GarbetoSpan extends URLSpan implements ParcelableSpan {
    public static final int LINK_POST = 1;
    public static final int LINK_COMMENT = 2;
    public static final int LINK_PROFILE = 3;
    public static final int LINK_BLOG = 4;
    public static final int LINK_INBOX = 5;
    /**
     * Post and inbox URLs may end only in "/" or "#new", and matches() needs the whole string to
     * match, so ".../comments/123456#7654321" fails here and reaches patternComment, where group 3
     * is "7654321".
     */
    private static Pattern patternPost = Pattern.compile(".*garbeto.ru/comments/\\d{5,8}(/)?(#new)?");
    private static Pattern patternInbox = Pattern.compile(".*garbeto.ru/my/inbox/\\d{5,8}(/)?(#new)?");
    private static Pattern patternComment = Pattern.compile("(.*garbeto.ru/comments/\\d{5,8}(/)?)#(\\d{5,8})");
    /**
     * Group 1 is greedy and absorbs a trailing slash, so "…/users/bob/" gives "bob/", which is why
     * the slash is stripped before use; the short form accepts "/users/" on any host.
     */
    private static Pattern patternProfile = Pattern.compile(".*garbeto.ru/users/(.*)(/)?");
    private static Pattern patternProfileShort = Pattern.compile(".*/users/(.*)(/)?");
    private static Pattern patternBlog = Pattern.compile("https:\\/\\/(.*)\\.garbeto.ru\\/?");
    /**
     * Shared by every span: the if/else chain reassigns it on each attempt, so after the chain it
     * is the matcher whose matches() returned true.
     */
    private static Matcher matcher;

    private static final String PATTERN_POST = ".*garbeto.ru/comments/\\d{5,8}(/)?(#new)?";
    private static final String PATTERN_INBOX = ".*garbeto.ru/my/inbox/\\d{5,8}(/)?(#new)?";
    private static final String PATTERN_COMMENT = "(.*garbeto.ru/comments/\\d{5,8}(/)?)#(\\d{5,8})";
    private static final String PATTERN_PROFILE = ".*garbeto.ru/users/(.*)(/)?";
    private static final String PATTERN_PROFILE_SHORT = ".*/users/(.*)(/)?";
    private static final String PATTERN_BLOG = "https:\\/\\/(.*)\\.garbeto.ru\\/?";

    public GarbetoSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();
        String url = getURL();
        // -1 means no pattern matched and sends the click to the default handler.
        int urlType = -1;
        if ((matcher = patternPost.matcher(url)) != null && matcher.matches()) {
            urlType = LINK_POST;
        } else if ((matcher = patternInbox.matcher(url)) != null && matcher.matches()) {
            urlType = LINK_INBOX;
        } else if ((matcher = patternComment.matcher(url)) != null && matcher.matches()) {
            urlType = LINK_COMMENT;
        } else if (((matcher = patternProfile.matcher(url)) != null && matcher.matches()) || ((matcher = patternProfileShort.matcher(url)) != null && matcher.matches())) {
            urlType = LINK_PROFILE;
        } else if ((matcher = patternBlog.matcher(url)) != null && matcher.matches()) {
            urlType = LINK_BLOG;
        }
        // All three types open the post screen with the whole URL; only a comment link also passes
        // the anchor id as "commentId".
        if (urlType == LINK_POST || urlType == LINK_INBOX || urlType == LINK_COMMENT) {
            Intent intent = new Intent(context, PostActivity_.class);
            intent.putExtra("url", url);
            if (urlType == LINK_COMMENT) {
                intent.putExtra("commentId", matcher.group(3));
            }
            context.startActivity(intent);
        } else if (urlType == LINK_PROFILE) {
            Intent intent = new Intent(context, ProfileActivity_.class);
            // The login is freed of slashes and then passed through Utils.encodeString before it
            // goes to the profile screen.
            String login = matcher.group(1).replace("/", "");
            intent.putExtra("login", Utils.encodeString(login));
            context.startActivity(intent);
        } else if (urlType == LINK_BLOG) {
            Intent intent = new Intent(context, PostsActivity_.class);
            // The stored rating threshold, "nightmare" if unset, is added to the blog posts URL as
            // threshold_rating.
            String threshold = Settings.getString("threshold", "nightmare");
            final String blogPostsUrl = String.format(Commons.API_BLOG_POSTS_URL, matcher.group(1)) + "?threshold_rating=" + threshold;
            intent.putExtra("url", blogPostsUrl);
            intent.putExtra("title", matcher.group(1));
            context.startActivity(intent);
        } else {
            super.onClick(widget);
        }
    }
}
