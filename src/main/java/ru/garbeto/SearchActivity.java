/*
 * Runs a search screen that sends queries to the site's search endpoint and shows the returned
 * posts or comments in a RecyclerView. A query comes from the launching intent or the toolbar
 * SearchView, and doSearch sends it with the chosen sort and type. The JSON answer comes back
 * through onTaskComplete, which parses it with getPosts or getComments and passes the list to
 * setupSearchResults. The fields search, searchType, nextPage and moreTaskPushed are shared by the
 * listeners, the request paths and the result handler, and decide whether a response replaces the
 * list or is appended as the next page. Two inner adapters build the rows from the display
 * settings loaded in onResume and highlight the query in the row text.
 */
package ru.garbeto;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.garbeto.component.DynamicImageView;
import ru.garbeto.component.RobotoTextView;
import ru.garbeto.component.ScrollingLinearLayoutManager;
import ru.garbeto.fragment.post.PostActivity_;
import ru.garbeto.fragment.profile.ProfileActivity_;
import ru.garbeto.model.Comment;
import ru.garbeto.model.Post;
import ru.garbeto.task.base.HttpPostTask;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.RichTextUtils;
import ru.garbeto.util.Settings;
import ru.garbeto.util.URLSpanConverter;
import ru.garbeto.util.Utils;

/**
 * The activity is the TaskListener for every HttpPostTask it starts: first search, pull-to-refresh
 * and next page alike. All of them report back through the same onTaskComplete and onTaskFailed
 * pair, which cannot tell which request produced a response.
 */
@EActivity(R.layout.search_activity)
public class SearchActivity extends ThemedActivity implements TaskListener<String> {

    @ViewById(R.id.sort_spinner)
    AppCompatSpinner sortSpinner;

    @ViewById(R.id.swipe_container)
    SwipeRefreshLayout swipeLayout;

    @ViewById(R.id.tool_bar)
    Toolbar toolbar;

    @ViewById(R.id.list)
    RecyclerView list;

    private SearchView searchView;
    private MenuItem searchItem;
    /**
     * Current query, empty until the intent or the SearchView supplies one. init may set it to
     * null when the intent has no "search" extra, so every check uses TextUtils.isEmpty or an
     * explicit null test.
     */
    private String search;
    /**
     * Maps the labels shown in the sort spinner to the sort values sent to the server. Because it
     * is a HashMap, the spinner lists the labels in hash iteration order, not in the order they
     * are put in.
     */
    private Map<String, String> sortOptions;
    /**
     * Page counter read by setupSearchResults: 1 means the response replaces the list, anything
     * higher means it is appended. doSearch resets it to 1, and it grows by one after every
     * non-empty response.
     */
    private int nextPage = 1;
    /**
     * Holds "posts", "comments" or "users". It picks the request type, the parser in
     * onTaskComplete and the adapter built in setupSearchResults.
     */
    private String searchType = "posts";
    private RecyclerView.Adapter adapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Set when a next-page request is sent and cleared when a non-empty appended page arrives or
     * doSearch starts a new search, so at most one page request is pending. After an empty page or
     * a failed request it stays set, and scrolling sends no further page requests for that search.
     */
    private boolean moreTaskPushed;

    private boolean fastScrollEnabled;
    private String textSize;
    private boolean imagesEnabled;
    /**
     * One formatter shared by every parsed result to build signatures. Month names come from the
     * device's default locale.
     */
    static DateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm");

    public SearchActivity() {
        super();
        search = "";

        // The double-brace initialiser creates an anonymous HashMap subclass filled when the
        // activity is constructed, before any view exists.
        sortOptions = new HashMap<String, String>() {{
            put("По релевантности", "default");
            put("По рейтингу", "rating");
            put("По дате", "date");
        }};
    }

    /**
     * Settings are read again on every resume, so a change made on another screen applies to rows
     * bound afterwards. Rows already on screen keep the old text size and image mode until they
     * are bound again.
     */
    @Override
    public void onResume() {
        super.onResume();
        fastScrollEnabled = Settings.getBoolean(Settings.KEY_FAST_SCROLL);
        imagesEnabled = Settings.getBoolean(Settings.KEY_LOAD_IMAGES, true);
        textSize = Settings.getString(Settings.KEY_TEXT_SIZE, "15");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search, menu);

