/*
 * Checks that JsonHelper turns the site's JSON into the app's models: posts, comment threads,
 * inboxes read as posts, and notifications. Each test writes JSON with single quotes, lets json()
 * turn them into double quotes, passes it to one parser and asserts fields of the result,
 * including the HTML rewritten for display.
 */
package ru.garbeto.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.garbeto.model.Comment;
import ru.garbeto.model.Notification;
import ru.garbeto.model.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonHelperTest {

    /** JSON written with ' for ". */
    private static String json(String text) {
        // A bare apostrophe becomes a string delimiter, while a backslash followed by an
        // apostrophe becomes an escaped double quote, which JSON reads as a quote inside the
        // string, as in the attribute values of the bodies below.
        return text.replace('\'', '"');
    }

    @Test
    public void postTakesItsAuthorBlogFirstImageAndVotes() throws Exception {
        Post post = JsonHelper.jsonToPost(new JSONObject(json("{'id': 100001, 'created': 1500000000, 'user_vote': -1,"
                + " 'user': {'login': 'anna', 'gender': 'female', 'rank': 'капитан'},"
                + " 'body': '<p><span class=\\'irony\\'>море</span></p><img src=\\'http://x/a.png\\' width=\\'160\\'><img src=\\'http://x/b.png\\'>',"
                + " '_links': [{'href': 'https://cats.garbeto.ru/comments/100001/'}]}")));
        assertEquals("100001", post.getId());
        // The expected text is formatted the same way in the default time zone, so the test holds
        // in any zone; 1500000000 seconds is 1500000000000 ms.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(1500000000000L)), post.getDate());
        assertTrue(post.isMinusVoted());
        assertFalse(post.isPlusVoted());
        // Gender female picks the feminine verb, followed by the rank, the bold login and a
        // trailing space.
        assertEquals("Написала капитан <b>anna</b> ", post.getSignature());
        // The prefix is the first label of the host in the first _links href; a link on the bare
        // site host gives null, as the YouTube post shows.
        assertEquals("cats", post.getBlogPrefix());
        // the first image is the row's picture; every image links to itself and fits the width
        assertEquals("http://x/a.png", post.getImageUrl());
        assertEquals("160", post.getImageWidth());
        // The second image shows that every image, not only the first, is wrapped in a link to
        // itself with the max-width style, and that attributes come out double-quoted.
        assertTrue(post.getHtml().contains("<a href=\"http://x/b.png\"><img src=\"http://x/b.png\" style=\"max-width:100%\"></a>"));
        assertTrue(post.getHtml().contains("<font color=\"red\"><i>море</i></font>"));
        assertFalse(post.isHasSpoiler());

        Post youTube = JsonHelper.jsonToPost(new JSONObject(json("{'id': 3, 'body': '<a href=\\'https://www.youtube.com/watch?v=X1\\'"
                + " data-preview=\\'http://x/p.png\\'>Смотреть</a>', '_links': [{'href': 'https://garbeto.ru/comments/3/'}]}")));
        // With no img in the body, the anchor's data-preview becomes the row picture and its href
        // the video URL, and the body gains an img of the preview.
        assertEquals("http://x/p.png", youTube.getImageUrl());
        assertEquals("https://www.youtube.com/watch?v=X1", youTube.getVideoUrl());
        assertTrue(youTube.getHtml().contains("<img src=\"http://x/p.png\""));
        assertNull(youTube.getBlogPrefix());

        Post video = JsonHelper.jsonToPost(new JSONObject(json("{'id': 4, 'body': '<a href=\\'https://x.org/v.gifv\\'>v</a><spoiler>конец</spoiler>'}")));
        // A .gifv link plays as .mp4 under the same path, and a spoiler tag in the body sets the
        // spoiler flag.
        assertEquals("https://x.org/v.mp4", video.getHtml5videoUrl());
        assertTrue(video.isHasSpoiler());

        // A post with is_hidden true is dropped: two in, one out.
        List<Post> posts = JsonHelper.jsonToPosts(json("{'posts': [{'id': 1, 'body': 'a'}, {'id': 2, 'body': 'b', 'is_hidden': true}]}"));
        assertEquals(1, posts.size());
    }

    @Test
    public void commentsKeepTreeLevelsNewMarksAndDateOrder() throws Exception {
        // The comments arrive in date_order 2, 0, 1 and come back sorted by it, so the ids read 1,
        // 2, 3; the anna login passed here is what the red signature below relies on.
        List<Comment> comments = JsonHelper.jsonToComments(json("{'comments': ["
                + "{'id': 3, 'date_order': 2, 'tree_level': 1, 'parent_id': 1, 'unread': true, 'user_vote': 1, 'created': 1500000600,"
                + " 'body': '<span class=\\'spoiler\\'>тайна</span>', 'user': {'login': 'anna', 'gender': 'female', 'rank': null}, 'post': {'id': 7}},"
                + "{'id': 1, 'date_order': 0, 'created': 1500000000, 'body': 'первый', 'user': {'login': 'gleb', 'gender': 'male'}},"
                + "{'id': 2, 'date_order': 1, 'created': 1500000300, 'body': '<a href=\\'https://youtu.be/x\\' data-preview=\\'http://x/p.png\\'>v</a>'}]}"),
                "anna");
        assertEquals("1", comments.get(0).getId());
        assertEquals("0", comments.get(0).getParentId());
        assertFalse(comments.get(0).isNew());
        assertTrue(comments.get(1).getText().contains("<img url=\"https://youtu.be/x\" src=\"http://x/p.png\">"));

        Comment answer = comments.get(2);
        assertEquals(1, answer.level);
        assertEquals("1", answer.getParentId());
        assertTrue(answer.isNew());
        assertTrue(answer.isPlusVoted());
        // Unlike Post, whose date is a formatted string, a comment's date is a Date built from the
        // seconds times 1000.
        assertEquals(new Date(1500000600000L), answer.getDate());
        assertEquals("7", answer.getPostId());
        // Whitespace between tags is removed first, so only the nesting is checked: the
        // spoiler-class span ends up inside a spoiler tag.
        assertTrue(answer.getText().replaceAll(">\\s+<", "><").contains("<spoiler><span class=\"spoiler\">тайна</span></spoiler>"));
        // the post's author is red, the current user blue, also on their own post
        assertEquals("Написала  <b><font color=\"red\">anna</font></b> ", answer.getSignature());
        // Both logins passed are lower case while the author is Boris, so the blue colour expected
        // below shows the match ignores case; the login is still shown as written.
        Comment mine = JsonHelper.jsonToComment(new JSONObject(json("{'id': 5, 'created': 1, 'body': 'я',"
                + " 'user': {'login': 'Boris', 'gender': 'male', 'rank': 'пират'}}")), "boris", "boris");
        assertEquals("Написал пират <b><font color=\"#3270FF\">Boris</font></b> ", mine.getSignature());
    }

    @Test
    public void inboxesBecomePostsWithTheirLinkAuthorAndPicture() throws Exception {
        Post inbox = JsonHelper.jsonToInboxes(json("{'inboxes': [{'id': 200002, 'comments_count': 2, 'unread_comments_count': 1,"
                + " 'user': {'login': 'anna'}, 'data': {'text': 'Фото: <img src=\\'http://x/sea.png\\' width=\\'10\\'>'}}]}")).get(0);
        assertEquals("200002", inbox.getId());
        // An inbox carries no _links, so its URL is built from its id under my/inbox.
        assertEquals("https://garbeto.ru/my/inbox/200002", inbox.getUrl());
        assertEquals("Написал <b>anna</b> ", inbox.getSignature());
        assertEquals(1, inbox.getNewComments());
        assertEquals("http://x/sea.png", inbox.getImageUrl());
        assertTrue(inbox.getHtml().contains("<a href=\"http://x/sea.png\"><img src=\"http://x/sea.png\" style=\"max-width:100%\"></a>"));
    }

    @Test
    public void notificationsOfAnUnknownOrNoTypeAreSkippedAndTheRestKept() {
        List<Notification> notifications = JsonHelper.jsonToNotifications(json("{'notifications': ["
                + "{'id': 1, 'type': 'new_badge', 'data': {}}, {'id': 2, 'data': {}},"
                + "{'id': 3, 'type': 'post_became_gold', 'data': {'post': {'id': 7, 'body': 'b'}}}]}"));
        // The new_badge entry, of a type not known, and the entry with no type are both dropped,
        // leaving only id 3.
        assertEquals(1, notifications.size());
        assertEquals(3, notifications.get(0).getId());
        assertEquals(Notification.Type.post_became_gold, notifications.get(0).getType());
    }
}
