/*
 * Stand-in for the site garbeto.ru, written for this project. The app talks to one site that cannot be
 * reached here, so its tests and local runs point it (system property garbeto.site) at this small HTTP
 * server on com.sun.net.httpserver instead. It serves every call that the app makes, with the fields the
 * app's parsers read. State lives in memory, is seeded at start, and every answer is computed from that
 * state and the request. The images it hands out are small ones it draws and serves itself.
 *
 * Seeded logins (login / password, user id):
 *   boris / boris123 (2)  the main user: subscribed to cats, music and books; my stuff with unread
 *                         comments, favourites, inboxes 200001 (his) and 200002 (anna's),
 *                         notifications comment_answer, mention, post_became_gold
 *   anna  / anna123  (3)
 *   vasya / vasya123 (4)  subscribed to 43 blogs (two pages of 42); notifications ban and unban, about his post 100007
 *   dasha / dasha123 (5)  is_latvian
 *   gleb  / gleb123  (1)  the first inviter
 * Posts: 100001 main, image; 100002 cats, gif; 100003 main, YouTube preview; 100004 main, spoiler;
 * 100005 music, links to a post, a profile and a blog; 100006 main, golden, by boris; 100007 auto (a
 * blog boris does not read), image; 100008 books, by boris. Blogs 1-50: cats, music, books, auto,
 * cinema, blog06..blog50. Comments from 3000001, inboxes from 200001, notifications from 400001.
 *
 * Run alone: java -cp target/test-classes:<android-all jar> ru.garbeto.site.SiteStub [port]
 */
