/*
 * Carries one post's fields behind getters and setters and is Serializable, attached comments
 * included. Values are kept as received: date, imageWidth and imageHeight are strings, while
 * rating and the two comment counts are ints. Every int and boolean starts at 0 or false and every
 * object field at null, and the one-argument constructor sets only id.
 */
package ru.garbeto.model;

import java.io.Serializable;
import java.util.List;

/**
 * A post of a blog or an inbox dialog. Passed between screens in bundles and intent extras.
 */
public class Post implements Serializable {

    /**
     * Post does not override equals or hashCode, so two Post objects with the same id stay
     * distinct in lists and sets; match posts by comparing getId().
     */
    private String id;
    private String html;
    private String title;
    private String date;
    private String author;
    private String signature;
    private String url;
    private String blogPrefix;
    private String imageUrl;
    /**
     * videoUrl and html5videoUrl are separate fields, each null until set, so a post may carry
     * either, both or neither.
     */
    private String videoUrl;
    /**
     * Width and height are text; sizing an image from them needs parsing, and Integer.parseInt
     * throws NumberFormatException on null or non-numeric values.
     */
    private String imageWidth;
    private String imageHeight;
    private String html5videoUrl;
    private int rating;
    /**
     * Counted apart from comments; setting one counter never changes the other.
     */
    private int newComments;
    private int comments;
    private boolean inMyStuff;
    private boolean inFavorite;
    private boolean golden;
    private boolean hasSpoiler;
    /**
     * plusVoted and minusVoted are independent: neither setter clears the other, so both can be
     * true at once.
     */
    private boolean plusVoted;
    private boolean minusVoted;
    /**
     * Comments already attached to the post; null until attached, in which case the comments
     * screen loads them from the site.
     */
    private List<Comment> commentList;

    public Post() {
    }

    public Post(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBlogPrefix() {
        return blogPrefix;
    }

    public void setBlogPrefix(String blogPrefix) {
        this.blogPrefix = blogPrefix;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(String imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(String imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getHtml5videoUrl() {
        return html5videoUrl;
    }

    public void setHtml5videoUrl(String html5videoUrl) {
        this.html5videoUrl = html5videoUrl;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getNewComments() {
        return newComments;
    }

    public void setNewComments(int newComments) {
        this.newComments = newComments;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public boolean isInMyStuff() {
        return inMyStuff;
    }

    public void setInMyStuff(boolean inMyStuff) {
        this.inMyStuff = inMyStuff;
    }

    public boolean isInFavorite() {
        return inFavorite;
    }

    public void setInFavorite(boolean inFavorite) {
        this.inFavorite = inFavorite;
    }

    public boolean isGolden() {
        return golden;
    }

    public void setGolden(boolean golden) {
        this.golden = golden;
    }

    public boolean isHasSpoiler() {
        return hasSpoiler;
    }

    public void setHasSpoiler(boolean hasSpoiler) {
        this.hasSpoiler = hasSpoiler;
    }

    public boolean isPlusVoted() {
        return plusVoted;
    }

    public void setPlusVoted(boolean plusVoted) {
        this.plusVoted = plusVoted;
    }

    public boolean isMinusVoted() {
        return minusVoted;
    }

    public void setMinusVoted(boolean minusVoted) {
        this.minusVoted = minusVoted;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this post;
     * serializing the post also writes every comment in it.
     */
    public List<Comment> getCommentList() {
        return commentList;
    }
}
