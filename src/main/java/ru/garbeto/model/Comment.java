/*
 * Carries one comment's fields for lists and screens and is Serializable along with its Date.
 * level is the one public field, written either directly or through setLevel; the rest are private
 * behind getters and setters. Every int and boolean starts at 0 or false, while the object fields,
 * including the boxed dateOrder, start at null.
 */
package ru.garbeto.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A comment of a post or inbox dialog. parentId is "0" for a top-level comment.
 */
public class Comment implements Serializable {

    /**
     * Depth in the comment tree; read directly by the comments list to indent the row.
     */
    public int level;
    private String id;
    private String postId;
    private String parentId;
    private String text;
    private String author;
    private String signature;
    private String imageUrl;
    private String url;
    private int rating;
    /**
     * Adapter position of the comment, set when it is clicked.
     */
    private int position;
    /**
     * Boxed so an unset order can be told apart: getDateOrder returns null until setDateOrder
     * runs, and unboxing that null into an int throws NullPointerException.
     */
    private Integer dateOrder;
    /**
     * The Date object is stored and returned as given, not copied, so changing it afterwards
     * through any reference changes this comment's date too.
     */
    private Date date;
    private boolean isNew;
    private boolean plusVoted;
    private boolean minusVoted;
    private boolean authorComment;

    public Comment() {
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Integer getDateOrder() {
        return dateOrder;
    }

    /**
     * Takes a primitive int, so once an order is set this setter can never bring it back to null.
     */
    public void setDateOrder(int dateOrder) {
        this.dateOrder = dateOrder;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isPlusVoted() {
        return plusVoted;
    }

    /**
     * Independent of minusVoted: setting one flag leaves the other unchanged, so switching a vote
     * has to update both.
     */
    public void setPlusVoted(boolean plusVoted) {
        this.plusVoted = plusVoted;
    }

    public boolean isMinusVoted() {
        return minusVoted;
    }

    public void setMinusVoted(boolean minusVoted) {
        this.minusVoted = minusVoted;
    }

    public boolean isAuthorComment() {
        return authorComment;
    }

    public void setAuthorComment(boolean authorComment) {
        this.authorComment = authorComment;
    }
}