package ru.garbeto.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteStub {
    /** Page size of every list the app pages through. */
    private static final int PAGE = 42;
    private static final long HOUR = 3600, DAY = 24 * HOUR;
    /** The site's own web address, used in the links it hands out (post URLs, links in bodies). */
    private static final String WEB = "https://garbeto.ru/";

    private static final Comparator<Rated> NEWEST = (a, b) -> Long.compare(b.created, a.created);
    private static final Comparator<Entry> ACTIVE = (a, b) -> Long.compare(activity(b), activity(a));

    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;

    /** Users by lower-case login. */
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Blog> blogs = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Inbox> inboxes = new ArrayList<>();
    private final Map<Integer, Comment> comments = new HashMap<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, Image> uploads = new HashMap<>();
    private int nextPostId = 100001, nextInboxId = 200001, nextCommentId = 3000001, nextNoteId = 400001;

    static class User {
        int id, karma;
        String login, password, gender, rank, name, lastname, city, country = "Россия", about;
        long since;
        boolean latvian;
        User inviter;
        final Map<String, String> contacts = new LinkedHashMap<>();
        final Map<User, Integer> karmaVotes = new LinkedHashMap<>();
        final Set<Blog> subscribed = new LinkedHashSet<>();
        final Set<Post> favourites = new LinkedHashSet<>(), interests = new LinkedHashSet<>();
        final Set<Comment> read = new HashSet<>();
    }

    static class Blog {
        int id, readers;
        String prefix, name, title;
    }

    /** Anything written by a user that may be voted on: a post, an inbox or a comment. */
    static class Rated {
        int id, base;
        User author;
        String body;
        long created;
        final Map<User, Integer> votes = new LinkedHashMap<>();

        int rating() {
            int rating = base;
            for (int vote : votes.values()) rating += vote;
            return rating;
        }
    }

    /** A post or an inbox: something with a comment thread. */
    static class Entry extends Rated {
        final List<Comment> comments = new ArrayList<>();
    }

    static class Post extends Entry {
        Blog blog;
        String title;
        boolean golden;
    }

    static class Inbox extends Entry {
        final List<User> recipients = new ArrayList<>();
    }

    static class Comment extends Rated {
        Entry entry;
        Comment parent;
        int level;
    }

    static class Note {
        int id;
        User to;
        String type;
        long updated;
        boolean unread = true, seen;
        Post post;
        Comment comment, parent;
    }

    static class Image {
        final String type;
        final byte[] bytes;

        Image(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** An error answer: {"errors":[{"description":{field: message}}]} with the given status. */
    static class Fail extends RuntimeException {
        final int status;
        final String field;

        Fail(int status, String field, String message) {
            super(message);
            this.status = status;
            this.field = field;
        }
    }

    private SiteStub(int port) throws IOException {
        // Serves plain HTTP on the loopback address only, whereas the app's own addresses for the
        // site, as the tests expect them, use HTTPS on the site's domain.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        seed();
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "site-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Binds 127.0.0.1:port (0 picks a free port), seeds the state and starts serving. */
    public static SiteStub start(int port) {
        try {
            return new SiteStub(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The base URL with a trailing slash; the app's "https://garbeto.ru/" maps onto it. */
    public String url() {
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        SiteStub site = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Site stand-in at " + site.url());
        for (User user : site.users.values()) {
            System.out.println("  login " + user.login + " / " + user.password);
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    // ---------------------------------------------------------------- requests

    /** One request as the routes see it: path without the leading slash, query, body, the user. */
    private class Req {
        final String method, path, sid;
        final Map<String, String> query, form;
        final byte[] raw;
        final JSONObject json;
        final String contentType;
        final User me;

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath().replaceFirst("^/", "");
            query = params(exchange.getRequestURI().getRawQuery());
            raw = readAll(exchange.getRequestBody());
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // JSON posts arrive with both a form and a JSON content type, so the body decides.
            String body = new String(raw, StandardCharsets.UTF_8).trim();
            json = body.startsWith("{") ? parse(body) : null;
            form = json == null ? params(body) : Collections.<String, String>emptyMap();
            sid = sid(exchange);
            me = sessions.get(sid);
        }

        String q(String name) {
            return query.get(name);
        }

        String f(String name) {
            return form.get(name);
        }

        /** Index of the first item of the requested page (?page=N, 1-based). */
        int from() {
            return (toInt(q("page"), 1) - 1) * PAGE;
        }

        JSONObject json() {
            if (json == null) throw new Fail(400, "body", "Ожидался JSON");
            return json;
        }

        User need() {
            if (me == null) throw new Fail(401, "auth", "Войдите на сайт");
            return me;
        }
    }

    private static String sid(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("sid")) return pair[1];
            }
        }
        return exchange.getRequestHeaders().getFirst("X-Futuware-SID");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object result;
            synchronized (this) {
                result = route(new Req(exchange));
            }
            if (result instanceof Image) {
                type = ((Image) result).type;
                out = ((Image) result).bytes;
            } else {
                if (result instanceof String) type = "text/html; charset=utf-8";
                out = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail fail) {
            status = fail.status;
            out = error(fail.field, fail.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = error("server", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
        exchange.close();
    }

    private static byte[] error(String field, String message) {
        JSONObject errors = obj("errors", new JSONArray().put(obj("description", obj(field, message))));
        return errors.toString().getBytes(StandardCharsets.UTF_8);
    }

    private Object route(Req r) {
        String p = r.path;
        boolean delete = r.method.equals("DELETE");
        Matcher m;
        if (p.equals("api/auth/login/")) return login(r);
        if (p.equals("token")) return tokenPage(r);
        if ((m = match("img/([^/]+)", p)) != null) return image(m.group(1));
        if (p.equals("api/images/")) return upload(r);

        // lists of posts
        if ((m = match("api/feeds/[^/]+/?", p)) != null) return posts(filter(feed(r.me), r.q("threshold_rating")), r);
        if (p.equals("api/my/interests/")) return posts(myStuff(r), r);
        if ((m = match("api/domains/([^/]+)/posts/", p)) != null) {
            return posts(filter(blogPosts(blog(m.group(1))), r.q("threshold_rating")), r);
        }
        if ((m = match("api/users/([^/]+)/posts/", p)) != null) return posts(postsBy(user(m.group(1))), r);
        if ((m = match("api/users/([^/]+)/favourites/posts/", p)) != null) {
            List<Post> list = new ArrayList<>(user(m.group(1)).favourites);
            Collections.reverse(list);
            return posts(list, r);
        }

        // blogs
        if (p.equals("api/domains/")) return domains(blogs, r);
        if (p.equals("api/my/domains/subscribed/")) return domains(new ArrayList<>(r.need().subscribed), r);
        if ((m = match("api/domains/([^/]+)/", p)) != null) return domainJson(blog(m.group(1)), r.me);
        if ((m = match("api/domains/([^/]+)/subscribe/", p)) != null) {
            Blog blog = blog(m.group(1));
            toggle(r.need().subscribed, blog, delete);
            return domainJson(blog, r.me);
        }

        // posts, comments, inboxes
        if (p.equals("api/posts/")) return newPost(r);
        if ((m = match("api/posts/(\\d+)/", p)) != null) return postJson(post(m.group(1)), r.me);
        if ((m = match("api/posts/(\\d+)/vote/", p)) != null) {
            Post post = post(m.group(1));
            vote(post, r);
            return obj("post", obj("rating", post.rating(), "user_vote", userVote(post, r.me)));
        }
        if ((m = match("api/posts/(\\d+)/favourite/", p)) != null) {
            return obj("in_favourites", toggle(r.need().favourites, post(m.group(1)), delete));
        }
        if ((m = match("api/my/interests/post/(\\d+)/", p)) != null) {
            return obj("in_interests", toggle(r.need().interests, post(m.group(1)), delete));
        }
        if ((m = match("api/(posts|inbox)/(\\d+)/comments/", p)) != null) {
            Entry entry = entry(m.group(1), m.group(2), r.me);
            return r.method.equals("POST") ? newComment(entry, r) : comments(tree(entry), r.me);
        }
        if ((m = match("api/(posts|inbox)/(\\d+)/view/", p)) != null) {
            Entry entry = entry(m.group(1), m.group(2), r.me);
            r.need().read.addAll(entry.comments);
            return obj("status", "OK", "unread_comments_count", unread(entry, r.me));
        }
        if ((m = match("api/comments/(\\d+)/vote/", p)) != null) {
            Comment comment = comment(m.group(1));
            vote(comment, r);
            return obj("comment", obj("rating", comment.rating(), "user_vote", userVote(comment, r.me)));
        }
        if (p.equals("api/inbox/")) return newInbox(r);
        if ((m = match("api/inbox/(\\d+)/", p)) != null) {
            Inbox inbox = inbox(m.group(1), r.need());
            if (r.method.equals("PATCH")) editInbox(inbox, r);
            return inboxJson(inbox, r.me);
        }
        if (p.equals("api/inboxes/") || p.equals("api/inboxes/unread/")) return inboxes(r, p.endsWith("unread/"));

        // users and notifications
        if ((m = match("api/users/([^/]+)/info/", p)) != null) return profile(user(m.group(1)), r.me);
        if ((m = match("api/users/([^/]+)/comments/?", p)) != null) return userComments(user(m.group(1)), r);
        if (p.equals("api/my/notifications/")) return notifications(r);
        if (p.equals("api/my/notifications/mark_seen/")) return markNotes(r, true);
        if (p.equals("api/my/notifications/mark_read/")) return markNotes(r, false);
        if ((m = match("api/my/notifications/(\\d+)/mark_read/", p)) != null) {
            Note note = note(m.group(1), r.need());
            note.unread = false;
            return noteJson(note, r.me);
        }

        // the site's ajax calls
        if (p.equals("ajax/inbox/unread_count/")) return unreadCount(myInboxes(r.need()), r.me);
        if (p.equals("ajax/interest/unread_count/")) return unreadCount(r.need().interests, r.me);
        if (p.equals("ajax/inbox/delete/")) return deleteInbox(r);
        if (p.equals("ajax/vote/list/")) {
            Rated target = r.f("comment") != null ? comment(r.f("comment")) : post(r.f("post"));
            return put(voters(target.votes, r), "rating", target.rating());
        }
        if (p.equals("ajax/user/karma/list/")) {
            User user = userById(r.f("user"));
            return put(voters(user.karmaVotes, r), "rating", null, "karma", karma(user));
        }
        if (p.equals("ajax/user/karma/vote/")) return karmaVote(r);
        if (p.equals("ajax/search/docs/")) return search(r);
        throw new Fail(404, "url", "Нет такой страницы: " + p);
    }

    private static Matcher match(String regex, String path) {
        Matcher matcher = Pattern.compile(regex).matcher(path);
        return matcher.matches() ? matcher : null;
    }

    // ---------------------------------------------------------------- session

    private JSONObject login(Req r) {
        JSONObject json = r.json();
        User user = users.get(json.optString("username").trim().toLowerCase());
        if (user == null) throw new Fail(400, "username", "Нет такого пользователя");
        if (!user.password.equals(json.optString("password"))) throw new Fail(400, "password", "Неверный пароль");
        String sid = random();
        sessions.put(sid, user);
        tokens.put(sid, random());
        return obj("sid", sid, "uid", String.valueOf(user.id));
    }

    /** The page that carries the session's csrf token, in the form Utils.getTokenFromHtml reads. */
    private String tokenPage(Req r) {
        String globals = r.me == null ? "" : "csrf_token : '" + tokens.get(r.sid) + "', login : '" + r.me.login + "'";
        return "<html><head><script>var globals = {" + globals + "};</script></head><body></body></html>";
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---------------------------------------------------------------- posts

    private JSONObject posts(List<Post> list, Req r) {
        JSONArray array = new JSONArray();
        for (Post post : page(list, r.from(), PAGE)) array.put(postJson(post, r.me));
        return obj("posts", array);
    }

    /** The main page: posts of the main site and of the blogs the user reads, newest first. */
    private List<Post> feed(User me) {
        List<Post> list = new ArrayList<>();
        for (Post post : posts) {
            if (post.blog == null || me != null && me.subscribed.contains(post.blog)) list.add(post);
        }
        list.sort(NEWEST);
        return list;
    }

    /** A numeric threshold keeps posts rated at least that much; a named one keeps all. */
    private static List<Post> filter(List<Post> list, String threshold) {
        if (threshold == null || !threshold.matches("-?\\d+")) return list;
        List<Post> result = new ArrayList<>();
        for (Post post : list) if (post.rating() >= Integer.parseInt(threshold)) result.add(post);
        return result;
    }

    private List<Post> blogPosts(Blog blog) {
        List<Post> list = new ArrayList<>();
        for (Post post : posts) if (post.blog == blog) list.add(post);
        list.sort(NEWEST);
        return list;
    }

    private List<Post> postsBy(User user) {
        List<Post> list = new ArrayList<>();
        for (Post post : posts) if (post.author == user) list.add(post);
        list.sort(NEWEST);
        return list;
    }

    /** "My stuff": ?unread_only=true|false&order_by=created|...&date__gte=epoch seconds. */
    private List<Post> myStuff(Req r) {
        User me = r.need();
        boolean unreadOnly = "true".equals(r.q("unread_only"));
        long since = toLong(r.q("date__gte"), 0);
        List<Post> list = new ArrayList<>();
        for (Post post : me.interests) {
            if (post.created >= since && (!unreadOnly || unread(post, me) > 0)) list.add(post);
        }
        list.sort("created".equals(r.q("order_by")) ? NEWEST : ACTIVE);
        return list;
    }

    private JSONObject newPost(Req r) {
        User me = r.need();
        JSONObject json = r.json();
        String prefix = r.q("domain_prefix");
        Blog blog = prefix == null || prefix.isEmpty() ? null : blog(prefix);
        String body = json.optString("body").trim();
        JSONObject media = json.optJSONObject("media");
        if (media != null && !media.optString("url").isEmpty()) {
            body += "<br><img src=\"" + media.optString("url") + "\">";
        }
        if (body.isEmpty()) throw new Fail(400, "body", "Пустой пост");
        Post post = post(blog, me, "", body, now(), 0);
        me.interests.add(post);
        return postJson(post, me);
    }

    private void vote(Rated target, Req r) {
        int vote = Integer.signum(r.json().optInt("vote"));
        if (vote == 0) throw new Fail(400, "vote", "Голос должен быть 1 или -1");
        target.votes.put(r.need(), vote);
    }

    private static <T> boolean toggle(Set<T> set, T item, boolean remove) {
        if (remove) set.remove(item);
        else set.add(item);
        return set.contains(item);
    }

    private Post post(String id) {
        for (Post post : posts) if (String.valueOf(post.id).equals(id)) return post;
        throw new Fail(404, "post", "Нет такого поста: " + id);
    }

    private JSONObject postJson(Post p, User me) {
        return obj("id", p.id, "title", p.title, "body", p.body, "rating", p.rating(), "golden", p.golden,
                "created", p.created, "comments_count", p.comments.size(), "unread_comments_count", unread(p, me),
                "in_interests", me != null && me.interests.contains(p),
                "in_favourites", me != null && me.favourites.contains(p),
                "user_vote", userVote(p, me), "user", userJson(p.author),
                "_links", new JSONArray().put(obj("href", host(p.blog) + "/comments/" + p.id + "/")));
    }

    /** The web address of the main site or of a blog, without a trailing slash. */
    private static String host(Blog blog) {
        return blog == null ? "https://garbeto.ru" : "https://" + blog.prefix + ".garbeto.ru";
    }

    private static int userVote(Rated target, User me) {
        Integer vote = me == null ? null : target.votes.get(me);
        return vote == null ? 0 : vote;
    }

    private static JSONObject userJson(User user) {
        return obj("login", user.login, "gender", user.gender, "rank", user.rank);
    }

    // ---------------------------------------------------------------- comments

    /** Post comments by "posts", inbox comments by "inbox". */
    private Entry entry(String kind, String id, User me) {
        if (kind.equals("posts")) return post(id);
        if (me == null) throw new Fail(401, "auth", "Войдите на сайт");
        return inbox(id, me);
    }

    /** The thread in reading order: each comment followed by its answers. */
    private static List<Comment> tree(Entry entry) {
        List<Comment> list = new ArrayList<>();
        addAnswers(entry, null, list);
        return list;
    }

    private static void addAnswers(Entry entry, Comment parent, List<Comment> list) {
        for (Comment comment : entry.comments) {
            if (comment.parent == parent) {
                list.add(comment);
                addAnswers(entry, comment, list);
            }
        }
    }

    /** date_order is the place in the list: the app sorts comments by it. */
    private JSONObject comments(List<Comment> list, User me) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) array.put(commentJson(list.get(i), me, i));
        return obj("comments", array);
    }

    private JSONObject commentJson(Comment c, User me, int order) {
        return obj("id", c.id, "body", c.body, "rating", c.rating(), "tree_level", c.level,
                "unread", unread(c, me), "created", c.created, "date_order", order,
                "parent_id", c.parent == null ? 0 : c.parent.id, "user_vote", userVote(c, me),
                "user", userJson(c.author), "post", obj("id", c.entry.id));
    }

    private static boolean unread(Comment comment, User me) {
        return me != null && comment.author != me && !me.read.contains(comment);
    }

    private static int unread(Entry entry, User me) {
        int count = 0;
        for (Comment comment : entry.comments) if (unread(comment, me)) count++;
        return count;
    }

    private static long activity(Entry entry) {
        long last = entry.created;
        for (Comment comment : entry.comments) last = Math.max(last, comment.created);
        return last;
    }

    private JSONObject newComment(Entry entry, Req r) {
        User me = r.need();
        JSONObject json = r.json();
        String body = json.optString("body").trim();
        if (body.isEmpty()) throw new Fail(400, "body", "Пустой комментарий");
        Comment parent = json.has("parent_comment_id") ? comment(json.optString("parent_comment_id")) : null;
        if (parent != null && parent.entry != entry) throw new Fail(400, "parent_comment_id", "Комментарий из другого поста");
        Comment comment = comment(entry, parent, me, body, now());
        if (parent != null && parent.author != me && entry instanceof Post) {
            note(parent.author, "comment_answer", comment.created, (Post) entry, comment, parent);
        }
        return commentJson(comment, me, tree(entry).indexOf(comment));
    }

    private Comment comment(String id) {
        Comment comment = comments.get(toInt(id, 0));
        if (comment == null) throw new Fail(404, "comment", "Нет такого комментария: " + id);
        return comment;
    }

    /** A user's comments on posts, newest first. */
    private JSONObject userComments(User user, Req r) {
        List<Comment> list = new ArrayList<>();
        for (Post post : posts) {
            for (Comment comment : post.comments) if (comment.author == user) list.add(comment);
        }
        list.sort(NEWEST);
        return comments(page(list, r.from(), PAGE), r.me);
    }

    // ---------------------------------------------------------------- inboxes

    private List<Inbox> myInboxes(User me) {
        List<Inbox> list = new ArrayList<>();
        for (Inbox inbox : inboxes) if (inbox.author == me || inbox.recipients.contains(me)) list.add(inbox);
        return list;
    }

    private Inbox inbox(String id, User me) {
        for (Inbox inbox : myInboxes(me)) if (String.valueOf(inbox.id).equals(id)) return inbox;
        throw new Fail(404, "inbox", "Нет такого инбокса: " + id);
    }

    /** ?sort=last_activity (by the latest comment) or created; the unread list keeps unread ones. */
    private JSONObject inboxes(Req r, boolean unreadOnly) {
        User me = r.need();
        List<Inbox> list = new ArrayList<>();
        for (Inbox inbox : myInboxes(me)) if (!unreadOnly || unread(inbox, me) > 0) list.add(inbox);
        list.sort("created".equals(r.q("sort")) ? NEWEST : ACTIVE);
        JSONArray array = new JSONArray();
        for (Inbox inbox : page(list, r.from(), PAGE)) array.put(inboxJson(inbox, me));
        return obj("inboxes", array);
    }

    private JSONObject inboxJson(Inbox inbox, User me) {
        JSONArray recipients = new JSONArray();
        for (User user : inbox.recipients) recipients.put(obj("login", user.login));
        return obj("id", inbox.id, "data", obj("text", inbox.body), "created", inbox.created,
                "comments_count", inbox.comments.size(), "unread_comments_count", unread(inbox, me),
                "user", userJson(inbox.author), "recipients", recipients);
    }

    private JSONObject newInbox(Req r) {
        User me = r.need();
        JSONObject json = r.json();
        String text = json.optString("text").trim();
        if (text.isEmpty()) throw new Fail(400, "text", "Пустой инбокс");
        List<User> recipients = recipients(json.optJSONArray("recipients"), me);
        return inboxJson(inbox(me, text, now(), recipients.toArray(new User[0])), me);
    }

    /** Only the author may change the text and the participants. */
    private void editInbox(Inbox inbox, Req r) {
        if (inbox.author != r.me) throw new Fail(403, "inbox", "Менять инбокс может только автор");
        JSONObject json = r.json();
        List<User> recipients = json.has("recipients") ? recipients(json.optJSONArray("recipients"), r.me) : null;
        if (json.has("text")) inbox.body = json.optString("text");
        if (recipients != null) {
            inbox.recipients.clear();
            inbox.recipients.addAll(recipients);
        }
    }

    private List<User> recipients(JSONArray array, User me) {
        List<User> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject recipient = array.optJSONObject(i);
            String login = recipient == null ? "" : recipient.optString("login").trim();
            if (login.isEmpty()) continue;
            User user = users.get(login.toLowerCase());
            if (user == null) throw new Fail(400, "recipients", "Нет такого пользователя: " + login);
            if (user != me && !list.contains(user)) list.add(user);
        }
        if (list.isEmpty()) throw new Fail(400, "recipients", "Укажите получателей");
        return list;
    }

    /** The author deletes the inbox; a participant leaves it. */
    private JSONObject deleteInbox(Req r) {
        User me = r.need();
        Inbox inbox = inbox(r.f("post"), me);
        if (inbox.author == me) inboxes.remove(inbox);
        else inbox.recipients.remove(me);
        return obj("status", "OK");
    }

    /** [items with unread comments, all items]. */
    private JSONObject unreadCount(Iterable<? extends Entry> entries, User me) {
        int unread = 0, total = 0;
        for (Entry entry : entries) {
            total++;
            if (unread(entry, me) > 0) unread++;
        }
        return obj("unread_count", new JSONArray().put(unread).put(total));
    }

    // ---------------------------------------------------------------- blogs

    private JSONObject domains(List<Blog> list, Req r) {
        JSONArray array = new JSONArray();
        for (Blog blog : page(list, r.from(), PAGE)) array.put(domainJson(blog, r.me));
        return obj("domains", array);
    }

    private JSONObject domainJson(Blog blog, User me) {
        int readers = blog.readers;
        for (User user : users.values()) if (user.subscribed.contains(blog)) readers++;
        return obj("id", blog.id, "title", blog.title, "name", blog.name, "url", blog.prefix + ".garbeto.ru",
                "readers_count", readers, "is_subscribed", me != null && me.subscribed.contains(blog),
                "logo_url", base + "img/logo-" + blog.prefix + ".png", "idna_prefix", blog.prefix);
    }

    /** By prefix or by id. */
    private Blog blog(String key) {
        for (Blog blog : blogs) {
            if (blog.prefix.equalsIgnoreCase(key) || String.valueOf(blog.id).equals(key)) return blog;
        }
        throw new Fail(404, "domain", "Нет такого блога: " + key);
    }

    // ---------------------------------------------------------------- users

    private User user(String login) {
        User user = users.get(decode(login).trim().toLowerCase());
        if (user == null) throw new Fail(404, "login", "Нет такого пользователя: " + decode(login));
        return user;
    }

    private User userById(String id) {
        for (User user : users.values()) if (String.valueOf(user.id).equals(id)) return user;
        throw new Fail(404, "user", "Нет такого пользователя: " + id);
    }

    private static int karma(User user) {
        int karma = user.karma;
        for (int vote : user.karmaVotes.values()) karma += vote;
        return karma;
    }

    private JSONObject profile(User user, User me) {
        JSONArray invited = new JSONArray();
        int rating = 0, postCount = 0, commentCount = 0;
        for (User other : users.values()) {
            if (other.inviter == user) invited.put(obj("id", other.id, "login", other.login));
        }
        for (Post post : posts) {
            if (post.author == user) {
                postCount++;
                rating += post.rating();
            }
            for (Comment comment : post.comments) {
                if (comment.author == user) {
                    commentCount++;
                    rating += comment.rating();
                }
            }
        }
        JSONObject info = obj("id", user.id, "name", user.name, "lastname", user.lastname, "login", user.login,
                "avatar_url", base + "img/avatar-" + user.login + ".png", "karma", karma(user),
                "few_words", user.about, "rank", user.rank, "country", user.country, "city", user.city,
                "is_latvian", user.latvian, "documents_rating", rating, "on_trial_till", user.since,
                "invited_users", invited, "contacts", new JSONObject(user.contacts));
        if (user.inviter != null) put(info, "inviter", obj("id", user.inviter.id, "login", user.inviter.login));
        Integer vote = me == null ? null : user.karmaVotes.get(me);
        return obj("user_info", info, "posts_count", postCount, "comments_count", commentCount,
                "karma_vote", vote == null ? 0 : vote);
    }

    private JSONObject karmaVote(Req r) {
        User user = userById(r.f("user"));
        int value = toInt(r.f("karma_value"), 0);
        if (value == 0) throw new Fail(400, "karma_value", "Голос должен быть 2 или -2");
        user.karmaVotes.put(r.need(), value);
        return obj("status", "OK", "karma", karma(user));
    }

    /** Who voted how: form offset and limit apply to each side. */
    private static JSONObject voters(Map<User, Integer> votes, Req r) {
        int offset = toInt(r.f("offset"), 0), limit = toInt(r.f("limit"), PAGE);
        JSONArray pros = new JSONArray(), cons = new JSONArray();
        int prosCount = 0, consCount = 0;
        for (Map.Entry<User, Integer> vote : votes.entrySet()) {
            boolean pro = vote.getValue() > 0;
            int index = pro ? prosCount++ : consCount++;
            if (index >= offset && index < offset + limit) {
                (pro ? pros : cons).put(obj("user", obj("login", vote.getKey().login), "vote", vote.getValue()));
            }
        }
        return obj("status", "OK", "pros", pros, "cons", cons, "pros_count", prosCount, "cons_count", consCount);
    }

    // ---------------------------------------------------------------- notifications

    private JSONObject notifications(Req r) {
        User me = r.need();
        List<Note> list = new ArrayList<>();
        for (Note note : notes) if (note.to == me) list.add(note);
        list.sort((a, b) -> Long.compare(b.updated, a.updated));
        JSONArray array = new JSONArray();
        for (Note note : page(list, r.from(), PAGE)) array.put(noteJson(note, me));
        return obj("notifications", array);
    }

    private JSONObject noteJson(Note note, User me) {
        JSONObject data = new JSONObject();
        if (note.comment != null) put(data, "comment", commentJson(note.comment, me, 0));
        if (note.parent != null) put(data, "parent_comment", commentJson(note.parent, me, 0));
        if (note.post != null) put(data, "post", postJson(note.post, me));
        return obj("id", note.id, "updated", note.updated, "type", note.type, "is_unread", note.unread, "data", data);
    }

    /** Marks all the user's notifications seen, or read, and tells how many changed. */
    private JSONObject markNotes(Req r, boolean seen) {
        User me = r.need();
        int changed = 0;
        for (Note note : notes) {
            if (note.to != me || (seen ? note.seen : !note.unread)) continue;
            if (seen) note.seen = true;
            else note.unread = false;
            changed++;
        }
        return obj("status", "OK", seen ? "seen" : "read", changed);
    }

    private Note note(String id, User me) {
        for (Note note : notes) if (note.to == me && String.valueOf(note.id).equals(id)) return note;
        throw new Fail(404, "notification", "Нет такого уведомления: " + id);
    }

    // ---------------------------------------------------------------- search

    /** Form query, type (posts or comments), sort (default = most matches, rating, date), offset. */
    private JSONObject search(Req r) {
        String query = r.f("query") == null ? "" : r.f("query").trim().toLowerCase();
        boolean inComments = "comments".equals(r.f("type"));
        final Map<Rated, Integer> hits = new HashMap<>();
        List<Rated> found = new ArrayList<>();
        for (Post post : posts) {
            if (inComments) {
                for (Comment comment : post.comments) count(comment, comment.body, query, hits, found);
            } else {
                count(post, post.title + " " + post.body, query, hits, found);
            }
        }
        String sort = r.f("sort");
        if ("rating".equals(sort)) {
            found.sort((a, b) -> b.rating() - a.rating());
        } else if ("date".equals(sort)) {
            found.sort(NEWEST);
        } else {
            found.sort((a, b) -> hits.get(a).equals(hits.get(b)) ? Long.compare(b.created, a.created) : hits.get(b) - hits.get(a));
        }
        JSONArray docs = new JSONArray();
        for (Rated doc : page(found, toInt(r.f("offset"), 0), PAGE)) {
            docs.put(inComments ? commentDoc((Comment) doc) : postDoc((Post) doc, r.me));
        }
        return obj("docs", docs);
    }

    /** Counts the query in the text without its tags. */
    private static void count(Rated doc, String html, String query, Map<Rated, Integer> hits, List<Rated> found) {
        if (query.isEmpty()) return;
        String text = html.replaceAll("<[^>]*>", " ").toLowerCase();
        int count = 0;
        for (int i = text.indexOf(query); i >= 0; i = text.indexOf(query, i + query.length())) count++;
        if (count > 0) {
            hits.put(doc, count);
            found.add(doc);
        }
    }

    /** in_favourites and in_interests are null for "no". */
    private JSONObject postDoc(Post p, User me) {
        return obj("id", p.id, "rating", p.rating(), "body", p.body, "golden", p.golden ? 1 : 0,
                "comments_count", p.comments.size(), "unread_comments_count", unread(p, me),
                "in_favourites", me != null && me.favourites.contains(p) ? true : null,
                "in_interests", me != null && me.interests.contains(p) ? true : null,
                "user", userJson(p.author), "created", p.created, "domain", obj("url", host(p.blog)));
    }

    private JSONObject commentDoc(Comment c) {
        return obj("id", c.id, "post_id", c.entry.id, "rating", c.rating(), "tree_level", c.level, "body", c.body,
                "user", userJson(c.author), "created", c.created, "domain", obj("url", host(((Post) c.entry).blog)));
    }

    // ---------------------------------------------------------------- images

    /** An uploaded image, or a small solid one drawn for the name (.png or .gif). */
    private Image image(String name) {
        Image upload = uploads.get(name);
        if (upload != null) return upload;
        int rgb = 0x808080 | (name.hashCode() & 0x7F7F7F);
        if (name.endsWith(".gif")) return new Image("image/gif", gif(32, 32, rgb));
        if (name.endsWith(".png")) return new Image("image/png", png(64, 48, rgb));
        throw new Fail(404, "image", "Нет такой картинки: " + name);
    }

    /** Stores the multipart part "file" and answers the URL it is served at. */
    private JSONObject upload(Req r) {
        int at = r.contentType == null ? -1 : r.contentType.indexOf("boundary=");
        String all = new String(r.raw, StandardCharsets.ISO_8859_1);
        int part = all.indexOf("name=\"file\"");
        if (at < 0 || part < 0) throw new Fail(400, "file", "Нет файла");
        String boundary = "--" + r.contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        int start = all.indexOf("\r\n\r\n", part) + 4;
        int end = all.indexOf("\r\n" + boundary, start);
        Matcher type = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n]+)").matcher(all.substring(part, start));
        String mime = type.find() ? type.group(1).trim() : "image/jpeg";
        String ext = mime.endsWith("png") ? ".png" : mime.endsWith("gif") ? ".gif" : ".jpg";
        String name = "upload" + (uploads.size() + 1) + ext;
        uploads.put(name, new Image(mime, Arrays.copyOfRange(r.raw, start, end < 0 ? r.raw.length : end)));
        return obj("media_url", base + "img/" + name);
    }

    /** A solid RGB PNG. */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream zip = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    zip.write(0);
                    for (int x = 0; x < width; x++) zip.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream ihdr = new DataOutputStream(header);
            ihdr.writeInt(width);
            ihdr.writeInt(height);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(data, "IHDR", header.toByteArray());
            chunk(data, "IDAT", pixels.toByteArray());
            chunk(data, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /**
     * A solid GIF. With a 128-colour table the LZW codes are 8 bits wide, so every pixel is one code
     * byte; a clear code every 126 pixels keeps the code width from growing.
     */
    static byte[] gif(int width, int height, int rgb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('G'); out.write('I'); out.write('F'); out.write('8'); out.write('9'); out.write('a');
        out.write(width); out.write(width >> 8); out.write(height); out.write(height >> 8);
        out.write(0xF6); out.write(0); out.write(0);
        for (int i = 0; i < 128; i++) {
            out.write(i == 0 ? rgb >> 16 : 0); out.write(i == 0 ? rgb >> 8 : 0); out.write(i == 0 ? rgb : 0);
        }
        out.write(0x2C); out.write(0); out.write(0); out.write(0); out.write(0);
        out.write(width); out.write(width >> 8); out.write(height); out.write(height >> 8); out.write(0);
        out.write(7);
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        for (int i = 0; i < width * height; i++) {
            if (i % 126 == 0) codes.write(128);
            codes.write(0);
        }
        codes.write(129);
        byte[] bytes = codes.toByteArray();
        for (int i = 0; i < bytes.length; i += 255) {
            int length = Math.min(255, bytes.length - i);
            out.write(length);
            out.write(bytes, i, length);
        }
        out.write(0);
        out.write(0x3B);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static <T> List<T> page(List<T> list, int from, int count) {
        int start = Math.min(Math.max(from, 0), list.size());
        return list.subList(start, Math.min(start + count, list.size()));
    }

    /** Builds an object from name, value pairs; a null value becomes JSON null. */
    private static JSONObject obj(Object... pairs) {
        return put(new JSONObject(), pairs);
    }

    private static JSONObject put(JSONObject object, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Query strings and form bodies; the app sends some values unencoded, so decoding is lenient. */
    private static Map<String, String> params(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static long toLong(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- seed

    private User user(int id, String login, String gender, String rank, User inviter, String name, String lastname,
                      String city, long since) {
        User user = new User();
        user.id = id;
        user.login = login;
        user.password = login + "123";
        user.gender = gender;
        user.rank = rank;
        user.inviter = inviter;
        user.name = name;
        user.lastname = lastname;
        user.city = city;
        user.since = since;
        users.put(login, user);
        return user;
    }

    private Post post(Blog blog, User author, String title, String body, long created, int rating) {
        Post post = new Post();
        post.id = nextPostId++;
        post.blog = blog;
        post.author = author;
        post.title = title;
        post.body = body;
        post.created = created;
        post.base = rating;
        posts.add(post);
        return post;
    }

    private Comment comment(Entry entry, Comment parent, User author, String body, long created) {
        Comment comment = new Comment();
        comment.id = nextCommentId++;
        comment.entry = entry;
        comment.parent = parent;
        comment.level = parent == null ? 0 : parent.level + 1;
        comment.author = author;
        comment.body = body;
        comment.created = created;
        entry.comments.add(comment);
        comments.put(comment.id, comment);
        return comment;
    }

    private Inbox inbox(User author, String text, long created, User... recipients) {
        Inbox inbox = new Inbox();
        inbox.id = nextInboxId++;
        inbox.author = author;
        inbox.body = text;
        inbox.created = created;
        inbox.recipients.addAll(Arrays.asList(recipients));
        inboxes.add(inbox);
        return inbox;
    }

    private Note note(User to, String type, long updated, Post post, Comment comment, Comment parent) {
        Note note = new Note();
        note.id = nextNoteId++;
        note.to = to;
        note.type = type;
        note.updated = updated;
        note.post = post;
        note.comment = comment;
        note.parent = parent;
        notes.add(note);
        return note;
    }

    private void seed() {
        long now = now();
        User gleb = user(1, "gleb", "male", "основатель", null, "Глеб", "Основин", "Москва", now - 900 * DAY);
        User boris = user(2, "boris", "male", "пират", gleb, "Борис", "Бортов", "Санкт-Петербург", now - 600 * DAY);
        User anna = user(3, "anna", "female", "капитан", boris, "Анна", "Морская", "Севастополь", now - 400 * DAY);
        User vasya = user(4, "vasya", "male", "юнга", boris, "Василий", "Палубин", "Казань", now - 200 * DAY);
        User dasha = user(5, "dasha", "female", "штурман", anna, "Дарья", "Ветрова", "Рига", now - 100 * DAY);
        dasha.latvian = true;
        dasha.country = "Латвия";
        boris.about = "<p>Люблю море и <b>котиков</b>.</p>";
        boris.contacts.put("vk_url", "https://vk.com/boris");
        boris.contacts.put("skype", "boris.garbeto");
        boris.contacts.put("homepage_url", "https://boris.example.org/");
        anna.contacts.put("twitter_url", "https://twitter.com/anna");
        anna.contacts.put("icq", "123456");
        gleb.karma = 100;
        boris.karma = 40;
        anna.karma = 25;
        vasya.karma = 3;
        boris.karmaVotes.put(anna, 2);
        boris.karmaVotes.put(vasya, 2);
        boris.karmaVotes.put(dasha, -2);
        anna.karmaVotes.put(boris, 2);
        anna.karmaVotes.put(gleb, 2);

        String[][] named = {{"cats", "Котики", "Всё о котиках"}, {"music", "Музыка", "Что мы слушаем"},
                {"books", "Книги", "Что почитать"}, {"auto", "Машины", "Всё о машинах"}, {"cinema", "Кино", "Что посмотреть"}};
        for (int id = 1; id <= 50; id++) {
            Blog blog = new Blog();
            blog.id = id;
            blog.prefix = id <= named.length ? named[id - 1][0] : String.format("blog%02d", id);
            blog.name = id <= named.length ? named[id - 1][1] : "Блог " + id;
            blog.title = id <= named.length ? named[id - 1][2] : "Блог номер " + id;
            blog.readers = 10 * (51 - id);
            blogs.add(blog);
        }
        Blog cats = blogs.get(0), music = blogs.get(1), books = blogs.get(2), auto = blogs.get(3);
        boris.subscribed.addAll(Arrays.asList(cats, music, books));
        anna.subscribed.add(cats);
        vasya.subscribed.addAll(blogs.subList(0, 43));

        String img = base + "img/";
        Post sea = post(null, anna, "Море", "<p>Съездили на море, вот что получилось.</p><img src=\"" + img
                + "sea.png\" width=\"160\" height=\"120\">", now - 3 * HOUR, 25);
        Post cat = post(cats, gleb, "Кот и коробка", "<p>Кот нашёл коробку.</p><img src=\"" + img + "cat.gif\">",
                now - 5 * HOUR, 40);
        Post song = post(null, vasya, "Песня дня", "<p>Песня дня.</p><a href=\"https://www.youtube.com/watch?v=M7lc1UVf-VE\""
                + " data-preview=\"" + img + "youtube-preview.png\">Смотреть</a>", now - 8 * HOUR, 12);
        Post finale = post(null, anna, "Чем кончился сериал", "<p>Досмотрела сериал.</p><spoiler>Все остались живы.</spoiler>",
                now - 10 * HOUR, 7);
        Post links = post(music, dasha, "Ссылки", "<p>Прочтите <a href=\"" + WEB + "comments/" + sea.id + "/\">пост про море</a>,"
                + " загляните к <a href=\"" + WEB + "users/anna/\">anna</a> и в <a href=\"https://cats.garbeto.ru/\">котиков</a>.</p>",
                now - 12 * HOUR, 5);
        Post gold = post(null, boris, "Мой золотой пост", "<p>Спасибо всем, кто плюсовал.</p>", now - 2 * DAY, 512);
        gold.golden = true;
        Post car = post(auto, vasya, "Новая машина", "<p>Купил машину.</p><img src=\"" + img + "car.png\" width=\"640\" height=\"480\">",
                now - DAY, 3);
        Post reading = post(books, boris, "Что почитать", "<p>Посоветуйте книгу на выходные.</p>", now - 3 * DAY, 9);
        sea.votes.put(boris, 1);
        sea.votes.put(vasya, 1);
        sea.votes.put(dasha, -1);
        song.votes.put(boris, -1);
        gold.votes.put(anna, 1);
        gold.votes.put(vasya, 1);

        Comment where = comment(sea, null, boris, "Красиво! Где это?", sea.created + 600);
        Comment answer = comment(sea, where, anna, "Это Крым, прошлым летом.", sea.created + 1200);
        Comment mention = comment(sea, null, vasya, "<a href=\"" + WEB + "users/boris/\">boris</a>, поехали туда вместе!",
                sea.created + 1800);
        comment(sea, answer, dasha, "<span class=\"spoiler\">Я тоже там была.</span>", sea.created + 2400);
        comment(sea, null, gleb, "Вот мой вид из окна: <img src=\"" + img + "view.png\">", sea.created + 3000);
        Comment thanks = comment(links, null, anna, "Спасибо за ссылки!", links.created + 600);
        comment(links, thanks, boris, "Присоединяюсь.", links.created + 1200);
        Comment deserved = comment(gold, null, vasya, "Заслуженно!", gold.created + 600);
        Comment meow = comment(cat, null, anna, "Мяу.", cat.created + 600);
        comment(song, null, anna, "Ещё одна: <a href=\"https://www.youtube.com/watch?v=ScMzIvxBSi4\" data-preview=\"" + img
                + "youtube-second.png\">Смотреть</a>", song.created + 600);
        answer.votes.put(boris, 1);
        mention.base = 2;
        boris.read.addAll(Arrays.asList(answer, mention, deserved, meow));

        boris.interests.addAll(Arrays.asList(sea, links, gold, reading));
        boris.favourites.addAll(Arrays.asList(cat, finale));
        anna.interests.addAll(Arrays.asList(sea, finale));
        anna.favourites.add(links);

        Inbox meeting = inbox(boris, "Собираемся в субботу?", now - 6 * HOUR, anna, vasya);
        boris.read.add(comment(meeting, null, anna, "Я за!", meeting.created + 600));
        comment(meeting, null, vasya, "Я тоже, но позже.", meeting.created + 1200);
        Inbox photos = inbox(anna, "Фото с моря: <img src=\"" + img + "sea.png\">", now - 4 * HOUR, boris, dasha);
        Comment how = comment(photos, null, anna, "Как вам?", photos.created + 600);
        comment(photos, how, dasha, "Классно!", photos.created + 1200);

        note(boris, "comment_answer", answer.created, sea, answer, where);
        note(boris, "mention", mention.created, sea, mention, null);
        note(boris, "post_became_gold", gold.created + DAY, gold, null, null).unread = false;
        note(vasya, "ban", now - 2 * DAY, car, null, null);
        note(vasya, "unban", now - DAY, car, null, null).unread = false;
    }
}
