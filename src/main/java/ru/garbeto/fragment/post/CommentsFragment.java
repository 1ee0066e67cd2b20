/*
 * Shows either a post's comments or, when no post is given, a user's comment feed in a
 * RecyclerView, and renders each comment as text, images, spoiler blocks and HTML5 video web
 * views. Loads start in fireTask, from creation, page selection, pull-to-refresh or the menu.
 * Every result returns through onTaskComplete, which builds a fresh adapter for a first page or
 * appends a later feed page; the nextPage and moreTaskPushed fields tie that paging to the scroll
 * listener. After a post loads, it is marked read and counters are refreshed. The options menu and
 * the per-comment popup both act on fields that the fragment and the inner adapter share.
 */
package ru.garbeto.fragment.post;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.garbeto.R;
import ru.garbeto.component.CommentGestureDetector;
import ru.garbeto.component.DynamicImageView;
import ru.garbeto.component.FastScroller;
import ru.garbeto.component.OverlayTransformation;
import ru.garbeto.component.RecycleViewClickListener;
import ru.garbeto.component.RobotoTextView;
import ru.garbeto.component.ScrollingLinearLayoutManager;
import ru.garbeto.component.dialog.CommentDialog;
import ru.garbeto.component.dialog.NumberPickerDialog;
import ru.garbeto.fragment.profile.ProfileActivity_;
import ru.garbeto.model.Comment;
import ru.garbeto.model.Post;
import ru.garbeto.task.base.HttpPostTask;
import ru.garbeto.task.http.CommentsTask;
import ru.garbeto.task.http.CountsTask;
import ru.garbeto.task.listener.PostGetRatingListener;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.JsonHelper;
import ru.garbeto.util.LinksCatcher;
import ru.garbeto.util.RichTextUtils;
import ru.garbeto.util.Settings;
import ru.garbeto.util.URLSpanConverter;
import ru.garbeto.util.Utils;

@EFragment(R.layout.comments_fragment)
public class CommentsFragment extends Fragment implements TaskListener<List<Comment>>, ViewPager.OnPageChangeListener {

    /**
     * Group 1 captures a whole img tag, non-greedily. The same pattern is used to find image
     * fragments and, in getCommentViews, as one alternative of the split expression.
     */
    private static final Pattern IMAGE_PATTERN = Pattern.compile("(<img(.*?)src=(.*?)>)");
    /**
     * Matches an anchor that opens with an http or https href, then a run of non-whitespace, any
     * one character and a webm, mp4 or ogg ending directly followed by the closing anchor tag.
     */
    private static final Pattern VIDEO_PATTERN = Pattern.compile("<a\\shref=\\\"https?:\\/\\/([^\\s]*?).(webm|mp4|ogg)<\\/a>");
    /**
     * The greedy .* parts let one match run from the first video tag to the last closing video tag
     * on the same line, because no DOTALL flag is set.
     */
    private static final Pattern VIDEO_TAG_PATTERN =
            Pattern.compile("<video.*https?:\\/\\/([^\\s]*?).(webm|mp4|ogg).*<\\/video>");
    /**
     * Non-greedy, so each spoiler block matches on its own; without DOTALL a block that spans a
     * line break is not matched.
     */
    private static final Pattern SPOILER_PATTERN = Pattern.compile("<spoiler>.*?<\\/spoiler>");
    /**
     * One static formatter, used from onBindViewHolder on the UI thread, prints signatures as
     * day.month.year hour:minute.
     */
    final static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Last request URL. Feed paging rewrites it with a page number, and onRefresh reuses it for
     * posts.
     */
    private String url = "";
    private String login;
    /**
     * Comment id taken from the arguments. It is scrolled to after the first load, and
     * filterNewComments keeps it even when it is not new.
     */
    private String commentIdToScroll;
    /**
     * Gates the refresh menu item. It is cleared when that item fires a load, and set again on
     * completion or failure.
     */
    private boolean isTaskFinished;
    /**
     * 1 means the next result is a first page and gets a fresh adapter. The feed scroll listener
     * pre-increments it before each next-page request, and failure rolls it back.
     */
    private int nextPage = 1;
    /**
     * True while a feed next-page request is in flight. Repeated end-of-list scroll events
     * therefore cannot queue the same page twice.
     */
    private boolean moreTaskPushed;
    private LinearLayoutManager mLayoutManager;
    @ViewById(R.id.list)
    RecyclerView list;
    @ViewById(R.id.swipe_container)
    SwipeRefreshLayout swipeLayout;
    @ViewById(R.id.fastscroller)
    FastScroller fastScroller;
    private CommentsAdapter adapter;
    private Post post;
    /**
     * The settings flags below are refreshed in onResume and again at the start of fireTask.
     */
    private boolean commentsNavigationEnabled;
    private boolean fastScrollEnabled;
    private boolean imagesEnabled;
    private boolean commentsAutoLoading;
    /**
     * Draft text returned by the comment dialog through onActivityResult. When it is non-empty it
     * prefills the next dialog, even over a reply prefix.
     */
    private String retainedComment;
    /**
     * Read from the arguments in fireTask. It switches the API URLs, hides ratings and voting, and
     * resets the stored per-post counter.
     */
    boolean isInbox;
    private int unreadCount;
    private boolean loadUnreadOnly;
    /**
     * Minimum rating to show, taken as the picker value minus 50; only comments rated strictly
     * above it stay. For example, a pick of 50 gives 0, so only ratings of 1 and up remain.
     */
    private int threshold;
    private String textSize;

    /**
     * Starts at the current time and is lowered to the earliest new comment's date in
     * setupNewComments.
     */
    private Date firstUnreadCommentDate = new Date();
    /**
     * Aliases the first-page adapter list. The threshold filter always works from this list, so
     * raising and then lowering the threshold brings comments back.
     */
    private List<Comment> allComments;
    private MenuItem searchItem;
    private String textToSearch;
    /**
     * Adapter positions of search hits, rebuilt on each query change. The iterator walks them for
     * the up and down menu items.
     */
    private List<Integer> foundedComments;
    private ListIterator<Integer> foundedCommentsIterator;
    private LayoutInflater inflater;
    private String currentUser = Settings.getString(Settings.KEY_LOGIN);
    private FloatingActionButton fabUp;
    private FloatingActionButton fabDown;
    /**
     * The code treats page 1 as this fragment's page. Page 0 is where videos get paused.
     */
    private int viewPagerPosition;
    /**
     * Set when setupNewComments finds at least one new comment. The navigation buttons are shown
     * only while it is true.
     */
    private boolean newCommentsAvailable;
    /**
     * Keeps the scroll listener from calling showFabs on every scroll event away from the list
     * end.
     */
    private boolean commentsNavVisible;
    private boolean destroyed;
    private boolean searchViewExpanded;
    /**
     * Makes onPageSelected start the lazy load only once when auto-loading is off.
     */
    private boolean taskFired;
    private boolean firedFromMenu;

