/*
 * Carries one notification and is Serializable together with the Post and Comment objects it
 * points to. type names the kind of event; id and unread default to 0 and false, while timestamp,
 * a boxed Long, stays null when unset.
 */
package ru.garbeto.model;

import java.io.Serializable;

/**
 * A notification of the current user. Which of post, comment and parentComment are set depends
 * on the type.
 */
public class Notification implements Serializable {

    /**
     * Constant names are lowercase, so Type.valueOf accepts exactly these spellings:
     * valueOf("mention") works, while valueOf("MENTION") throws IllegalArgumentException.
     */
    public enum Type {
        comment_answer, post_became_gold, mention, ban, unban
    }

    private int id;
    private String updated;
    /**
     * Update time in epoch seconds; null when the site sent none.
     */
    private Long timestamp;
    private boolean unread;
    /**
     * Serializing a notification also serializes this post and both comments, so Post and Comment
     * must stay Serializable or writing it fails with NotSerializableException.
     */
    private Post post;
    private Comment comment;
    private Comment parentComment;
    private Type type;

    public Notification() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public void setParentComment(Comment parentComment) {
        this.parentComment = parentComment;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
