/*
 * Carries one user's profile: counters, names, contact strings, vote flags, and links to other
 * profiles through parent and friends. Because those links point to whole Profile objects,
 * profiles form a graph, and serializing one writes out its inviter and friends with their own
 * links too. Java serialization writes each shared object once, so cycles between profiles are
 * handled. Every int and boolean starts at 0 or false and every object field at null until set.
 */
package ru.garbeto.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user's profile with contacts, inviter (parent) and invited users (friends).
 */
public class Profile implements Serializable {

    /**
     * The id is an int, unlike the string ids of Blog and Post, and reads 0 until setId runs.
     */
    private int id;
    private int rating;
    private int documentsRating;
    private int postCount;
    private int commentCount;
    /**
     * Registration (trial end) time in epoch seconds; null when the site sent none.
     */
    private Long registered;
    private String name;
    private String surname;
    /**
     * login is stored separately from name and surname; the class never builds a display name from
     * them.
     */
    private String login;
    private String imageUrl;
    private String about;
    private String rank;
    private String country;
    private String city;
    private String deliciousUrl;
    /**
     * Each contact is kept as the string received, one nullable field per service; nothing here
     * checks that a Url field holds a well-formed address.
     */
    private String vkUrl;
    private String bloggerUrl;
    private String facebookUrl;
    private String okUrl;
    private String twitterUrl;
    private String linkedInUrl;
    private String lastFmUrl;
    private String liveJournalUrl;
    private String aim;
    private String homepageUrl;
    private String skype;
    private String flickrUrl;
    private String icq;
    private String googlePlusUrl;
    private boolean latvian;
    private boolean plusVoted;
    private boolean minusVoted;
    /**
     * Stored by reference, not copied, so later edits to the parent object show through
     * getParent(), and one instance may also appear in another profile's friends.
     */
    private Profile parent;
    /**
     * Null until the first friend is added, so a profile without friends shows no friends list.
     */
    private List<Profile> friends;

    public Profile() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * rating and documentsRating are separate counters, each set on its own.
     */
    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getDocumentsRating() {
        return documentsRating;
    }

    public void setDocumentsRating(int documentsRating) {
        this.documentsRating = documentsRating;
    }

    /**
     * postCount and commentCount are plain ints kept as set; nothing here derives them from lists.
     */
    public int getPostCount() {
        return postCount;
    }

    public void setPostCount(int postCount) {
        this.postCount = postCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    /**
     * Boxed: unboxing the result into a long while no time was set throws NullPointerException.
     */
    public Long getRegistered() {
        return registered;
    }

    public void setRegistered(Long registered) {
        this.registered = registered;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDeliciousUrl() {
        return deliciousUrl;
    }

    public void setDeliciousUrl(String deliciousUrl) {
        this.deliciousUrl = deliciousUrl;
    }

    public String getVkUrl() {
        return vkUrl;
    }

    public void setVkUrl(String vkUrl) {
        this.vkUrl = vkUrl;
    }

    public String getBloggerUrl() {
        return bloggerUrl;
    }

    public void setBloggerUrl(String bloggerUrl) {
        this.bloggerUrl = bloggerUrl;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public String getOkUrl() {
        return okUrl;
    }

    public void setOkUrl(String okUrl) {
        this.okUrl = okUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public String getLinkedInUrl() {
        return linkedInUrl;
    }

    public void setLinkedInUrl(String linkedInUrl) {
        this.linkedInUrl = linkedInUrl;
    }

    public String getLastFmUrl() {
        return lastFmUrl;
    }

    public void setLastFmUrl(String lastFmUrl) {
        this.lastFmUrl = lastFmUrl;
    }

    public String getLiveJournalUrl() {
        return liveJournalUrl;
    }

    public void setLiveJournalUrl(String liveJournalUrl) {
        this.liveJournalUrl = liveJournalUrl;
    }

    public String getAim() {
        return aim;
    }

    public void setAim(String aim) {
        this.aim = aim;
    }

    public String getHomepageUrl() {
        return homepageUrl;
    }

    public void setHomepageUrl(String homepageUrl) {
        this.homepageUrl = homepageUrl;
    }

    public String getSkype() {
        return skype;
    }

    public void setSkype(String skype) {
        this.skype = skype;
    }

    public String getFlickrUrl() {
        return flickrUrl;
    }

    public void setFlickrUrl(String flickrUrl) {
        this.flickrUrl = flickrUrl;
    }

    public String getIcq() {
        return icq;
    }

    public void setIcq(String icq) {
        this.icq = icq;
    }

    public String getGooglePlusUrl() {
        return googlePlusUrl;
    }

    public void setGooglePlusUrl(String googlePlusUrl) {
        this.googlePlusUrl = googlePlusUrl;
    }

    public boolean isLatvian() {
        return latvian;
    }

    public void setLatvian(boolean latvian) {
        this.latvian = latvian;
    }

    public boolean isPlusVoted() {
        return plusVoted;
    }

    public void setPlusVoted(boolean plusVoted) {
        this.plusVoted = plusVoted;
    }

    /**
     * Independent of plusVoted; neither setter clears the other.
     */
    public boolean isMinusVoted() {
        return minusVoted;
    }

    public void setMinusVoted(boolean minusVoted) {
        this.minusVoted = minusVoted;
    }

    public Profile getParent() {
        return parent;
    }

    public void setParent(Profile parent) {
        this.parent = parent;
    }

    /**
     * Returns null, not an empty list, until addFriend has run once, so callers must check for
     * null; otherwise it returns the live list, and adding to it directly bypasses addFriend.
     */
    public List<Profile> getFriends() {
        return friends;
    }

    /**
     * Creates the list on the first call, then appends; nothing is filtered, so adding the same
     * profile twice lists it twice, and a null argument is stored as a null element.
     */
    public void addFriend(Profile friend) {
        if (friends == null) {
            friends = new ArrayList<Profile>();
        }
        // ArrayList keeps insertion order, so friends appear in the order they were added.
        friends.add(friend);
    }
}