    /**
     * Wraps the fragment's own listener so a failure can first undo paging state before the shared
     * error handling runs.
     */
    TaskListener<List<Comment>> apiPostsListener = new TaskListener<List<Comment>>() {
        @Override
        public 
        void onTaskComplete(List<Comment> result) {
            CommentsFragment.this.onTaskComplete(result);
        }

        @Override
        public 
        void onTaskFailed(Exception e) {
            // The failure path marks the task finished, so manual refresh is possible again; a
            // failed next page is asked for again on the next scroll to the end.
            isTaskFinished = true;
            // Rolls back the pre-increment. For example, if the request for page 3 fails, nextPage
            // returns to 2, and the next scroll to the end asks for page 3 again.
            if (moreTaskPushed) {
                moreTaskPushed = false;
                nextPage--;
            }
            CommentsFragment.this.onTaskFailed(e);
        }
    };
    /**
     * Routes row clicks and touches from CommentViewHolder. Taps on the more button and the rating
     * icon open the popup, and touches on the content go through a gesture detector.
     */
    RecycleViewClickListener adapterClickListener = new RecycleViewClickListener() {
        // One detector serves all rows. The comment and holder it acts on are set just before each
        // touch event is passed to it.
        CommentGestureDetector commentGestureDetector = new CommentGestureDetector() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // In feed mode a single tap opens PostActivity_ on the comment's post, passes the
                // comment id so that screen can scroll to it, and uses request code 10. Inside a
                // post a single tap only falls through to the base handling.
                if (post == null) {
                    Intent intent = new Intent(getActivity(), PostActivity_.class);
                    intent.putExtra("post", new Post(comment.getPostId()));
                    intent.putExtra("commentId", comment.getId());
                    startActivityForResult(intent, 10);
                }
                return super.onSingleTapUp(event);
            }

