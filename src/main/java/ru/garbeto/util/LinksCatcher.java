/*
 * Sends each link tapped in a WebView to the app's own screens instead of loading it in place.
 * shouldOverrideUrlLoading tests the URL against five regular expressions in a fixed order and
 * keeps the Matcher that matched. It then starts the post, profile or blog-posts activity with
 * extras taken from that Matcher's groups. Unmatched links go to an outside ACTION_VIEW handler.
 */
package ru.garbeto.util;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.garbeto.Garbeto;
import ru.garbeto.PostsActivity_;
import ru.garbeto.fragment.post.PostActivity_;
import ru.garbeto.fragment.profile.ProfileActivity_;

public class LinksCatcher extends WebViewClient {

    public static final int LINK_POST = 1;
    public static final int LINK_COMMENT = 2;
    public static final int LINK_PROFILE = 3;
    public static final int LINK_BLOG = 4;
    public static final int LINK_INBOX = 5;

    /**
     * Matches a bare post URL, optionally ending in a slash and "#new", but not "#" plus digits,
     * so comment links fall through to PATTERN_COMMENT.
     */
    private static final String PATTERN_POST = ".*garbeto.ru/comments/\\d{5,8}(/)?(#new)?";
    private static final String PATTERN_INBOX = ".*garbeto.ru/my/inbox/\\d{5,8}(/)?(#new)?";
    private static final String PATTERN_COMMENT = "(.*garbeto.ru/comments/\\d{5,8}(/)?)#(\\d{5,8})";
    /**
     * The greedy (.*) also takes a trailing slash, so "users/abc/" gives group 1 "abc/".
     */
    private static final String PATTERN_PROFILE = ".*garbeto.ru/users/(.*)(/)?";
    /**
     * The dots before "garbeto" are escaped here, so only a subdomain URL matches this
     * pattern; the other patterns use an unescaped "." that matches any character.
     */
    private static final String PATTERN_BLOG = "https:\\/\\/(.*)\\.garbeto.ru\\/?";

    /**
     * volatile lets the unlocked check in Instance() see a fully built object.
     */
    private static volatile LinksCatcher instance;

    private LinksCatcher() {
    }

    public static LinksCatcher Instance() {
        if (instance == null) {
            synchronized (LinksCatcher.class) {
                if (instance == null) {
                    instance = new LinksCatcher();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Pattern pPost = Pattern.compile(PATTERN_POST);
        Pattern pInbox = Pattern.compile(PATTERN_INBOX);
        Pattern pComment = Pattern.compile(PATTERN_COMMENT);
        Pattern pProfile = Pattern.compile(PATTERN_PROFILE);
        Pattern pBlog = Pattern.compile(PATTERN_BLOG);

        // Classify the link by the first pattern that matches
        Matcher m;
        int link;
        // Each test reassigns m, so after a match it holds the Matcher whose groups the switch
        // reads below.
        if ((m = pPost.matcher(url)) != null && m.matches()) {
            link = LINK_POST;
        } else if ((m = pInbox.matcher(url)) != null && m.matches()) {
            link = LINK_INBOX;
        } else if ((m = pComment.matcher(url)) != null && m.matches()) {
            link = LINK_COMMENT;
        } else if ((m = pProfile.matcher(url)) != null && m.matches()) {
            link = LINK_PROFILE;
        } else if ((m = pBlog.matcher(url)) != null && m.matches()) {
            link = LINK_BLOG;
        } else {
            link = -1;
        }

        switch (link) {
            case LINK_POST:
            case LINK_INBOX:
            case LINK_COMMENT: {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                // Activity.
                Intent intent = new Intent(Garbeto.context, PostActivity_.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", url);
                if (link == LINK_COMMENT) {
                    intent.putExtra("commentId", m.group(3));
                }
                Garbeto.context.startActivity(intent);

                break;
            }
            case LINK_PROFILE: {
                Intent intent = new Intent(Garbeto.context, ProfileActivity_.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Removes every slash from group 1, so "abc/" becomes "abc" before encoding.
                intent.putExtra("login", Utils.encodeString(m.group(1).replace("/", "")));
                Garbeto.context.startActivity(intent);
                break;
            }
            case LINK_BLOG: {
                Intent intent = new Intent(Garbeto.context, PostsActivity_.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String blogPostsUrl = String.format(Commons.API_BLOG_POSTS_URL, m.group(1)) + "?threshold_rating=" + Settings.getString("threshold", "nightmare");
                intent.putExtra("url", blogPostsUrl);
                intent.putExtra("title", m.group(1));
                Garbeto.context.startActivity(intent);
                break;
            }
            default:
                // Any exception here, such as no app able to open the URL, is dropped and the tap
                // does nothing.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Garbeto.context.startActivity(browserIntent);
                } catch (Exception ex) {
                }
        }

        // Returning true keeps the WebView from loading any URL itself, matched or not.
        return true;
    }
}
