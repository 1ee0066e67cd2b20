/*
 * Carries one blog's fields through plain getters and setters and is Serializable, so a blog can
 * be written out and read back whole. The three-argument constructor fills only title, url and
 * prefix, leaving id null. Identity then rests entirely on id, and every int and boolean field
 * starts at 0 or false until set.
 */
package ru.garbeto.model;

import java.io.Serializable;

/**
 * A blog of the site. Two blogs are equal when their ids are.
 */
public class Blog implements Serializable {

    private String id;
    private String title;
    private String name;
    private String url;
    private String imageUrl;
    private String prefix;
    private int readersCount;
    private int postsCount;
    private boolean subscribed;

    public Blog() {
    }

    /**
     * id stays null here, so until setId runs this blog equals every other blog whose id is null
     * and hashes to 0.
     */
    public Blog(String title, String url, String prefix) {
        this.title = title;
        this.url = url;
        this.prefix = prefix;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getReadersCount() {
        return readersCount;
    }

    public void setReadersCount(int readersCount) {
        this.readersCount = readersCount;
    }

    public int getPostsCount() {
        return postsCount;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a plain Blog even
        // with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        Blog blog = (Blog) o;
        // A blog with an id never equals one without; two id-less blogs are equal.
        return id != null ? id.equals(blog.id) : blog.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