            @Override
            public
            boolean onDoubleTap(MotionEvent event) {
                // The adapter position is stored on the comment so that a reply from the popup can
                // be inserted right after it.
                adapter.clickedComment = comment;
                adapter.clickedComment.setPosition(viewHolder.getAdapterPosition());
                showPopupMenu(viewHolder.contentLayout);
                return true;
            }
        };
        GestureDetector gestureDetector = new GestureDetector(CommentsFragment.this.getActivity(), commentGestureDetector);


        @Override
        public 
        void onItemClick(int position, View v, RecyclerView.ViewHolder h) {
            // The more button and the rating icon both open the same popup for this row.
            Comment c = adapter.getItem(position);
            // A row without a position (the list is changing) takes no click.
            if (c == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.nav_more:
                case R.id.rating_icon:
                    adapter.clickedComment = c;
                    adapter.clickedComment.setPosition(position);
                    showPopupMenu(v);
                    break;
            }
        }

        @Override
        public
        boolean onItemTouch(int pos, View v, RecyclerView.ViewHolder h, MotionEvent event) {
            // The gesture detector is shared, so the comment and holder are set before each event
            // is passed to it. A row without a position (the list is changing) takes no touch.
            Comment c = adapter.getItem(pos);
            if (c == null) {
                return false;
            }
            commentGestureDetector.setComment(c);
            commentGestureDetector.setViewHolder((CommentsAdapter.CommentViewHolder) h);
            // Returns whether the detector used the event, so the touch is consumed only when a
            // gesture is recognised.
            return gestureDetector.onTouchEvent(event);
        }
    };

    /**
     * Adds the menu and keeps an inflater for the adapter's text views. On a fresh start, the post
     * comes from the arguments, and the load runs at once when auto-loading is on or in feed mode;
     * otherwise it waits for onPageSelected. On a restore, saved comments are replayed through
     * onTaskComplete.
     */
    @Override
    public 
    void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        inflater = getLayoutInflater(savedInstanceState);
        if (savedInstanceState == null) {
            post = (Post) getArguments().getSerializable("post");
            if (Settings.getBoolean(Settings.KEY_COMMENTS_AUTO_LOADING) || post == null) {
                fireTask();
            }
        } else {
            List<Comment> postComments = (List<Comment>) savedInstanceState.getSerializable("comments");
            int position = savedInstanceState.getInt("position");

            post = (Post) savedInstanceState.getSerializable("post");

            // A null list skips adapter building, but onTaskComplete still sends the mark-as-read
            // and count requests when a post is present.
            onTaskComplete(postComments);
            // From API 24 on the comments are not saved, so they are loaded again.
            if (postComments == null) {
                fireTask();
            }

            // Relies on init having already created mLayoutManager, because the injected views are
            // set up before this callback.
            mLayoutManager.scrollToPosition(position);
        }
    }

    @Override
    public 
    void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The comment list is saved only below API 24; the post and the position always.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (adapter != null && adapter.getComments() != null)
                outState.putSerializable("comments", (Serializable) adapter.getComments());
        }
        if (post != null)
            outState.putSerializable("post", post);
        // Saves the first visible row so the restore path can scroll back to it.
        outState.putInt("position", mLayoutManager.findFirstVisibleItemPosition());
    }

    @Override
    public 
    void onPageScrollStateChanged(int state) {
    }

    @Override
    public 
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Starts the deferred load the first time page 1 is shown while auto-loading is off. It also
     * re-shows the action bar and, if new comments exist, the navigation buttons.
     */
    @Override
    public 
    void onPageSelected(int position) {
        viewPagerPosition = position;
        if (!commentsAutoLoading && position == 1 && !taskFired) {
            fireTask();
            taskFired = true;
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        if (position == 1 && newCommentsAvailable) {
            showFabs();
        }
        // Leaving for page 0 pauses any playing video in the rows on screen.
        if (position == 0 && (adapter != null && mLayoutManager != null)) {
            int first = mLayoutManager.findFirstVisibleItemPosition();
            int last = mLayoutManager.findLastVisibleItemPosition();

            // getChildAt indexes attached children from 0, so the loop covers last - first + 1
            // children. For example, first 4 and last 6 visit children 0, 1 and 2; a child that
            // does not have the row layout is ignored by pauseWebViewVideo.
            for (int i = 0; i <= last - first; i++) {
                View child = list.getChildAt(i);
                pauseWebViewVideo(child);
            }
        }
    }

    /**
     * Re-reads the display settings so that changes made elsewhere apply when the user returns.
     * The fast scroller and the system scrollbar are toggled so that only one shows.
     */
    @Override
    public
    void onResume() {
        super.onResume();
        commentsNavigationEnabled = Settings.getBoolean(Settings.KEY_COMMENTS_NAVIGATION);
        fastScrollEnabled = Settings.getBoolean(Settings.KEY_FAST_SCROLL);
        commentsAutoLoading = Settings.getBoolean(Settings.KEY_COMMENTS_AUTO_LOADING);
        imagesEnabled = Settings.getBoolean(Settings.KEY_LOAD_IMAGES, true);
        textSize = Settings.getString(Settings.KEY_TEXT_SIZE, "15");
        loadUnreadOnly = Settings.getBoolean("comment_unread_only");

        if (list != null && fastScroller != null) {
            list.setVerticalScrollBarEnabled(!fastScrollEnabled);
            fastScroller.setVisibility(fastScrollEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs once the annotated views are injected. It reads the feed login, which defaults to the
     * signed-in user, and the target comment id, then wires refresh, scrolling, the fast scroller
     * and the tab shortcut.
     */
    @AfterViews
    public void init() {
        login = getArguments().getString("login", Settings.getString(Settings.KEY_LOGIN));
        commentIdToScroll = getArguments().getString("commentId");

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A user's comment feed is loaded again from its first page.
                if (post == null) {
                    fireTask();
                } else {
                    new CommentsTask(getActivity(), apiPostsListener, post).execute(url);
                }
            }
        });

        // Pauses image loading while flinging, limits pull-to-refresh to the top of the list,
        // loads the next feed page at the end, and toggles the navigation buttons.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int visibleItemCount;
            private int totalItemCount;
            private int pastVisiblesItems;
            private Context context = getActivity();
            final Picasso picasso = Picasso.with(context);

            @Override
            public 
            void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Picasso requests tagged with the activity context are paused only while the list
                // settles after a fling, and resume when it is idle or dragged.
                if (newState != RecyclerView.SCROLL_STATE_IDLE &&
                        newState != RecyclerView.SCROLL_STATE_DRAGGING) {
                    picasso.pauseTag(context);
                } else {
                    picasso.resumeTag(context);
                }

                // Pull-to-refresh is enabled only while the first attached row's top is at or
                // below the list top. An empty list gives 0, so it stays enabled.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ? 0
                                : recyclerView.getChildAt(0).getTop();
                swipeLayout.setEnabled(topRowVerticalPosition >= 0);

                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                // The list end is reached when the visible count plus the first visible position
                // covers the total. For example, 5 visible rows starting at 20 with 25 items gives
                // 25 >= 25.
                if (visibleItemCount + pastVisiblesItems >= totalItemCount) {

                    // The pre-increment turns nextPage 1 into a request for page=2. Pages after
                    // that follow one per completed end-of-list scroll, because moreTaskPushed
                    // blocks repeats until the append path clears it.
                    if (post == null && !moreTaskPushed) {
                        url = "https://garbeto.ru/api/users/" + login
                                + "/comments?page=" + ++nextPage;
                        new CommentsTask(getActivity(), apiPostsListener, post).execute(url);
                        swipeLayout.setRefreshing(true);
                        moreTaskPushed = true;
                    } else {
                        // At the end of a post's comments, or while a feed page is still in
                        // flight, the navigation buttons are hidden.
                        hideFabs();
                        commentsNavVisible = false;
                    }
                } else {
                    // Away from the end, the buttons are shown again once. commentsNavVisible
                    // prevents repeated show calls on each scroll event.
                    if (newCommentsAvailable && !commentsNavVisible) {
                        showFabs();
                        commentsNavVisible = true;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mLayoutManager = new ScrollingLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false, 1000);
        list.setLayoutManager(mLayoutManager);

        fastScroller.setRecyclerView(list);

        // The buttons live in the host activity's layout and may be absent, which is why showFabs
        // and hideFabs check both for null.
        fabUp = (FloatingActionButton) getActivity().findViewById(R.id.fab_up);
        fabDown = (FloatingActionButton) getActivity().findViewById(R.id.fab_down);

        // A click on the second tab while already on page 1 jumps through the list. From any row
        // other than the top it goes to position 0; from the top it goes to the last item and
        // collapses the app bar.
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        if (tabLayout != null) {
            // The TabLayout's first child is the strip that holds the tab views, so child 1 of it
            // is the second tab.
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
            View tab = vg.getChildAt(1);
            if (tab != null) {
                tab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public
                    void onClick(View v) {
                        if (viewPagerPosition == 1) {
                            if (adapter != null) {
                                boolean scrollTop = mLayoutManager.findFirstVisibleItemPosition() != 0;
                                list.scrollToPosition(scrollTop ? 0 : adapter.getItemCount() - 1);
                                if (!scrollTop) {
                                    ((AppBarLayout) getActivity().findViewById(R.id.appbar)).setExpanded(false);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * show() animates the buttons in, while hideFabs sets INVISIBLE directly without animating.
     */
    private void showFabs() {
        if (fabUp != null && fabDown != null) {
            fabUp.show();
            fabDown.show();
        }
    }

    private void hideFabs() {
        if (fabUp != null && fabDown != null) {
            fabUp.setVisibility(View.INVISIBLE);
            fabDown.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes the flags, then picks a source. A post that already carries a comment list
     * delivers it synchronously to onTaskComplete with no spinner. A post without one is fetched
     * from the post or inbox API. Feed mode fetches the first page and resets nextPage to 1, so
     * the result builds a fresh adapter.
     */
    private void fireTask() {
        commentsNavigationEnabled = Settings.getBoolean(Settings.KEY_COMMENTS_NAVIGATION);
        fastScrollEnabled = Settings.getBoolean(Settings.KEY_FAST_SCROLL);
        commentsAutoLoading = Settings.getBoolean(Settings.KEY_COMMENTS_AUTO_LOADING);
        imagesEnabled = Settings.getBoolean(Settings.KEY_LOAD_IMAGES, true);

        isInbox = getArguments().getBoolean("isInbox", false);
        unreadCount = getArguments().getInt("unread", -1);

        if (post != null) {
            url = post.getUrl();

            if (post.getCommentList() != null) {
                onTaskComplete(post.getCommentList());
                return;
            } else {
                url = String.format(isInbox ? Commons.API_INBOX_COMMENTS_URL
                        : Commons.API_POST_COMMENTS_URL, post.getId().replace("p", ""));
                new CommentsTask(getActivity(), apiPostsListener, post).execute(url);
            }
        } else {
            url = "https://garbeto.ru/api/users/" + login + "/comments";
            nextPage = 1;
            new CommentsTask(getActivity(), apiPostsListener, post).execute(url);
        }

        // Reached only by the network paths, because the cached-list path returns before this
        // line.
        swipeLayout.setRefreshing(true);
    }

    /**
     * Builds or extends the list, then records completion and, for a post, marks it read and
     * refreshes the unread counters.
     */
    @Override
    public
    void onTaskComplete(List<Comment> postComments) {
        // isAdded keeps a result that arrives after detach from touching views; the bookkeeping
        // below the block still runs.
        if (postComments != null && isAdded()) {
            // The unread-only filter applies only to posts, so a user's feed is always shown in
            // full.
            if (loadUnreadOnly && post != null)
                postComments = filterNewComments(postComments);

            // nextPage is 1 for the first load and for every reload, so a first-page result builds
            // a fresh adapter. Larger values come only from user-profile paging, and their results
            // are appended.
            if (nextPage == 1) {
                adapter = new CommentsAdapter(postComments);
                adapter.setClickListener(adapterClickListener);
                list.setAdapter(adapter);

                // Clears earlier listeners so repeated first-page loads do not stack detach
                // callbacks.
                list.clearOnChildAttachStateChangeListeners();
                list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                    @Override
                    public
                    void onChildViewAttachedToWindow(View view) {

                    }

                    @Override
                    public
                    void onChildViewDetachedFromWindow(View view) {
                        // A row leaving the window has its videos paused, so they do not keep
                        // playing off screen.
                        pauseWebViewVideo(view);
                    }
                });

                // allComments aliases the adapter's list, so the threshold filter works from the
                // first page as loaded.
                allComments = adapter.getComments();

                // Scrolls to the first row whose id equals the target. If no row matches, the list
                // stays at the top.
                if (commentIdToScroll != null) {
                    for (int i = 0; i < allComments.size(); i++) {
                        if (commentIdToScroll.equals(allComments.get(i).getId())) {
                            list.scrollToPosition(i);
                            break;
                        }
                    }
                }
                setupNewComments();
            } else if (adapter != null && nextPage != 1) {
                int lastItem = adapter.getItemCount();
                adapter.getComments().addAll(postComments);
                adapter.notifyItemRangeInserted(lastItem, postComments.size());
                moreTaskPushed = false;
            }
            swipeLayout.setRefreshing(false);
        }
        // Set even for a null result, so the refresh menu item works again.
        isTaskFinished = true;

        if (isInbox) {
            // The stored unread counter for this post, under the key post plus id, is set to 0.
            Settings.setInt("post" + post.getId(), 0);
        }

        if (post != null) {
            String markAsReadUrl = isInbox ? Commons.API_INBOX_VIEW_URL
                    : Commons.API_POST_VIEW_URL;
            // The result is ignored because no listener is given. All three requests run on the
            // thread-pool executor, so they proceed in parallel rather than queued behind other
            // AsyncTasks.
            new HttpPostTask(getActivity(), null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            String.format(markAsReadUrl, post.getId().replace("p", "")));
            post.setNewComments(0);

            new CountsTask(getActivity())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            Commons.MY_STUFF_COUNTS_URL);
            new CountsTask(getActivity())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            Commons.INBOX_COUNTS_URL);
        }
    }

    /**
     * Follows the row layout by casts from the row root down to the content layout. A view with
     * any other shape throws, and the empty catch turns that into a no-op. Only web views that are
     * direct children of the content layout get the script, which pauses every video element on
     * their page.
     */
    private void pauseWebViewVideo(View view) {
        // Item layout: FrameLayout > CardView > LinearLayout > content LinearLayout
        try {
            FrameLayout root = (FrameLayout) view;
            CardView card = (CardView) root.getChildAt(0);
            LinearLayout mainLayout = (LinearLayout) card.getChildAt(0);
            LinearLayout contentLayout = (LinearLayout) mainLayout.getChildAt(0);
            for (int i = 0; i < contentLayout.getChildCount(); i++) {
                View v = contentLayout.getChildAt(i);
                if (v instanceof WebView) {
                    ((WebView) v).loadUrl("javascript:videos=document.querySelectorAll('video');for(i=0;i<videos.length;i++){videos[i].pause();}");
                }

            }
        } catch (Exception e) {

        }
    }

    /**
     * Reduces a post's comments to the new ones plus their ancestor chains, so replies keep their
     * context, then sorts them with JsonHelper.commentsComparator. Inbox comments first get their
     * original index stored as date order.
     */
    private List<Comment> filterNewComments(List<Comment> postComments) {
        if (isInbox) {
            for (int i = 0; i < postComments.size(); i++) {
                postComments.get(i).setDateOrder(i);
            }
        }
        Set<Comment> unreadComments = new HashSet<>();
        for (Comment c : postComments) {
            // The comment to scroll to counts as unread even if it is not new, so it survives the
            // filter.
            if (c.isNew() || commentIdToScroll != null && commentIdToScroll.equals(c.getId())) {
                unreadComments.add(c);
            }
        }

        // Nothing new means nothing to filter, so the full list is shown.
        if (unreadComments.size() == 0) {
            return postComments;
        }

        // With a target id set and exactly one collected comment, the full list is returned
        // instead of a one-item list.
        if (commentIdToScroll != null && unreadComments.size() == 1) {
            return postComments;
        }

        // When every comment is already unread, no ancestors need adding. The set is copied before
        // iterating because addAll changes it inside the loop.
        if (unreadComments.size() < postComments.size()) {
            for (Comment c : new ArrayList<>(unreadComments)) {
                List<Comment> parents = new ArrayList<>();
                getParent(c.getParentId(), postComments, parents);
                unreadComments.addAll(parents);
            }
        }

        // Set iteration order is arbitrary, so the collected comments are sorted back into thread
        // order.
        List<Comment> unreadCommentList = new ArrayList<>(unreadComments);

        Collections.sort(unreadCommentList, JsonHelper.commentsComparator);
        return unreadCommentList;
    }

    /**
     * Walks up the reply chain by recursion and stops at parent id "0". For example, C3's parent
     * id C2 adds C2, and C2's parent C1 adds C1; C1's parent "0" ends it. Results go into the
     * given list, and callers use that list rather than the return value.
     */
    private List<Comment> getParent(String parentId, List<Comment> postComments, List<Comment> parents) {
        for (Comment c : postComments) {
            if (parentId.equals(c.getId())) {
                parents.add(c);

                parentId = c.getParentId();
                if (!"0".equals(parentId)) {
                    getParent(parentId, postComments, parents);
                }
            }
        }
        return parents;
    }

    /**
     * Runs only when comment navigation is enabled. It collects the adapter positions of new
     * comments in ascending order and wires the up and down buttons to step through them; a long
     * press jumps to the first or last row.
     */
    private void setupNewComments() {
        if (commentsNavigationEnabled) {
            int counter = 0;
            final List<Integer> newComments = new LinkedList<>();
            for (Comment c : Utils.safeList(adapter.getComments())) {
                if (c != null && c.isNew()) {
                    newComments.add(counter);
                    if (c.getDate().before(firstUnreadCommentDate)) {
                        firstUnreadCommentDate = c.getDate();
                    }
                }
                counter++;
            }

            if (!newComments.isEmpty()) {
                newCommentsAvailable = true;
                fabUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public
                    void onClick(View v) {
                        // Takes the nearest new comment above the first visible row. For example,
                        // with new comments at 3, 10 and 25 and row 10 at the top, the up button
                        // goes to 3 and the down button to 25.
                        int position = getPreviousNewCommentPosition(newComments,
                                mLayoutManager.findFirstVisibleItemPosition());
                        if (position != -1) {
                            mLayoutManager.scrollToPositionWithOffset(position, 0);
                        }
                    }
                });

                fabUp.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public
                    boolean onLongClick(View v) {
                        list.scrollToPosition(0);
                        return false;
                    }
                });

                fabDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public
                    void onClick(View v) {
                        int position = getNextNewCommentPosition(newComments,
                                mLayoutManager.findFirstVisibleItemPosition());
                        if (position != -1) {
                            mLayoutManager.scrollToPositionWithOffset(position, 0);
                        }
                    }
                });

                fabDown.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                        return false;
                    }
                });

                // The buttons appear at once only if this page is showing; otherwise
                // onPageSelected shows them later.
                if (viewPagerPosition == 1) {
                    showFabs();
                }
            }
        }
    }

    /**
     * Relies on the ascending order built in setupNewComments. It returns the first position
     * strictly below the current one, or -1 when none is left.
     */
    private int getNextNewCommentPosition(List<Integer> comments, int current) {
        for (int i : comments) {
            if (i > current) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans backward for the last position strictly above the current one, returning -1 when none
     * exists.
     */
    private int getPreviousNewCommentPosition(List<Integer> comments, int current) {
        for (int i = comments.size() - 1; i >= 0; i--) {
            if (comments.get(i) < current) {
                return comments.get(i);
            }
        }
        return -1;
    }

    /**
     * Stops the spinner only if it is running, then shows the shared error toast.
     */
    @Override
    public
    void onTaskFailed(Exception e) {
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
        Utils.showErrorToast(getActivity());
    }

    /**
     * Expanding search shows the up and down items and starts a fresh hit list. Collapsing
     * invalidates the menu so onPrepareOptionsMenu hides them again.
     */
    @Override
    public
    void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.comment, menu);
        searchItem = menu.findItem(R.id.menu_search);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public
            boolean onMenuItemActionExpand(MenuItem item) {
                searchViewExpanded = true;
                // onQueryTextChange clears this list, so it relies on the expansion having created
                // it first.
                foundedComments = new LinkedList<>();
                menu.findItem(R.id.search_down).setVisible(true);
                menu.findItem(R.id.search_up).setVisible(true);
                return true;
            }

            @Override
            public
            boolean onMenuItemActionCollapse(MenuItem item) {
                searchViewExpanded = false;
                getActivity().invalidateOptionsMenu();
                return true;
            }
        });

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public
            boolean onQueryTextSubmit(String query) {
                // Submitting hides the keyboard and jumps to the next hit from the current
                // iterator.
                textToSearch = query.toLowerCase();
                Utils.hideKeyboard(getActivity());
                if (foundedCommentsIterator != null && foundedCommentsIterator.hasNext()) {
                    highlightText(foundedCommentsIterator.next());
                }
                return false;
            }

            @Override
            public
            boolean onQueryTextChange(String newText) {
                // Queries shorter than 3 characters are ignored, and the previous hits stay in
                // place.
                if (newText.length() < 3) {
                    return false;
                }
                textToSearch = newText.toLowerCase();
                if (adapter != null) {
                    foundedComments.clear();
                    // A linear, case-insensitive scan over each comment's raw text and author. The
                    // iterator then restarts at the first hit.
                    int count = adapter.getItemCount();
                    for (int i = 0; i < count; i++) {
                        Comment c = adapter.getComments().get(i);
                        if (c.getText().toLowerCase().contains(newText.toLowerCase()) ||
                                c.getAuthor().toLowerCase().contains(newText.toLowerCase())) {
                            foundedComments.add(i);
                        }
                    }

                    foundedCommentsIterator = foundedComments.listIterator();
                }
                return false;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public
            void onFocusChange(View v, boolean hasFocus) {
                // Losing focus collapses the search view and hides the step items.
                if (!hasFocus) {
                    searchItem.collapseActionView();
                    menu.findItem(R.id.search_down).setVisible(false);
                    menu.findItem(R.id.search_up).setVisible(false);
                }
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * In post mode the load-all and load-unread items are mutually exclusive. Posting needs a
     * post, and the threshold item is hidden in the inbox.
     */
    @Override
    public
    void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_load_all).setVisible(loadUnreadOnly && post != null);
        menu.findItem(R.id.menu_load_unread).setVisible(!loadUnreadOnly && post != null);
        menu.findItem(R.id.search_down).setVisible(searchViewExpanded);
        menu.findItem(R.id.search_up).setVisible(searchViewExpanded);
        menu.findItem(R.id.menu_comment).setVisible(post != null);
        menu.findItem(R.id.menu_refresh).setVisible(Settings.getBoolean(Settings.KEY_REFRESH_BUTTON));
        menu.findItem(R.id.menu_search).setVisible(Settings.getBoolean(Settings.KEY_COMMENTS_SEARCH));
        menu.findItem(R.id.menu_threshold).setVisible(!isInbox);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public
    boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.menu_comment) {
            postComment(null);
        } else if (i == R.id.menu_refresh) {
            // Ignores the refresh item while a load is running. The flag is set back in
            // onTaskComplete or in apiPostsListener's failure path.
            if (isTaskFinished) {
                isTaskFinished = false;
                fireTask();
            }
        } else if (i == R.id.menu_load_all) {
            // Switching between all and unread reloads. A post that carries a cached list is
            // simply re-run through onTaskComplete with the new filter.
            loadUnreadOnly = false;
            firedFromMenu = true;
            fireTask();
        } else if (i == R.id.menu_load_unread) {
            loadUnreadOnly = true;
            firedFromMenu = true;
            fireTask();
        } else if (i == R.id.menu_threshold) {
            Bundle args = new Bundle();
            args.putInt("selected", threshold);
            NumberPickerDialog dialog = new NumberPickerDialog();
            dialog.setArguments(args);
            dialog.setListener(new NumberPickerDialog.NumberPickerListener() {
                @Override
                public
                void valueSelected(int value) {
                    // Worked example: a pick of 45 gives -5, keeping ratings of -4 and up. The
                    // filtered list becomes a new adapter, so allComments stays untouched.
                    threshold = value - 50;
                    if (adapter != null && allComments != null) {
                        List<Comment> filteredComments = new LinkedList<>();
                        for (Comment c : allComments) {
                            if (c.getRating() > threshold) {
                                filteredComments.add(c);
                            }
                        }
                        adapter = new CommentsAdapter(filteredComments);
                        adapter.setClickListener(adapterClickListener);
                        list.setAdapter(adapter);
                        // The navigation buttons now step through the new comments of this list.
                        newCommentsAvailable = false;
                        hideFabs();
                        setupNewComments();
                    }
                }
            });
            dialog.show(getActivity().getSupportFragmentManager(), "numberPicker");
        } else if (i == R.id.search_down) {
            // Per ListIterator, a previous() right after next() returns the same hit again, so the
            // first change of direction repeats the current comment.
            if (foundedCommentsIterator != null && foundedCommentsIterator.hasNext()) {
                highlightText(foundedCommentsIterator.next());
            }
        } else if (i == R.id.search_up) {
            if (foundedCommentsIterator != null && foundedCommentsIterator.hasPrevious()) {
                highlightText(foundedCommentsIterator.previous());
            }
        } else if (i == R.id.menu_search) {
            MenuItemCompat.expandActionView(searchItem);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Scrolls the hit to the top and, after 200 ms so the layout can settle, finds its row among
     * the attached children. If the row is not attached yet, nothing is highlighted.
     */
    private void highlightText(final int pos) {
        Utils.hideKeyboard(getActivity());
        mLayoutManager.scrollToPositionWithOffset(pos, 0);
        list.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Converts the adapter position to a child index. For example, hit 12 with row 12
                // first visible gives child 0.
                int position = pos - mLayoutManager.findFirstVisibleItemPosition();
                View listItem = list.getChildAt(position);
                if (listItem != null) {
                    LinearLayout root = (LinearLayout) listItem.findViewById(R.id.content_layout);
                    highlight(root, textToSearch);
                    Utils.highlightTextView((TextView) listItem.findViewById(R.id.signature), textToSearch, getResources().getColor(R.color.orange));
                }
            }
        }, 200);
    }

    /**
     * Highlights only direct TextView children, so text inside a spoiler's nested layout is not
     * reached.
     */
    private void highlight(LinearLayout root, String query) {
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View textView = root.getChildAt(i);
            if (textView instanceof TextView) {
                Utils.highlightTextView((TextView) textView, query, getResources().getColor(R.color.orange));
            }
        }
    }

    /**
     * Request code 1 matches the target set in postComment. Result code 1 carries the draft text
     * to keep.
     */
    @Override
    public
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == 1) {
                retainedComment = data.getStringExtra("commentText");
                Log.d("", "Comment text = " + retainedComment);
            }
        }
    }

    /**
     * A reply starts with the parent's author and a comma; a retained draft replaces that prefix.
     * The dialog hands its text back through the Handler, and empty text sends nothing.
     */
    private void postComment(final Comment parent) {
        CommentDialog dialog = new CommentDialog();

        Bundle args = new Bundle();
        if (parent != null) {
            args.putString("text", parent.getAuthor() + ", ");
        }
        if (retainedComment != null && !retainedComment.isEmpty()) {
            args.putString("text", retainedComment);
        }
        args.putBoolean("no_title", true);
        dialog.setArguments(args);
        dialog.setHandler(new Handler() {
            @Override
            public
            void handleMessage(Message inputMessage) {
                CommentDialog.CommentMessage commentMessage = (CommentDialog.CommentMessage) inputMessage.obj;
                if (!commentMessage.message.isEmpty()) {
                    sendComment(commentMessage.message, parent);
                }
            }
        });
        dialog.setTargetFragment(this, 1);
        dialog.show(getActivity().getSupportFragmentManager(), "comment");
    }

    /**
     * Posts a JSON body, adding the parent id for replies. On success the returned comment is
     * parsed and inserted: after its parent (for example, parent at 7 gives position 8) or at the
     * end for a top-level comment. If no adapter exists yet, it becomes a one-item list.
     */
    private void sendComment(String message, final Comment parent) {
        JSONObject commentJson = new JSONObject();
        try {
            commentJson.put("body", message);
            if (parent != null) {
                commentJson.put("parent_comment_id", parent.getId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpPostTask commentTask = new HttpPostTask(getActivity(), new TaskListener<String>() {

            @Override
            public void
            onTaskComplete(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Parsing is given the post author and the signed-in login along with the JSON
                    // object.
                    Comment comment = JsonHelper.jsonToComment(jsonObject, post.getAuthor(), Settings.getString(Settings.KEY_LOGIN));
                    if (adapter != null) {
                        int position = parent == null ? adapter.getItemCount() : parent.getPosition() + 1;
                        adapter.getComments().add(position, comment);
                        adapter.notifyItemInserted(position);
                        list.scrollToPosition(position);
                    } else {
                        List<Comment> comments = new ArrayList<>();
                        comments.add(comment);
                        adapter = new CommentsAdapter(comments);
                        adapter.setClickListener(adapterClickListener);
                        list.setAdapter(adapter);
                    }
                    Utils.showToast(getActivity(), "Yarrr!");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                swipeLayout.setRefreshing(false);
            }

            @Override
            public 
            void onTaskFailed(Exception ex) {
                swipeLayout.setRefreshing(false);
                Utils.showErrorToast(getActivity());
            }
        });
        commentTask.setBody(commentJson.toString());
        commentTask.addHeader("Content-Type", "application/json");
        // The URL is chosen by inbox mode, and the post id has its p characters removed as in
        // fireTask.
        commentTask.execute(String.format(isInbox ? Commons.API_POST_INBOX_COMMENT_URL
                : Commons.API_POST_COMMENT_URL, post.getId().replace("p", "")));
        swipeLayout.setRefreshing(true);
    }

    /**
     * Item ids 3 to 10 map to the cases in the adapter's onMenuItemClick, and the counter keeps
     * insertion order. Vote and voters items are left out in the inbox, and reply is left out in
     * feed mode.
     */
    private
    void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        int counter = 1;
        if (!isInbox) {
            popup.getMenu().add(0, 3, counter++, "Плюс");
            popup.getMenu().add(0, 4, counter++, "Минус");
        }
        popup.getMenu().add(0, 5, counter++, "Автор");
        if (post != null) {
            popup.getMenu().add(0, 6, counter++, "Ответить");
        }
        if (!isInbox) {
            popup.getMenu().add(0, 7, counter++, "Рейтинг");
        }
        popup.getMenu().add(0, 8, counter++, "Ссылка");
        popup.getMenu().add(0, 9, counter++, "Скопировать");

        // The images item appears only when the raw text contains an img tag.
        if (adapter.clickedComment.getText().contains("<img")) {
            popup.getMenu().add(0, 10, counter++, "Картинки");
        }
        if (adapter.clickedComment.isPlusVoted()) {
            // Disables the items at indices 0 and 1, which hold the plus and minus items outside
            // the inbox.
            popup.getMenu().getItem(0).setEnabled(false);
        }
        if (adapter.clickedComment.isMinusVoted()) {
            popup.getMenu().getItem(1).setEnabled(false);
        }
        popup.setOnMenuItemClickListener(adapter);
        popup.show();
    }

    /**
     * Offers two actions for one image URL: index 0 opens it in a browser, and any other choice
     * downloads it.
     */
    private
    void imageActionDialog(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(new String[]{"Открыть в браузере", "Скачать"}, new DialogInterface.OnClickListener() {
            public
            void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                } else {
                    Utils.downloadImage(getActivity(), url);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Holds the list shown, which allComments may alias, and the comment the popup acts on. Theme
     * colors, paddings, typeface and screen width are resolved once per adapter; each new adapter
     * from a reload or threshold change reads them again.
     */
    public
    class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> implements PopupMenu.OnMenuItemClickListener {

        private List<Comment> comments;
        private RecycleViewClickListener clickListener;
        private Comment clickedComment;
        private int cardBackgroundResourceId = 0;
        private int cardBackgroundRedResourceId = 0;
        private int voteIconResourceId = 0;
        private int textColor = 0;
        private int newTextColor = 0;
        private Resources resources;
        private int padding4dp;
        private int padding8dp;
        private float density;
        private int screenDpWidth;
        private
        Drawable gifDrawable;
        private Drawable playDrawable;

        private Typeface typeface;
        private boolean html5VideoEnabled;

        private URLSpanConverter urlSpanConverter;

        public
        CommentsAdapter(List<Comment> comments) {
            this.comments = comments;
            // The order of these attributes fixes indices 0 to 4 in the getResourceId calls below.
            TypedArray attrs = getActivity().getTheme().obtainStyledAttributes(new int[]{
                    R.attr.card_background,
                    R.attr.card_background_red,
                    R.attr.icon_vote_,
                    R.attr.comment_text_color,
                    R.attr.comment_text_color_new});
            cardBackgroundResourceId = attrs.getResourceId(0, 0);
            cardBackgroundRedResourceId = attrs.getResourceId(1, 0);
            voteIconResourceId = attrs.getResourceId(2, 0);
            textColor = attrs.getResourceId(3, 0);
            newTextColor = attrs.getResourceId(4, 0);

            attrs.recycle();

            resources = getResources();

            padding4dp = resources.getDimensionPixelOffset(R.dimen.padding_4dp);
            padding8dp = resources.getDimensionPixelOffset(R.dimen.padding_8dp);

            density = resources.getDisplayMetrics().density;

            // Screen width in dp, from which onBindViewHolder derives each image's maximum width.
            screenDpWidth = getActivity().getResources().getConfiguration().screenWidthDp;

            gifDrawable = resources.getDrawable(R.drawable.ic_gif_white_24dp);
            playDrawable = resources.getDrawable(R.drawable.ic_play_circle_outline_white_24dp);

            // The typeface asset path comes from the settings, with Roboto Regular as the default.
            typeface = Typeface.createFromAsset(getActivity().getAssets(), Settings.getString(Settings.KEY_TEXT_TYPEFACE, "fonts/Roboto-Regular.ttf"));

            html5VideoEnabled = Settings.getBoolean(Settings.KEY_PLAY_HTML_5, true);

            urlSpanConverter = new URLSpanConverter();
        }

        public void setClickListener(RecycleViewClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public
        int getItemCount() {
            // A null list counts as empty, so the RecyclerView shows no rows.
            return comments != null ? comments.size() : 0;
        }

        public
        Comment getItem(int position) {
            // A row without a position (-1, while the list changes) has no comment.
            if (position >= 0 && position < getItemCount()) {
                return comments.get(position);
            }
            return null;
        }

        @Override
        public
        CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.comment_item, viewGroup, false);
            return new CommentViewHolder(v);
        }

        public class CommentViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnTouchListener {

            protected FrameLayout root;
            protected TextView signature;
            protected TextView rating;
            protected CardView card;
            protected ImageButton more;
            protected LinearLayout ratingLayout;
            protected LinearLayout contentLayout;
            protected ImageView ratingIcon;

            public CommentViewHolder(View v) {
                super(v);
                root = (FrameLayout) v.findViewById(R.id.comment_root);
                signature = (TextView) v.findViewById(R.id.signature);
                rating = (TextView) v.findViewById(R.id.rating);
                card = (CardView) v.findViewById(R.id.card);
                more = (ImageButton) v.findViewById(R.id.nav_more);
                ratingLayout = (LinearLayout) v.findViewById(R.id.rating_layout);
                contentLayout = (LinearLayout) v.findViewById(R.id.content_layout);
                ratingIcon = (ImageView) v.findViewById(R.id.rating_icon);
                more.setOnClickListener(this);
                ratingIcon.setOnClickListener(this);
                contentLayout.setOnTouchListener(this);
            }

            @Override
            public void onClick(View v) {
                clickListener.onItemClick(getAdapterPosition(), v, this);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return clickListener.onItemTouch(getAdapterPosition(), v, this, event);
            }
        }

        /**
         * Builds one selectable text fragment: size parsed from the textSize setting in sp, HTML
         * converted to spans, and URL spans replaced through urlSpanConverter. New comments get
         * the theme's new-text color.
         */
        private RobotoTextView getAdapterTextView(Comment comment, String text) {
            RobotoTextView tv = (RobotoTextView) inflater.inflate(R.layout.text_view, null);
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setPadding(padding8dp, padding4dp, padding8dp, 0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.valueOf(textSize));
            tv.setTypeface(typeface);
            tv.setTextIsSelectable(true);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(RichTextUtils.replaceAll(Html.fromHtml(text), URLSpan.class, urlSpanConverter));
            tv.setTextColor(comment.isNew() ? resources.getColor(newTextColor) : resources.getColor(textColor));

            return tv;
        }

        /**
         * Opens the preview with the YouTube URL when playback is enabled and the tag is set, and
         * otherwise with the image source.
         */
        View.OnClickListener showImageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String src = v.getTag(R.id.imageUrl).toString();
                Object videoUrl = v.getTag(R.id.videoUrl);
                boolean playYouTube = Settings.getBoolean(Settings.KEY_PLAY_YOUTUBE, true);
                Utils.showPreviewFragment(getActivity(), playYouTube && videoUrl != null ? videoUrl.toString() : src);
            }
        };

        /**
         * Sends the image's external link to any app that handles a view intent.
         */
        View.OnClickListener openUrlListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = v.getTag(R.id.externalImageUrl).toString();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(i);
            }
        };

        /**
         * Sizes an image from its declared attributes. The default height is density * maxWidth,
         * square to the width: for example, 360 dp at density 2 gives 720 px. When
         * Utils.lessThan200 accepts the width, the view width is twice the declared value in px,
         * and margins are added on all sides.
         */
        private ImageView getAdapterImageView(String src, String width, String height, int maxWidth, String externalUrl) {
            DynamicImageView imageView = new DynamicImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.height = (int) (density * maxWidth);
            params.setMargins(0, 0, 0, padding4dp);

            boolean lessThan200 = Utils.lessThan200(width);

            if (lessThan200) {
                params.width = Integer.parseInt(width) * 2;
                params.setMargins(padding8dp, padding8dp, padding8dp, padding8dp);
            }

            if (!Utils.isNullOrEmpty(width) && !Utils.isNullOrEmpty(height)) {
                // When both dimensions are known, height follows the aspect ratio of the width
                // drawn. For example, width 400, height 300, 360 dp and density 2 give
                // 360 * 0.75 * 2 = 540 px; a small image takes its doubled width instead.
                params.height =
                        (int) ((lessThan200 ? params.width / density : maxWidth) * ((float) Integer.parseInt(height) / Integer.parseInt(width)) * density);
            }

            boolean playYouTube = Settings.getBoolean(Settings.KEY_PLAY_YOUTUBE, true);

            // Images with no external link, or with a YouTube link while playback is enabled, open
            // the preview; the YouTube URL is tagged for it. Any other link opens externally.
            if (externalUrl == null || externalUrl.isEmpty() || (playYouTube && externalUrl.contains("youtube"))) {
                if (externalUrl != null && externalUrl.contains("youtube")) {
                    imageView.setTag(R.id.videoUrl, externalUrl);
                }
                imageView.setTag(R.id.imageUrl, src);
                imageView.setOnClickListener(showImageListener);
            } else {
                imageView.setTag(R.id.externalImageUrl, externalUrl);
                imageView.setOnClickListener(openUrlListener);
            }

            imageView.setLayoutParams(params);

            // Only larger images get the placeholder background while Picasso loads.
            if (!lessThan200) {
                imageView.setBackgroundResource(R.drawable.image_placeholder);
            }

            if (imagesEnabled) {
                // YouTube thumbnails get a play overlay and GIFs a GIF overlay; other images load
                // plain.
                if (playYouTube && externalUrl.contains("youtube")) {
                    Picasso.with(getActivity())
                            .load(src)
                            .transform(new OverlayTransformation(getContext(), playDrawable))
                            .into(imageView);
                } else if (src.endsWith(".gif")) {
                    Picasso.with(getActivity())
                            .load(src)
                            .transform(new OverlayTransformation(getContext(), gifDrawable))
                            .into(imageView);
                } else {
                    Picasso.with(getActivity())
                            .load(src)
                            .into(imageView);
                }
            } else {
                // With image loading off, only the placeholder is shown, and its click still opens
                // the preview or link.
                imageView.setBackgroundResource(R.drawable.image_placeholder);
            }
            return imageView;
        }

        /**
         * Rows are recycled, so each bind clears the content layout and rebuilds it. In post mode
         * the nesting level is capped at 10 and indents the row: for example, level 3 with
         * padding8dp of 16 px gives 48 px.
         */
        @Override
        public
        void onBindViewHolder(final CommentViewHolder holder, final int position) {
            final Comment comment = comments.get(position);
            if (comment != null) {
                holder.contentLayout.removeAllViews();

                int childMargin = 0;
                if (post != null) {
                    if (comment.level > 10) {
                        comment.setLevel(10);
                    }
                    childMargin = comment.level * padding8dp;
                    holder.root.setPadding(childMargin, 0, 0, 0);
                }
                // The pixel paddings are taken in dp from screenDpWidth; the result is passed on
                // as the image width in dp.
                int maxWidth = screenDpWidth - (int) ((childMargin + padding8dp) / density);

                // The content width already accounts for the indentation, so deeper replies get
                // narrower images.
                List<View> views =
                        getCommentViews(holder, comment, comment.getText(), maxWidth);
                for (View v : views) {
                    holder.contentLayout.addView(v);
                }
                if (isInbox) {
                    holder.ratingLayout.setVisibility(View.GONE);
                } else {
                    holder.rating.setText(comment.getRating() + "");
                    holder.rating.setTypeface(typeface);

                    // Voted comments get the theme accent tint. Otherwise the icon and filter are
                    // reset, because a recycled row may still carry a previous tint.
                    if (comment.isPlusVoted() || comment.isMinusVoted()) {
                        int accent = Utils.getThemeAccentColor(getActivity());
                        holder.ratingIcon.setColorFilter(ContextCompat.getColor(getActivity(), accent));
                    } else {
                        holder.ratingIcon.setImageResource(voteIconResourceId);
                        holder.ratingIcon.setColorFilter(null);
                    }
                }

                holder.signature.setText(Html.fromHtml(comment.getSignature() + " " +
                        dateFormat.format(comment.getDate())));
                holder.signature.setTypeface(typeface);

                // New comments get the theme's red card background.
                holder.card.setCardBackgroundColor(comment.isNew()
                        ? resources.getColor(cardBackgroundRedResourceId)
                        : resources.getColor(cardBackgroundResourceId));
            }
        }

        /**
         * Splits a comment into views in reading order. Spoilers are cut out of clearText first,
         * so images and videos inside them are not found at top level. Images and, when enabled,
         * videos are then collected, and the text between them comes from splitting on the
         * combined pattern. Spoiler contents are built recursively.
         */
        private List<View> getCommentViews(CommentViewHolder holder, Comment comment, String text, int maxWidth) {
            List<View> result = new ArrayList<>();
            List<String> matches = new ArrayList<>();
            String clearText = text;
            Matcher matcher = SPOILER_PATTERN.matcher(text);
            while (matcher.find()) {
                String spoiler = matcher.group();
                matches.add(spoiler);
                clearText = clearText.replace(spoiler, "");
            }

            Matcher matcher1 = IMAGE_PATTERN.matcher(clearText);
            while (matcher1.find()) {
                matches.add(matcher1.group(1));
            }
            if (html5VideoEnabled) {
                Matcher matcher2 = VIDEO_PATTERN.matcher(clearText);
                while (matcher2.find()) {
                    matches.add(matcher2.group());
                }
                Matcher matcher3 = VIDEO_TAG_PATTERN.matcher(clearText);
                while (matcher3.find()) {
                    matches.add(matcher3.group());
                }
            }
            if (!matches.isEmpty()) {
                String splitPattern =
                        SPOILER_PATTERN.pattern()
                                + "|" + IMAGE_PATTERN.pattern();
                if (html5VideoEnabled) {
                    splitPattern +=
                            "|" + VIDEO_PATTERN.pattern()
                                    + "|" + VIDEO_TAG_PATTERN.pattern();
                }
                // The split runs on the original text, so spoilers act as separators too. Pieces
                // that are empty once the HTML is stripped are dropped.
                String[] part = text.split(splitPattern);
                for (String p : part) {
                    if (!Html.fromHtml(p).toString().isEmpty()) {
                        matches.add(p);
                    }
                }
            } else {
                matches.add(text);
            }

            // A TreeMap keyed by the first index of each fragment in the original text restores
            // reading order after spoilers, images, videos and text were collected in separate
            // passes. A fragment that occurs again takes its next occurrence's index.
            Map<Integer, String> occurences = new TreeMap<Integer, String>();
            for (String m : matches) {
                // Repeated fragments get distinct keys. For example, in a<img src=x>a the first a
                // gets index 0, and the second finds 0 taken and moves on to index 12.
                int index = text.indexOf(m);
                while (index != -1 && occurences.containsKey(index)) {
                    index = text.indexOf(m, index + 1);
                }
                occurences.put(index, m);
            }

            for (Integer key : occurences.keySet()) {
                String m = occurences.get(key);
                try {
                    // The spoiler's views go into a wrapper that starts INVISIBLE; its id is its
                    // hash code, and the button's tag holds the same value. Toggling switches
                    // between INVISIBLE and VISIBLE, so hidden content still takes layout space.
                    if (m.startsWith("<spoiler>")) {
                        List<View> views =
                                getCommentViews(holder, comment,
                                        m.replace("<spoiler>", "").replace("</spoiler>", ""), maxWidth);
                        if (views == null || views.isEmpty()) {
                            continue;
                        }
                        LinearLayout spoilerRoot = new LinearLayout(getActivity());
                        spoilerRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        spoilerRoot.setOrientation(LinearLayout.VERTICAL);
                        spoilerRoot.setVisibility(View.INVISIBLE);
                        spoilerRoot.setId(spoilerRoot.hashCode());
                        AppCompatButton button = new AppCompatButton(getActivity());
                        button.setText("Спойлер - показать содержимое");
                        button.setPadding(padding4dp, padding4dp, padding4dp, padding4dp);
                        button.setTag(spoilerRoot.hashCode());
                        for (View v : views) {
                            spoilerRoot.addView(v);
                        }
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public
                            void onClick(View v) {
                                // The click looks the wrapper up by that id from the fragment's
                                // root view.
                                int id = (int) v.getTag();
                                LinearLayout l = (LinearLayout) getView().findViewById(id);
                                // collapsed is true while the content is visible, so this click
                                // hides it and restores the show label.
                                boolean collapsed = l.getVisibility() == View.VISIBLE;
                                l.setVisibility(collapsed ? View.INVISIBLE : View.VISIBLE);
                                ((AppCompatButton) v).setText(collapsed
                                        ? "Спойлер - показать содержимое"
                                        : "Спойлер - скрыть содержимое");
                            }
                        });
                        result.add(button);
                        result.add(spoilerRoot);
                    } else if (m.startsWith("<img")) {
                        // Reads src, width, height and url from the first img element; jsoup
                        // returns an empty string for any attribute that is missing.
                        Document doc = Jsoup.parse(m);
                        Element p = doc.select("img").first();
                        result.add(getAdapterImageView(p.attr("src"), p.attr("width"),
                                p.attr("height"), maxWidth, p.attr("url")));
                    } else if (html5VideoEnabled && (m.matches(VIDEO_PATTERN.pattern()) || m.matches(VIDEO_TAG_PATTERN.pattern()))) {
                        // Each video fragment gets its own JavaScript-enabled WebView that loads
                        // the HTML built by Utils. LinksCatcher handles link loads, and the text
                        // size setting becomes the default font size.
                        String videoHtml = Utils.getVideoHtml(Utils.getVideoUrl(m));
                        WebView wv = new WebView(getActivity());
                        wv.getSettings().setDefaultFontSize(Integer.parseInt(textSize));
                        wv.getSettings().setJavaScriptEnabled(true);
                        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
                        wv.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
                        wv.getSettings().setDomStorageEnabled(true);
                        wv.setWebChromeClient(new WebChromeClient());
                        wv.setWebViewClient(LinksCatcher.Instance());
                        wv.loadDataWithBaseURL("", videoHtml, "text/html", "UTF-8", null);
                        result.add(wv);
                    } else {
                        // The holder is the touch listener so that taps and double taps on the
                        // text reach the shared gesture detector.
                        RobotoTextView textView = getAdapterTextView(comment, m);
                        textView.setOnTouchListener(holder);
                        result.add(textView);
                    }
                } catch (Exception e) {
                    Log.d("Garbeto", "Exception on comment compose...");
                    e.printStackTrace();
                }
            }

            return result;
        }

        public List<Comment> getComments() {
            return comments;
        }

        /**
         * Handles popup item ids 3 to 10 from showPopupMenu, acting on clickedComment.
         */
        @Override
        public
        boolean onMenuItemClick(final MenuItem item) {
            switch (item.getItemId()) {
                // Both votes post to the vote URL with a body of 1 or -1. On success the new
                // rating is read from comment.rating in the response and the vote flags are set.
                // The whole list is then redrawn so the tint and count update.
                case 3:
                case 4:
                    HttpPostTask ratingTask = new HttpPostTask(getActivity(), new TaskListener<String>() {
                        @Override
                        public
                        void onTaskComplete(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int rating = Integer.parseInt(jsonObject.getJSONObject("comment").getString("rating"));
                                clickedComment.setPlusVoted(item.getItemId() == 3);
                                clickedComment.setMinusVoted(item.getItemId() == 4);
                                clickedComment.setRating(rating);
                                Utils.showToast(getActivity(), item.getItemId() == 3 ? "Плюс" : "Минус");
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.showErrorToast(getActivity());
                            }
                        }

                        @Override
                        public
                        void onTaskFailed(Exception e) {
                            Utils.showErrorToast(getActivity());
                        }
                    });
                    ratingTask.setBody("{\"vote\": " + (item.getItemId() == 3 ? "1" : "-1") + "}");
                    ratingTask.addHeader("Content-Type", "application/json");
                    ratingTask.execute(String.format(
                            Commons.API_COMMENT_VOTE_URL, clickedComment.getId()));
                    return true;
                case 5:
                    // Opens the author's profile with the login encoded by Utils.encodeString.
                    Intent intent = new Intent(getActivity(), ProfileActivity_.class);
                    intent.putExtra("login", Utils.encodeString(clickedComment.getAuthor()));
                    startActivity(intent);
                    return true;
                case 6:
                    postComment(clickedComment);
                    return true;
                case 7:
                    // Posts a form body with the comment id, offset 0 and limit 9999 to the voters
                    // URL. PostGetRatingListener handles the reply.
                    new HttpPostTask(getActivity(), new PostGetRatingListener(getActivity()),
                            "comment=" + clickedComment.getId() + "&offset=0&limit=9999")
                            .execute(Commons.POST_VOTERS_URL);
                    return true;
                case 8:
                    // Builds a permalink as post URL + "#" + comment id; in a user's comment feed,
                    // where post is null, the post's link is made from the comment's post id.
                    Utils.copyToClipboard(getActivity(), (post != null ? post.getUrl()
                            : "https://garbeto.ru/comments/" + clickedComment.getPostId() + "/") + "#" + clickedComment.getId());
                    return true;
                // Copies the comment as plain text, with HTML tags stripped by Html.fromHtml.
                case 9:
                    Utils.copyToClipboard(getActivity(), Html.fromHtml(clickedComment.getText()).toString());
                    return true;
                case 10:
                    // Collects every img source in the comment. One image goes straight to
                    // imageActionDialog, and several are listed first so the user can choose.
                    Document doc = Jsoup.parse(clickedComment.getText());
                    Elements elements = doc.select("img");
                    final List<String> links = new LinkedList<>();
                    for (Element p : elements) {
                        links.add(p.attr("src"));
                    }
                    if (!links.isEmpty()) {
                        if (links.size() > 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setItems(links.toArray(new String[links.size()]), new DialogInterface.OnClickListener() {
                                public
                                void onClick(DialogInterface dialog, int which) {
                                    imageActionDialog(links.get(which));
                                }
                            });
                            builder.create().show();
                        } else {
                            imageActionDialog(links.get(0));
                        }
                    }
                    return true;
                default:
                    // Unknown ids are reported as not handled.
                    return false;
            }
        }
    }
}