        searchItem = menu.findItem(R.id.menu_search);

        // With no query yet, the search field opens at once so the user can type. With a query it
        // stays collapsed and the title shows the query instead.
        if (TextUtils.isEmpty(search)) {
            MenuItemCompat.expandActionView(searchItem);
        }

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Utils.hideKeyboard(SearchActivity.this);
                // The submitted text is stored before doSearch runs, so the request, the title and
                // every later page or refresh request use the same query.
                search = query;
                searchItem.collapseActionView();
                doSearch();
                // Returning false leaves the submit unconsumed, so the SearchView also runs its
                // own default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs after the annotated views are bound, so the toolbar, list, spinner and swipe layout are
     * all non-null here.
     */
    @AfterViews
    public void init() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A non-empty extra starts the first search at the end of this method, once the listeners
        // and the spinner are set up.
        search = getIntent().getStringExtra("search");

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh repeats the search with the chosen sort and type; its response
                // replaces the list like the first page.
                doSearch();
            }
        });

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Scratch counters kept between scroll events and overwritten on each state change.
            int pastVisiblesItems, visibleItemCount, totalItemCount;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Once the list is scrolled, the first child's top is negative. Pull-to-refresh is
                // therefore enabled only when the list sits at its very top or has no children.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
                swipeLayout.setEnabled(topRowVerticalPosition >= 0);

                // These values are read only when the scroll state changes, not on every pixel
                // scrolled, so the end-of-list check happens as a scroll starts or settles.
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                // load the next page once the end of the list is reached
                if (( visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                    if (!moreTaskPushed) {
                        // Offset is (nextPage - 1) times 42. After the first page has been shown
                        // nextPage is 2, so this request carries offset=42, and each appended page
                        // raises it by 42. The sort is the spinner's, as in doSearch.
                        new HttpPostTask(SearchActivity.this, SearchActivity.this, "query=" + Utils.encodeString(search) + "&offset=" + ((nextPage - 1) * 42) + "&sort=" + sortOptions.get(sortSpinner.getSelectedItem()) + "&type=" + searchType).execute(Commons.SEARCH_URL);
                        // Set in the same step as the request is sent, so further scroll events
                        // reaching the end do not queue a second request.
                        moreTaskPushed = true;
                        swipeLayout.setRefreshing(true);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // The layout manager is created after the scroll listener is added. The listener reads
        // mLayoutManager only during scroll events, which come after this assignment. The value
        // 1000 is passed to ScrollingLinearLayoutManager as given.
        mLayoutManager = new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false, 1000);
        list.setLayoutManager(mLayoutManager);

        // The spinner shows the map's keys, and doSearch turns the selected label back into a sort
        // value through sortOptions.get.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList(sortOptions.keySet()));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(dataAdapter);
        // The first item is selected before the listener is set, so the spinner's first layout
        // reports no change and only the user's choice of a sort reruns the search.
        sortSpinner.setSelection(0, false);

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Changing the sort reruns the search from the first page, but only once there is
                // a query.
                if (!TextUtils.isEmpty(search)) {
                    doSearch();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });

        if (!TextUtils.isEmpty(search)) {
            doSearch();
        }
    }

    /**
     * For "users" no request is sent. The query is treated as a login and the profile screen opens
     * with it encoded by Utils.encodeString. For the other types, a first-page request is sent
     * with the selected sort and the type, and the refresh indicator is shown. nextPage is reset
     * to 1 so the response replaces the current list rather than being appended, and
     * moreTaskPushed is cleared so the new results can load their next page.
     */
    private void doSearch() {
        setTitle("Поиск: " + search);

        if ("users".equals(searchType)) {
            Intent intent = new Intent(SearchActivity.this, ProfileActivity_.class);
            intent.putExtra("login", Utils.encodeString(search));
            startActivity(intent);

        } else {
            // The sort value is found by looking up the spinner's selected label in sortOptions,
            // so the spinner labels and the map keys must stay identical.
            new HttpPostTask(SearchActivity.this, SearchActivity.this, "query=" + Utils.encodeString(search) + "&sort=" + sortOptions.get(sortSpinner.getSelectedItem()) + "&type=" + searchType).execute(Commons.SEARCH_URL);
            swipeLayout.setRefreshing(true);
            nextPage = 1;
            moreTaskPushed = false;
        }
    }

    /**
     * Each known button id sets searchType, and any other id leaves it unchanged. A non-empty
     * query is rerun at once, so the results match the newly chosen type.
     */
    public void onRadioButtonClicked(View view) {
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.search_post:
                searchType = "posts";
                break;
            case R.id.search_comments:
                searchType = "comments";
                break;
            case R.id.search_users:
                searchType = "users";
                break;
        }

        if (search != null && !search.isEmpty()) {
            doSearch();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The toolbar's home arrow closes this screen.
                finish();
                return true;

            case R.id.menu_search:
                // With no query the tap is reported as handled and nothing else happens. Otherwise
                // the field opens with the last query filled in but not submitted.
                if (search == null || search.isEmpty()) {
                    return true;
                }

                searchItem.expandActionView();
                searchView.setQuery(search, false);
                return false;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTaskComplete(String result) {
        // The parser follows searchType at the moment the response arrives, not when the request
        // was sent. Every type other than "posts", including "users", goes through getComments.
        setupSearchResults(searchType.equals("posts") ? getPosts(result) : getComments(result));
    }

    @Override
    public void onTaskFailed(Exception e) {
        // On failure a toast is shown and the refresh indicator stops; moreTaskPushed stays as it
        // was.
        swipeLayout.setRefreshing(false);
        Utils.showErrorToast(this);
    }

    /**
     * An empty list changes nothing but the refresh indicator. For the first page, a new adapter
     * of the kind matching searchType replaces the old one. Later pages are appended to the
     * current adapter's list. That requires the adapter to be of the same kind as the current
     * searchType, or the cast throws ClassCastException.
     */
    private void setupSearchResults(List data) {
        if (!data.isEmpty()) {
            if (nextPage == 1) {
                adapter = searchType.equals("posts") ? new PostsAdapter((List<Post>)data) : new CommentsAdapter((List<Comment>)data);
                list.setAdapter(adapter);

            } else {
                if (searchType.equals("posts")) {
                    ((PostsAdapter)adapter).getPosts().addAll((List<Post>)data);

                } else {
                    ((CommentsAdapter)adapter).getComments().addAll((List<Comment>)data);
                }

                // Appending to the adapter's own list does not notify the RecyclerView, so the
                // full refresh here is needed for new rows to appear.
                adapter.notifyDataSetChanged();
                moreTaskPushed = false;
            }

            // Incremented only for non-empty data, so after the first page nextPage is 2 and the
            // next scroll request starts from offset 42.
            nextPage++;
        }

        swipeLayout.setRefreshing(false);
    }

    /**
     * Turns the "docs" array into Comment objects. Post id, rating and tree level are optional: a
     * missing or non-numeric value leaves the Comment's own default. A missing id, body, user,
     * gender, login or domain makes that item throw, and only that item is skipped. Invalid JSON
     * or a missing "docs" array gives an empty list. No error reaches the caller.
     */
    private List<Comment> getComments(String data) {
        List<Comment> results = new LinkedList<>();

        try {
            JSONArray commentObjects = new JSONObject(data).getJSONArray("docs");

            Comment comment;
            for (int i = 0; i < commentObjects.length(); i++) {
                comment = new Comment();

                try {
                    JSONObject commentObject = commentObjects.getJSONObject(i);
                    comment.setId(commentObject.getString("id"));

                    try {
                        comment.setPostId(commentObject.getString("post_id"));
                    } catch (Exception e) {
                        // ignore...
                    }

                    try {
                        comment.setRating(Integer.parseInt(commentObject.getString("rating")));
                    } catch (Exception e) {
                        // ignore...
                    }

                    try {
                        comment.setLevel(Integer.parseInt(commentObject.getString("tree_level")));
                    } catch (Exception e) {
                        // ignore...
                    }

                    comment.setText(commentObject.getString("body"));

                    JSONObject userObject = commentObject.getJSONObject("user");
                    String gender = userObject.getString("gender");
                    comment.setAuthor(userObject.getString("login"));

                    try {
                        // "created" holds epoch seconds, multiplied by 1000 into the milliseconds
                        // Date expects. If it is missing or non-numeric the comment gets no
                        // signature, but it is still added.
                        long unixSeconds = Long.parseLong(commentObject.getString("created"));
                        Date date = new Date(unixSeconds * 1000L);
                        // Any gender value other than "male" gets the feminine verb form.
                        comment.setSignature((gender.equals("male") ? " Написал " : " Написала ") + df.format(date) + " " + comment.getAuthor());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    JSONObject domainObject = commentObject.getJSONObject("domain");
                    String url = domainObject.getString("url");

                    // A domain url without a trailing slash gets one added, so ".../x" becomes
                    // ".../x/" and ".../x/" is kept as is.
                    if (!url.endsWith("/")) {
                        url += "/";
                    }

                    comment.setUrl(url);
                    results.add(comment);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Turns the "docs" array into Post objects with the same skip-on-error rules as getComments.
     * Rating is optional. The golden flag and both comment counters are required integers, and a
     * missing one drops that post while the rest are kept.
     */
    private List<Post> getPosts(String data) {
        List<Post> results = new LinkedList<>();

        try {
            JSONArray postObjects = new JSONObject(data).getJSONArray("docs");

            Post post;
            for (int i = 0; i < postObjects.length(); i++) {
                post = new Post();

                try {
                    JSONObject postObject = postObjects.getJSONObject(i);
                    post.setId(postObject.getString("id"));

                    try {
                        post.setRating(Integer.parseInt(postObject.getString("rating")));
                    } catch (Exception e) {
                        // ignore...
                    }

                    post.setHtml(postObject.getString("body"));

                    try {
                        // Any parse or traversal error here is ignored, and the post keeps
                        // whatever preview image was found before the error.
                        Document htmlDocument = Jsoup.parse(post.getHtml());
                        Elements imgElements = htmlDocument.getElementsByTag("img");

                        for (Element imgElement : imgElements) {
                            String imgSrc = imgElement.attr("src");

                            if (!TextUtils.isEmpty(imgSrc)) {
                                // Only the first img with a non-empty src becomes the post's
                                // preview image. Later images never replace it.
                                if (TextUtils.isEmpty(post.getImageUrl())) {
                                    post.setImageUrl(imgElement.attr("src"));
                                }

                                if (!imgElement.parent().tag().getName().equalsIgnoreCase("a")) {
                                    imgElement.wrap("<a href=\"" + imgSrc + "\"></a>");
                                }

                                imgElement.removeAttr("width");
                                imgElement.removeAttr("height");
                                imgElement.removeAttr("style");
                                imgElement.attr("style", "max-width:100%");

                            } else {
                                // An img without a src is removed from the parsed document.
                                imgElement.remove();
                            }
                        }

                    } catch (Exception e) {
                        // ignore...
                    }

                    post.setGolden(postObject.getInt("golden") != 0);
                    post.setComments(postObject.getInt("comments_count"));
                    post.setNewComments(postObject.getInt("unread_comments_count"));

                    try {
                        // isNull is true both for a missing key and for a JSON null, so either
                        // case leaves the favourite or interests flag false.
                        post.setInFavorite(!postObject.isNull("in_favourites"));
                        post.setInMyStuff(!postObject.isNull("in_interests"));
                    } catch (Exception e) {
                        // ignore...
                    }

                    JSONObject userObject = postObject.getJSONObject("user");
                    String gender = userObject.getString("gender");
                    post.setAuthor(userObject.getString("login"));

                    try {
                        long unixSeconds = Long.parseLong(postObject.getString("created"));
                        Date date = new Date(unixSeconds * 1000L);
                        post.setSignature((gender.equals("male") ? " Написал " : " Написала ") + df.format(date) + " " + post.getAuthor());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    JSONObject domainObject = postObject.getJSONObject("domain");
                    String url = domainObject.getString("url");

                    // A domain url gets "comments/" and the post id appended, after a "/" when it
                    // has none, so url U or U/ with id 123 becomes U/comments/123.
                    if (!url.endsWith("/")) {
                        url += "/";
                    }
                    url += "comments/" + post.getId();

                    post.setUrl(url);
                    results.add(post);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Only direct TextView children are checked. Views nested inside other containers are not
     * searched.
     */
    private void highlight(LinearLayout linearLayout, String search) {
        int childs = linearLayout.getChildCount();

        for(int i = 0; i < childs;i++) {
            View v = linearLayout.getChildAt(i);

            if (v instanceof TextView) {
                highlightTextView((TextView)v, search);
            }
        }
    }

    /**
     * Highlights the first match of the search, in any case, in orange on the view's own text, as
     * Utils.highlightTextView does for the comment search. With no match the view is left untouched.
     */
    private void highlightTextView(TextView tv, String search) {
        Utils.highlightTextView(tv, search, getResources().getColor(R.color.orange));
    }

    /**
     * Builds each comment row as a sequence of child views. The text pieces and images of the
     * comment body are split apart and added in the order they appear in the body.
     */
    public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

        private List<Comment> comments;
        /**
         * Theme resource ids resolved once per adapter rather than for every bound row.
         */
        private int cardBackgroundResourceId, cardBackgroundRedResourceId, voteIconResourceId, textColor, newTextColor;
        private Resources resources;
        private int padding4dp, padding8dp;
        private float density;
        private LayoutInflater inflater;
        private Typeface typeface;
        private int screenDpWidth;

        public class ViewHolder extends RecyclerView.ViewHolder {
            protected FrameLayout root;
            protected CardView card;
            protected ImageButton more;
            protected ImageView ratingIcon;
            protected TextView signature, rating;
            protected LinearLayout ratingLayout, contentLayout;

            public ViewHolder(View v) {
                super(v);

                root = (FrameLayout) v.findViewById(R.id.comment_root);
                signature = (TextView) v.findViewById(R.id.signature);
                rating = (TextView) v.findViewById(R.id.rating);
                card = (CardView) v.findViewById(R.id.card);
                more = (ImageButton) v.findViewById(R.id.nav_more);
                ratingLayout = (LinearLayout) v.findViewById(R.id.rating_layout);
                contentLayout = (LinearLayout) v.findViewById(R.id.content_layout);
                ratingIcon = (ImageView) v.findViewById(R.id.rating_icon);
            }
        }

        public CommentsAdapter(List<Comment> comments) {
            this.comments = comments;

            // The position of each attribute in this array fixes the index read below, so indexes
            // 0 to 4 must keep the same order. After recycle the TypedArray must not be read
            // again.
            TypedArray typedArray = getTheme().obtainStyledAttributes(new int[] {
                    R.attr.card_background,
                    R.attr.card_background_red,
                    R.attr.icon_vote_,
                    R.attr.comment_text_color,
                    R.attr.comment_text_color_new
            });

            cardBackgroundResourceId = typedArray.getResourceId(0, 0);
            cardBackgroundRedResourceId = typedArray.getResourceId(1, 0);
            voteIconResourceId = typedArray.getResourceId(2, 0);
            textColor = typedArray.getResourceId(3, 0);
            newTextColor = typedArray.getResourceId(4, 0);

            typedArray.recycle();

            resources = getResources();
            padding4dp = getResources().getDimensionPixelOffset(R.dimen.padding_4dp);
            padding8dp = getResources().getDimensionPixelOffset(R.dimen.padding_8dp);
            density = getResources().getDisplayMetrics().density;

            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Screen width in dp; onBindViewHolder subtracts padding from it to get the width used
            // to size images.
            screenDpWidth = getResources().getConfiguration().screenWidthDp;

            // The font asset path comes from settings and is loaded once for the adapter, then
            // applied to every text piece.
            typeface = Typeface.createFromAsset(getAssets(), Settings.getString(Settings.KEY_TEXT_TYPEFACE, "fonts/Roboto-Regular.ttf"));
        }

        @Override
        public int getItemCount() {
            return comments != null ? comments.size() : 0;
        }

        /**
         * Returns null only when the list is empty or null. A position out of range on a non-empty
         * list still throws.
         */
        public Comment getItem(int position) {
            if (getItemCount() > 0) {
                return comments.get(position);
            }

            return null;
        }

        @Override
        public CommentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);
            return new ViewHolder(v);
        }

        /**
         * Each text piece gets its own inflated view. The textSize setting must parse as an
         * integer, or Integer.valueOf throws NumberFormatException.
         */
        private RobotoTextView getAdapterTextView(final Comment comment, String html) {
            RobotoTextView adapterTextView = (RobotoTextView) inflater.inflate(R.layout.text_view, null);
            adapterTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            adapterTextView.setPadding(padding8dp, padding4dp, padding8dp, 0);
            adapterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.valueOf(textSize));
            adapterTextView.setTypeface(typeface);
            adapterTextView.setTextIsSelectable(true);
            adapterTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // Links in the parsed HTML are passed through RichTextUtils.replaceAll with a
            // URLSpanConverter, and LinkMovementMethod makes them tappable while the text stays
            // selectable.
            adapterTextView.setText(RichTextUtils.replaceAll(Html.fromHtml(html), URLSpan.class, new URLSpanConverter()));
            adapterTextView.setTextColor(resources.getColor(comment.isNew() ? newTextColor : textColor));
            return adapterTextView;
        }

        /**
         * When both width and height attributes are present, the height is fixed before the image
         * loads so the row keeps its size. Worked example: viewWidth 352, an 800 by 600 image and
         * density 2 give 352 × 0.75 × 2 = 528 pixels. Non-numeric attributes throw
         * NumberFormatException. Without both attributes the height stays WRAP_CONTENT.
         */
        private ImageView getAdapterImageView(String path, String width, String height, int viewWidth) {
            DynamicImageView adapterImageView = new DynamicImageView(SearchActivity.this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, padding4dp);

            if (width != null && !width.isEmpty() && height != null && !height.isEmpty()) {
                int imageWidth = Integer.parseInt(width);
                int imageHeight = Integer.parseInt(height);
                int calculatedHeight = (int)((viewWidth * ((float)imageHeight / (float)imageWidth)) * density);
                layoutParams.height = calculatedHeight;
            }

            adapterImageView.setTag(path);
            adapterImageView.setLayoutParams(layoutParams);

            // With images turned off nothing is downloaded and only the placeholder background is
            // shown. A failed download shows the error drawable.
            if (imagesEnabled) {
                Picasso
                        .with(SearchActivity.this)
                        .load(path)
                        .error(R.drawable.image_bg_error)
                        .into(adapterImageView);
            } else {
                adapterImageView.setBackgroundResource(R.drawable.image_placeholder);
            }

            return adapterImageView;
        }

        @Override
        public void onBindViewHolder(final CommentsAdapter.ViewHolder holder, int position) {
            final Comment comment = comments.get(position);

            if (comment != null) {
                // Holders are reused, so the previous comment's content views are removed before
                // the new ones are added.
                holder.contentLayout.removeAllViews();

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any content view opens the comment's post, built from its post id alone,
                        // with request code 10.
                        Intent intent = new Intent(SearchActivity.this, PostActivity_.class);
                        intent.putExtra("post", new Post(comment.getPostId()));
                        startActivityForResult(intent, 10);
                    }
                };

                // Available width is the screen width in dp minus padding8dp, and it is passed to
                // getAdapterImageView as viewWidth.
                int paddingWidth = screenDpWidth - padding8dp;

                for (View view : getCommentViews(comment, paddingWidth)) {
                    view.setOnClickListener(onClickListener);
                    holder.contentLayout.addView(view);
                }

                // The vote icon shows as selected after either a plus or a minus vote.
                holder.ratingIcon.setSelected(comment.isPlusVoted() || comment.isMinusVoted());
                holder.ratingIcon.setBackgroundResource(voteIconResourceId);
                holder.signature.setText(comment.getSignature() != null ? Html.fromHtml(comment.getSignature()) : "");
                holder.rating.setText(comment.getRating() + "");
                holder.card.setCardBackgroundColor(resources.getColor(comment.isNew() ? cardBackgroundRedResourceId : cardBackgroundResourceId));

                // Highlighting runs after the content views are added, because it only walks the
                // children already in the layout.
                highlight(holder.contentLayout, search);
            }
        }

        /**
         * The body is split at each "<img src=...>" tag, and the lazy pattern ends each match at
         * the first ">". The tags and the text pieces that are non-empty after HTML parsing go
         * into a TreeMap keyed by their first position in the body, which restores document order.
         * For "a<img src=x>b" the keys are 0 for "a", 1 for the tag and 12 for "b". A piece
         * repeated in the body maps to its first index, so identical repeats collapse into one
         * view.
         */
        private List<View> getCommentViews(Comment comment, int viewWidth) {
            String text = comment.getText();

            List<View> views = new ArrayList<>();
            List<String> rawViews = new ArrayList<String>();

            Pattern imagePattern = Pattern.compile("(<img src=(.*?)>)");
            Matcher imageMatcher = imagePattern.matcher(text);

            while (imageMatcher.find()) {
                rawViews.add(imageMatcher.group(1));
            }

            if (!rawViews.isEmpty()) {
                String[] textPieces = text.split("(<img src=(.*?)>)");

                for (String textPiece : textPieces) {
                    android.text.Spanned html = Html.fromHtml(textPiece);

                    if (!html.toString().isEmpty()) {
                        rawViews.add(textPiece);
                    }
                }

            } else {
                rawViews.add(text);
            }

            Map<Integer,String> sortedViews = new TreeMap<>();

            for (String rawView : rawViews) {
                sortedViews.put(text.indexOf(rawView), rawView);
            }

            for (int index : sortedViews.keySet()) {
                String rawView = sortedViews.get(index);

                // Any piece containing "<img" is parsed with Jsoup and becomes an image view built
                // from the first img's src, width and height.
                if (rawView.contains("<img")) {
                    Document document = Jsoup.parse(rawView);
                    Element img = document.select("img").first();
                    views.add(getAdapterImageView(img.attr("src"), img.attr("width"), img.attr("height"), viewWidth));

                } else {
                    views.add(getAdapterTextView(comment, rawView));
                }
            }

            return views;
        }

        public List<Comment> getComments() {
            return comments;
        }
    }

    /**
     * Builds one row per post with the body as plain text, an optional preview image, counters, a
     * rating icon and click handlers.
     */
    public class PostsAdapter extends RecyclerView.Adapter<PostsViewHolder> {

        private List<Post> posts;
        private Post clickedPost;
        private int favoriteIconResourceId = 0;
        private int voteIconResourceId = 0;
        private Typeface typeface;

        public PostsAdapter(List<Post> posts) {
            this.posts = posts;

            TypedArray typedArray = getTheme().obtainStyledAttributes(new int[] {
                    R.attr.icon_add_favorite,
                    R.attr.icon_vote_
            });

            favoriteIconResourceId = typedArray.getResourceId(0, 0);
            voteIconResourceId = typedArray.getResourceId(1, 0);

            typedArray.recycle();

            // Like the comments adapter, the font is loaded once from the settings path and shared
            // by every row.
            typeface = Typeface.createFromAsset(getAssets(), Settings.getString(Settings.KEY_TEXT_TYPEFACE, "fonts/Roboto-Regular.ttf"));
        }

        @Override
        public int getItemCount() {
            return posts != null ? posts.size() : 0;
        }

        @Override
        public PostsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_item, parent, false);
            return new PostsViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final PostsViewHolder holder, int position) {
            final Post post = posts.get(position);

            if (post != null) {
                // The HTML body is reduced to plain text by Utils.html2text, and the query is
                // highlighted only after size and font are set.
                holder.text.setText(Utils.html2text(post.getHtml()));
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.valueOf(textSize));
                holder.text.setTypeface(typeface);
                highlightTextView(holder.text, search);
                holder.login.setText(post.getAuthor());
                // Shows the total comment count and the unread count separated by a slash, for
                // example "15/3".
                holder.comments.setText(post.getComments() + "/" + post.getNewComments());
                holder.rating.setText(post.getRating() + "");
                // The signature HTML is converted to a plain String, so only its text is kept; it
                // already holds the post date.
                holder.signature.setText(Html.fromHtml(post.getSignature()).toString());

                if (imagesEnabled) {
                    // Without a preview image the image view is hidden. With images turned off its
                    // visibility is left as the previous binding set it.
                    if (post.getImageUrl() == null) {
                        holder.image.setVisibility(View.GONE);

                    } else {
                        holder.image.setVisibility(View.VISIBLE);

                        // Below API 21 the CardView's corner-overlap padding is turned off before
                        // loading. Both branches then load the preview image the same way.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            holder.card.setPreventCornerOverlap(false);
                            Picasso
                                    .with(SearchActivity.this)
                                    .load(post.getImageUrl())
                                    .into(holder.image);

                        } else {
                            Picasso
                                    .with(SearchActivity.this)
                                    .load(post.getImageUrl())
                                    .into(holder.image);
                        }
                    }
                }

                // Posts flagged as having a spoiler start with their content hidden. The button
                // toggles the content and swaps its label on each tap.
                if (post.isHasSpoiler()) {
                    holder.spoilerButton.setVisibility(View.VISIBLE);
                    holder.postContent.setVisibility(View.GONE);

                    boolean spoilerVisible = holder.postContent.getVisibility() == View.VISIBLE;
                    holder.spoilerButton.setText(spoilerVisible ? "Спойлер - скрыть содержимое" : "Спойлер - показать содержимое");

                    holder.spoilerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean spoilerVisible = holder.postContent.getVisibility() == View.VISIBLE;
                            holder.postContent.setVisibility(spoilerVisible ? View.GONE : View.VISIBLE);
                            holder.spoilerButton.setText(spoilerVisible ? "Спойлер - показать содержимое" : "Спойлер - скрыть содержимое");
                        }
                    });

                } else {
                    holder.postContent.setVisibility(View.VISIBLE);
                    holder.spoilerButton.setVisibility(View.GONE);
                }

                // Golden posts always show the gold icon, whatever their vote state.
                if (post.isGolden()) {
                    holder.ratingIcon.setBackgroundResource(R.drawable.ic_action_action_thumbs_up_down_gold);

                } else {
                    holder.ratingIcon.setSelected(post.isPlusVoted() || post.isMinusVoted());
                    holder.ratingIcon.setBackgroundResource(voteIconResourceId);
                }

                holder.ratingLayout.setVisibility(View.VISIBLE);

                // Tapping the author area opens the author's profile, with the login encoded by
                // Utils.encodeString, but only when the post has an id.
                holder.loginLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!Utils.isNullOrEmpty(post.getId())) {
                            Intent intent = new Intent(SearchActivity.this, ProfileActivity_.class);
                            intent.putExtra("login", Utils.encodeString(post.getAuthor()));
                            startActivity(intent);
                        }
                    }
                });
            }

            // The preview image, body text, comment counter and signature all open the full post
            // with request code 10.
            View.OnClickListener openPost = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SearchActivity.this, PostActivity_.class);
                    intent.putExtra("post", post);
                    startActivityForResult(intent, 10);
                }
            };

            holder.image.setOnClickListener(openPost);
            holder.text.setOnClickListener(openPost);
            holder.commentsLayout.setOnClickListener(openPost);
            holder.signature.setOnClickListener(openPost);
        }

        public List<Post> getPosts() {
            return posts;
        }
    }

    /**
     * A static holder that keeps no reference to the activity. It only caches the row's child
     * views so binding does not look them up again.
     */
    public static class PostsViewHolder extends RecyclerView.ViewHolder {
        protected ImageView image, favoriteIcon, ratingIcon;
        protected TextView text, comments, rating, date, signature;
        protected TextView login;
        protected LinearLayout loginLayout, ratingLayout, favoriteLayout, commentsLayout, postContent;
        protected TextView spoilerButton;
        protected CardView card;

        public PostsViewHolder(View v) {
            super(v);

            image = (ImageView)v.findViewById(R.id.image);
            favoriteIcon = (ImageView)v.findViewById(R.id.favorite_icon);
            ratingIcon = (ImageView)v.findViewById(R.id.rating_icon);
            text = (TextView)v.findViewById(R.id.text);
            login = (TextView)v.findViewById(R.id.login);
            comments = (TextView)v.findViewById(R.id.comments);
            rating = (TextView)v.findViewById(R.id.rating);
            signature = (TextView)v.findViewById(R.id.signature);
            loginLayout = (LinearLayout)v.findViewById(R.id.login_layout);
            ratingLayout = (LinearLayout)v.findViewById(R.id.rating_layout);
            favoriteLayout = (LinearLayout)v.findViewById(R.id.favorite_layout);
            commentsLayout = (LinearLayout)v.findViewById(R.id.comments_layout);
            spoilerButton = (TextView)v.findViewById(R.id.spoiler_button);
            postContent = (LinearLayout)v.findViewById(R.id.post_content);
            card = (CardView) v.findViewById(R.id.card_view);
        }
    }
}
