/*
 * Unit tests of JsonHelper's profile and blog parsing and of Utils.getMyBlogs reading stored pages
 * back from Settings, run under Robolectric. Inputs are JSON literals written with single quotes
 * and turned into standard JSON by json(). The tests pin which key fills which getter, what an
 * absent key leaves behind and which inputs throw.
 */
package ru.garbeto.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.garbeto.model.Blog;
import ru.garbeto.model.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The profile and blog parsing of JsonHelper, and the subscribed blogs read back from Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonHelperProfileBlogTest {

    /**
     * Swaps every single quote for a double quote, so no value in these literals may contain an
     * apostrophe.
     */
    private static String json(String text) {
        return text.replace('\'', '"');
    }

    @Test
    public void profileTakesInfoCountsFriendsInviterContactsAndVote() throws Exception {
        // Every field is given a distinct value, so a key read into the wrong getter fails one of
        // the checks below.
        Profile profile = JsonHelper.jsonToProfile(json("{'user_info': {'id': 3, 'name': 'Анна', 'lastname': 'Морская',"
                + " 'login': 'anna', 'avatar_url': 'http://x/a.png', 'karma': 29, 'few_words': '<p>о себе</p>', 'rank': 'капитан',"
                + " 'country': 'Россия', 'city': 'Севастополь', 'is_latvian': true, 'documents_rating': 120, 'on_trial_till': 1400000000,"
                + " 'invited_users': [{'id': 5, 'login': 'dasha'}, {'id': 6, 'login': 'egor'}], 'inviter': {'id': 2, 'login': 'boris'},"
                + " 'contacts': {'delicious_url': 'd', 'vk_url': 'v', 'blogger_url': 'b', 'fb_url': 'f', 'ok_url': 'o', 'twitter_url': 't',"
                + " 'linkedin_url': 'l', 'last_fm_url': 'm', 'lj_url': 'j', 'aim': 'a', 'homepage_url': 'h', 'skype': 's', 'flickr_url': 'r',"
                + " 'icq': 'i', 'google_plus_url': 'g'}}, 'posts_count': 2, 'comments_count': 4, 'karma_vote': -2}"));
        assertEquals(3, profile.getId());
        assertEquals("Анна", profile.getName());
        assertEquals("Морская", profile.getSurname());
        assertEquals("anna", profile.getLogin());
        assertEquals("http://x/a.png", profile.getImageUrl());
        assertEquals(29, profile.getRating());
        assertEquals("<p>о себе</p>", profile.getAbout());
        assertEquals("Россия", profile.getCountry());
        assertEquals("Севастополь", profile.getCity());
        assertTrue(profile.isLatvian());
        assertEquals(120, profile.getDocumentsRating());
        // on_trial_till is kept as raw seconds in a boxed Long, with no scaling.
        assertEquals(Long.valueOf(1400000000L), profile.getRegistered());
        assertEquals(2, profile.getPostCount());
        assertEquals(4, profile.getCommentCount());
        // The friends are the invited_users entries, in order, each with its id and login.
        assertEquals(2, profile.getFriends().size());
        assertEquals("egor", profile.getFriends().get(1).getLogin());
        assertEquals(6, profile.getFriends().get(1).getId());
        assertEquals("boris", profile.getParent().getLogin());
        assertEquals(2, profile.getParent().getId());
        // Each contact key holds a different single letter, so the concatenation in getter order
        // shows which key each getter reads; a mix-up reorders the letters.
        assertEquals("dvbfotlmjahsrig", profile.getDeliciousUrl() + profile.getVkUrl() + profile.getBloggerUrl()
                + profile.getFacebookUrl() + profile.getOkUrl() + profile.getTwitterUrl() + profile.getLinkedInUrl()
                + profile.getLastFmUrl() + profile.getLiveJournalUrl() + profile.getAim() + profile.getHomepageUrl()
                + profile.getSkype() + profile.getFlickrUrl() + profile.getIcq() + profile.getGooglePlusUrl());
        // a minus vote marks only minus
        assertTrue(profile.isMinusVoted());
        assertFalse(profile.isPlusVoted());

        // no friends, no inviter, no contacts given, no vote: nothing of them is set
        Profile plain = JsonHelper.jsonToProfile(json("{'user_info': {'id': 1, 'login': 'gleb', 'contacts': {}},"
                + " 'posts_count': 0, 'comments_count': 0, 'karma_vote': 2}"));
        // Absent lists and objects stay null rather than empty, and an absent on_trial_till gives
        // a null Long.
        assertNull(plain.getFriends());
        assertNull(plain.getParent());
        assertNull(plain.getVkUrl());
        assertNull(plain.getRegistered());
        assertFalse(plain.isLatvian());
        // karma_vote 2 marks plus only, just as -2 above marked minus only.
        assertTrue(plain.isPlusVoted());
        assertFalse(plain.isMinusVoted());
        plain = JsonHelper.jsonToProfile(json("{'user_info': {'id': 1, 'contacts': {}}, 'posts_count': 0, 'comments_count': 0}"));
        // With no karma_vote at all, neither vote is marked.
        assertFalse(plain.isPlusVoted() || plain.isMinusVoted());

        // an answer without user_info gives an empty profile; one without contacts or counts fails
        assertEquals(0, JsonHelper.jsonToProfile("{}").getId());
        // An empty answer still yields a Profile, with id 0 and a null login.
        assertNull(JsonHelper.jsonToProfile("{}").getLogin());
        try {
            // user_info without a contacts object throws JSONException, so contacts must be
            // present, even as the empty object used above.
            JsonHelper.jsonToProfile(json("{'user_info': {'id': 1}, 'posts_count': 0, 'comments_count': 0}"));
            fail("no contacts");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void blogsAreParsedAndTheStoredSubscribedPagesReadBack() throws Exception {
        // The numeric id comes back as the String "4", while readers_count stays an int.
        Blog blog = JsonHelper.jsonToBlog(new JSONObject(json("{'id': 4, 'title': 'Всё о машинах', 'name': 'Машины',"
                + " 'url': 'auto.garbeto.ru', 'readers_count': 470, 'is_subscribed': true, 'logo_url': 'http://x/l.png', 'idna_prefix': 'auto'}")));
        assertEquals("4", blog.getId());
        assertEquals("Всё о машинах", blog.getTitle());
        assertEquals("Машины", blog.getName());
        assertEquals("auto.garbeto.ru", blog.getUrl());
        assertEquals(470, blog.getReadersCount());
        assertTrue(blog.isSubscribed());
        assertEquals("http://x/l.png", blog.getImageUrl());
        assertEquals("auto", blog.getPrefix());
        // A blog without is_subscribed is not subscribed.
        assertFalse(JsonHelper.jsonToBlog(new JSONObject("{\"id\": 5}")).isSubscribed());

        List<Blog> blogs = JsonHelper.jsonToBlogs(json("{'domains': [{'id': 1, 'idna_prefix': 'cats'}, {'id': 2, 'idna_prefix': 'music'}]}"));
        assertEquals(2, blogs.size());
        assertEquals("music", blogs.get(1).getPrefix());
        // An answer without domains, and even text that is not JSON, gives an empty list rather
        // than an exception.
        assertTrue(JsonHelper.jsonToBlogs("{}").isEmpty());
        assertTrue(JsonHelper.jsonToBlogs("<html>").isEmpty());

        // MyBlogsTask stores each page's answer; all of them are read back, and a blog counts once
        // by its id wherever it comes from (the blogs list de-duplicates by it)
        Settings.setListOfString("myBlogs", new LinkedHashSet<>(Arrays.asList(
                json("{'domains': [{'id': 1, 'idna_prefix': 'cats'}, {'id': 2, 'idna_prefix': 'music'}]}"),
                json("{'domains': [{'id': 43, 'idna_prefix': 'blog43'}]}"))));
        List<Blog> mine = Utils.getMyBlogs();
        // Worked case: the two stored pages hold 2 and 1 domains, so 3 blogs come back.
        assertEquals(3, mine.size());
        LinkedHashSet<Blog> set = new LinkedHashSet<>(mine);
        set.addAll(JsonHelper.jsonToBlogs(json("{'domains': [{'id': 2, 'idna_prefix': 'music'}, {'id': 4, 'idna_prefix': 'auto'}]}")));
        // Of the two added blogs, id 2 is already in the set and id 4 is new, so 3 + 1 = 4.
        assertEquals(4, set.size());
    }
}
