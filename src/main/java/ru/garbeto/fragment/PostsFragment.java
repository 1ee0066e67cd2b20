/*
 * Shows a paged, pull-to-refresh list of posts loaded from a feed URL taken from the fragment
 * arguments or, when there are none, from the host activity's intent. A PostsTask fetches each
 * page and reports to onTaskComplete or onTaskFailed. createAdapter then either builds a fresh
 * PostsAdapter (first page or refresh) or appends to the current one, and advances nextPage. The
 * fields nextPage, updateTaskFired and moreTaskPushed are shared by the scroll listener, the
 * refresh paths and createAdapter, and decide whether a result replaces or extends the list. The
 * inner adapter binds each post to a card with text, media, counters and popup menus whose choices
 * send favourite, my-stuff, vote and voter-list requests for the post last tapped.
 */
package ru.garbeto.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.Serializable;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garbeto.MainActivity;
import ru.garbeto.PostsActivity_;
import ru.garbeto.R;
import ru.garbeto.component.FastScroller;
import ru.garbeto.component.OverlayTransformation;
import ru.garbeto.component.RecycleViewClickListener;
import ru.garbeto.component.RobotoTextView;
import ru.garbeto.component.ScrollingLinearLayoutManager;
import ru.garbeto.component.dialog.DialogHelper;
import ru.garbeto.fragment.post.PostActivity_;
import ru.garbeto.fragment.profile.ProfileActivity_;
import ru.garbeto.model.Blog;
import ru.garbeto.model.Notification;
import ru.garbeto.model.Post;
import ru.garbeto.task.base.HttpDeleteTask;
import ru.garbeto.task.base.HttpGetTask;
import ru.garbeto.task.base.HttpPostTask;
import ru.garbeto.task.http.MyBlogsTask;
import ru.garbeto.task.http.NotificationsTask;
import ru.garbeto.task.http.PostsTask;
import ru.garbeto.task.listener.PostGetRatingListener;
import ru.garbeto.task.listener.SilentTaskListener;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.JsonHelper;
import ru.garbeto.util.LinksCatcher;
import ru.garbeto.util.RichTextUtils;
import ru.garbeto.util.Settings;
import ru.garbeto.util.URLSpanConverter;
import ru.garbeto.util.Utils;

@EFragment(R.layout.posts_fragment)
public class PostsFragment extends Fragment implements TaskListener<List<Post>>, ViewPager.OnPageChangeListener {

    @ViewById(R.id.list)
    RecyclerView list;

    @ViewById(R.id.swipe_container)
    SwipeRefreshLayout swipeLayout;

    @ViewById(R.id.fastscroller)
    FastScroller fastScroller;

    /**
     * Replaced on the first page and on every refresh; kept and extended when later pages arrive.
     */
    private PostsAdapter adapter;
    /**
     * Base feed address; later pages are requested as this URL plus a page query parameter, and
     * fireUpdateTask may overwrite it for inbox and my-stuff feeds.
     */
    private String url;
    /**
     * Page to request next. init sets it to 1 and every non-null result increments it: the first
     * result leaves it at 2, so reaching the end of the list requests page=2, whose result is
     * appended and moves it to 3.
     */
    private int nextPage = 1;
    /**
     * True from fireUpdateTask until a result or failure arrives. While true, createAdapter
     * rebuilds instead of appending, and the refresh menu item does nothing.
     */
    private boolean updateTaskFired;
    /**
     * Feed kind, set in init by substring tests on url; each test is independent, so more than one
     * flag can be true.
     */
    private boolean isInbox, isFavorite, isMyStuff, isBlog, isProfile;
    private String title;
    /**
     * Loaded only for blog feeds; stays null until the blog request succeeds, and the subscribe
     * items stay unchanged until then.
     */
    private Blog blog;
    /**
     * Kept as a string because the setting is stored that way; onBindViewHolder parses it with
     * Integer.valueOf as an sp size.
     */
    private String textSize = "15";
    /**
     * isVisible mirrors the last setUserVisibleHint value and controls whether onResume shows the
     * inbox button.
     */
    private boolean imagesEnabled, html5Enabled, fastScrollEnabled, isVisible;
    private MenuItem notificationsMenuItem;
    private FloatingActionButton newInboxFab;
    /**
     * After each result this is the same list object the adapter holds, so removals through either
     * reference affect both.
     */
    private List<Post> posts;
    /**
     * Set when a next-page request is sent and cleared when createAdapter runs, so repeated scroll
     * events at the bottom send only one request.
     */
    private boolean moreTaskPushed;
    /**
     * Index of this fragment inside a pager, or -1 when the arguments carry none.
     */
    private int pagerPosition = -1;
    /**
     * Kept in a field because the toolbar tap, page selection and the paging check all read
     * positions from it.
     */
    private LinearLayoutManager mLayoutManager;

    /**
     * Stores the current list so onActivityCreated can rebuild the rows after recreation without a
     * network load; the cast requires the list object to be Serializable.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("posts", (Serializable) posts);
    }

    /**
     * When an arguments bundle exists it is the only source, even if it lacks the key, in which
     * case the result is null; the intent is read only when there are no arguments.
     */
    private String getFromArgumentsOrIntent(String key) {
        return null != getArguments() ? getArguments().getString(key) : getActivity().getIntent().getStringExtra(key);
    }

    /**
     * Pager adapters call this when a page gains or loses focus. For inbox feeds the activity's
     * new-message button is shown with the page and hidden when it leaves, and onHidden makes it
     * INVISIBLE once the hide animation ends.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        isVisible = visible;
        if (isInbox && newInboxFab != null) {
            if (isVisible) newInboxFab.show();
            else
                newInboxFab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                    @Override
                    public void onHidden(FloatingActionButton fab) {
                        super.onHidden(fab);
                        fab.setVisibility(View.INVISIBLE);
                    }
                });
        }

    }

    /**
     * The toolbar belongs to the activity, so setting a listener replaces the one set by any other
     * page; the page that registered last is the one scrolled to the top on a toolbar tap.
     */
    private void registerToolbarClick() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (list != null && adapter != null) mLayoutManager.scrollToPosition(0);
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * When this fragment's own page becomes selected it claims the toolbar tap. For any other page
     * it pauses video in its visible rows, e.g. with rows 4 to 7 visible it walks attached
     * children 0 to 3. With pagerPosition -1 every selection counts as another page.
     */
    @Override
    public void onPageSelected(int position) {
        if (pagerPosition != -1 && position == pagerPosition) {
            registerToolbarClick();
        }
        if (position != pagerPosition && adapter != null && mLayoutManager != null) {
            int firstVisible = mLayoutManager.findFirstVisibleItemPosition();
            int lastVisible = mLayoutManager.findLastVisibleItemPosition();
            for (int i = 0; i <= lastVisible - firstVisible; i++) {
                View child = list.getChildAt(i);
                pauseWebViewVideo(child);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Runs once the views are injected, which happens before onActivityCreated, so url and the
     * feed flags are ready when the first load is started there.
     */
    @AfterViews
    public void init() {
        nextPage = 1;
        url = getFromArgumentsOrIntent("url");
        title = getFromArgumentsOrIntent("title");

        if (getArguments() != null) {
            pagerPosition = getArguments().getInt("pagerPosition", -1);
        }

        // Each flag depends only on whether the URL contains its marker; a null URL leaves all
        // flags false.
        if (url != null) {
            isInbox = url.contains("/inboxes/");
            isFavorite = url.contains("/favourites/");
            isMyStuff = url.contains("/interests");
            isBlog = url.contains("/domains");
            isProfile = url.contains("/users");
        }

        if (title != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }

        // Pull-to-refresh goes through fireUpdateTask, so the result replaces the list from page 1
        // rather than appending.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fireUpdateTask();
            }
        });

        // The listener's context and Picasso instance are captured when init runs. Requests under
        // the activity tag are paused while the list settles after a fling and resumed once it is
        // idle or being dragged.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            Context context = getActivity();
            final Picasso picasso = Picasso.with(context);

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    picasso.resumeTag(context);
                } else {
                    picasso.pauseTag(context);
                }

                // Pull-to-refresh is allowed only when the first attached row starts at or below
                // the top edge, i.e. the list is scrolled to the top; with no rows the value is 0
                // and refresh stays enabled.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ?
                                0 : recyclerView.getChildAt(0).getTop();
                swipeLayout.setEnabled(topRowVerticalPosition >= 0);

                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                // Loads more when the last item is in view. Example: 5 rows visible from position
                // 15 of 20 gives 20 >= 20. Requiring the first visible position to be non-zero
                // keeps a short list that fits on one screen from requesting more pages.
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && pastVisiblesItems != 0) {
                    if (!moreTaskPushed) {
                        // The page parameter is joined with & when the URL already has a query,
                        // e.g. a URL ending in ?threshold_rating=x with nextPage 2 becomes
                        // ...&page=2; otherwise it starts the query with ?.
                        String nextPart = url.contains("?") ? "&page=" + nextPage : "?page=" + nextPage;

                        fireTask(url + nextPart);
                        moreTaskPushed = true;
                    }
                }

            }

            // Fields of the anonymous listener, refreshed on every scroll state change.
            int totalItemCount, visibleItemCount, pastVisiblesItems;
        });

        mLayoutManager = new ScrollingLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false, 1000);
        list.setLayoutManager(mLayoutManager);
        fastScroller.setRecyclerView(list);

        // The button is looked up in the activity layout, so it is null in hosts that do not have
        // it; every use checks for that.
        newInboxFab = (FloatingActionButton) getActivity().findViewById(R.id.new_inbox_fab);
        if (newInboxFab != null) {
            newInboxFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogHelper.showInboxDialog(getActivity(), PostsFragment.this);
                }
            });
        }

        // Without a pager, or on the first page, the toolbar tap is claimed at once; other pages
        // claim it only when selected.
        if (pagerPosition == 0 || pagerPosition == -1) {
            registerToolbarClick();
        }
    }


    /**
     * Restores the saved list if there is one. A non-empty restored list is shown directly;
     * otherwise the first page is requested, and for blog feeds the blog details are requested as
     * well.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            try {
                posts = (List<Post>) savedInstanceState.getSerializable("posts");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Feeds whose URL is null or contains one of these API paths are not retained across
        // configuration changes; all other feeds keep this fragment instance.
        if (url == null || url.contains("api/my/interests") || url.contains("api/feeds") || url.contains("api/inboxes"))
            ;
        else
            setRetainInstance(true);

        setHasOptionsMenu(true);

        // nextPage is 1 after init, so restored posts go through the rebuild branch of
        // createAdapter and leave nextPage at 2.
        if (posts != null && !posts.isEmpty())
            createAdapter(posts);
        else {
            fireTask(url);

            // The blog is looked up by the screen title. A parsed result triggers
            // invalidateOptionsMenu so onPrepareOptionsMenu can show subscribe or unsubscribe; any
            // failure leaves blog null and is ignored.
            if (isBlog) {
                new HttpGetTask<>(getActivity(), new SilentTaskListener<String>() {
                    @Override
                    public void onTaskComplete(String data) {
                        try {
                            blog = JsonHelper.jsonToBlog(new JSONObject(data));
                            getActivity().invalidateOptionsMenu();
                        } catch (Exception e) {

                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(Commons.API_BLOG_URL, title));
            }
        }
    }

    /**
     * Settings are read again on every resume, so changes made elsewhere apply to rows bound after
     * returning; the fast scroller replaces the default scrollbar when enabled.
     */
    @Override
    public void onResume() {
        super.onResume();

        fastScrollEnabled = Settings.getBoolean(Settings.KEY_FAST_SCROLL);
        imagesEnabled = Settings.getBoolean(Settings.KEY_LOAD_IMAGES, true);
        html5Enabled = Settings.getBoolean(Settings.KEY_PLAY_HTML_5, true);
        textSize = Settings.getString(Settings.KEY_TEXT_SIZE, "15");

        if (list != null && fastScroller != null) {
            list.setVerticalScrollBarEnabled(!fastScrollEnabled);
            fastScroller.setVisibility(fastScrollEnabled ? View.VISIBLE : View.GONE);
        }

        if (isInbox && newInboxFab != null && isVisible) newInboxFab.show();
    }

    /**
     * The inbox button is hidden whenever the fragment pauses and shown again by onResume only if
     * this page is visible.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (isInbox && newInboxFab != null) {
            newInboxFab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    super.onHidden(fab);
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Runs the load on the thread pool, so it can overlap other AsyncTasks; the outcome arrives in
     * onTaskComplete or onTaskFailed of this fragment. The spinner is switched on through a posted
     * Runnable, so it is set on a later pass of the view's message queue rather than during this
     * call.
     */
    private void fireTask(String url) {
        new PostsTask(getActivity(), this, isInbox).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });
    }

    /**
     * Inbox and my-stuff URLs are rebuilt from Utils on each refresh rather than reused. Setting
     * updateTaskFired and resetting nextPage makes the result replace the whole list.
     * Notifications are refreshed too, but only for non-blog, non-profile feeds hosted by
     * MainActivity.
     */
    private void fireUpdateTask() {
        if (isInbox) url = Utils.getInboxFeedUrl();
        if (isMyStuff) url = Utils.getMyStuffFeedUrl();

        updateTaskFired = true;
        nextPage = 1;

        fireTask(url);

        if (!isBlog && !isProfile && getActivity() instanceof MainActivity) {
            new NotificationsTask(getActivity(), new SilentTaskListener<List<Notification>>() {
                @Override
                public void onTaskComplete(List<Notification> data) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.setNotifications(data);
                    activity.invalidateOptionsMenu();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Commons.API_NOTIFICATIONS_URL);
        }
    }

    /**
     * Inbox and my-stuff feeds show a switch bound to their own setting; each toggle stores the
     * new value and reloads the feed. The refresh item is shown only when its setting is on.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.posts, menu);

        if (isInbox || isMyStuff) {
            MenuItem item = menu.findItem(R.id.inbox_mode);
            item.setVisible(true);
            final String option = isInbox ? Settings.KEY_INBOX_ONLY_NEW : Settings.KEY_MY_STUFF_ONLY_NEW;

            SwitchCompat switcher = (SwitchCompat) item.getActionView().findViewById(R.id.action_switch);

            switcher.setChecked(Settings.getBoolean(option));
            switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Settings.setBoolean(option, isChecked);
                    fireUpdateTask();
                }
            });
        }

        menu.findItem(R.id.menu_refresh).setVisible(Settings.getBoolean(Settings.KEY_REFRESH_BUTTON));
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * For blogs, exactly one of subscribe or unsubscribe is shown once the blog has loaded. For
     * other non-profile feeds the notifications item shows the number of notifications newer than
     * the last seen time; e.g. seen at 1000 with timestamps 900, 1200 and null gives 1, and a
     * count of 0 hides the number. Tapping it opens the notifications entry of the navigation
     * menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isBlog && blog != null) {
            menu.findItem(R.id.subscribe).setVisible(!blog.isSubscribed());
            menu.findItem(R.id.unsubscribe).setVisible(blog.isSubscribed());
        }

        if (!isBlog && !isProfile) {
            final MainActivity mainActivity = (MainActivity) getActivity();
            List<Notification> notifications = mainActivity.getNotifications();

            notificationsMenuItem = menu.findItem(R.id.menu_notifications).setVisible(true);
            MenuItemCompat.setActionView(notificationsMenuItem, R.layout.nitification_menu);
            View view = MenuItemCompat.getActionView(notificationsMenuItem);
            TextView countText = (TextView) view.findViewById(R.id.count);

            long time = Settings.getLong(Settings.KEY_NOTIFICATION_SEEN_AT, 0L);

            int unseenCount = 0;
            for (Notification notification : notifications) {
                if (notification.getTimestamp() != null && notification.getTimestamp() > time) unseenCount++;
            }
            if (unseenCount > 0) countText.setText(unseenCount + "");
            else countText.setVisibility(View.INVISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.selectItem(mainActivity.getNavigationView().getMenu().findItem(R.id.notifications));
                }
            });
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * A refresh tap is ignored while a refresh is still pending. For subscribe or unsubscribe, a
     * subscribed blog gets a DELETE and an unsubscribed one a POST to the subscribe URL built from
     * the blog id.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh && !updateTaskFired) {
            fireUpdateTask();
        }

        // On success the toast text follows the item tapped, the user's blog list is reloaded, the
        // local flag is set to match, and the menu is redrawn so the other item appears.
        if (item.getItemId() == R.id.subscribe || item.getItemId() == R.id.unsubscribe) {
            TaskListener listener = new TaskListener<String>() {
                @Override
                public void onTaskComplete(String data) {
                    Utils.showToast(getActivity(), item.getItemId() == R.id.subscribe ? "Вы подписаны на подлепру" : "Вы отписаны от подлепры");
                    new MyBlogsTask(getActivity(), null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Commons.API_MY_BLOGS_URL);
                    blog.setSubscribed(item.getItemId() == R.id.subscribe);
                    getActivity().invalidateOptionsMenu();
                }

                @Override
                public void onTaskFailed(Exception e) {
                    PostsFragment.this.onTaskFailed(e);
                }
            };

            (blog.isSubscribed() ? new HttpDeleteTask(getActivity(), listener) : new HttpPostTask(getActivity(), listener))
                    .execute(String.format(Commons.API_BLOG_SUBSCRIBE, blog.getId()));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The first result for an ordinary feed redraws the menu while notificationsMenuItem is still
     * null, which is what builds the notification badge.
     */
    @Override
    public void onTaskComplete(List<Post> data) {
        createAdapter(data);

        if (!isBlog && !isProfile && notificationsMenuItem == null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Appends when a later page arrives without a pending refresh; otherwise builds a new adapter,
     * e.g. after a refresh nextPage is 1 and the list is replaced. Null data or a fragment no
     * longer added leaves the list and nextPage unchanged, but the spinner and both request flags
     * are still cleared below.
     */
    private void createAdapter(List<Post> data) {
        if (data != null && isAdded()) {
            if (nextPage != 1 && !updateTaskFired) {
                adapter.getPosts().addAll(data);
                adapter.notifyDataSetChanged();
            } else {
                adapter = new PostsAdapter(data);
                adapter.setClickListener(new RecycleViewClickListener.DefaultRecycleViewClickListener() {
                    @Override
                    public void onItemClick(int position, View v, RecyclerView.ViewHolder holder) {
                        final Post post = adapter.getItem(position);
                        final PostsAdapter.ViewHolder viewHolder = (PostsAdapter.ViewHolder) holder;
                        // Dispatches on the id of the tapped part of the row, as forwarded by
                        // ViewHolder.onClick.
                        switch (v.getId()) {
                            case R.id.image:
                                // The image tag holds a video or gif URL set during binding; that
                                // URL opens in the preview screen.
                                if (v.getTag() != null) {
                                    Utils.showPreviewFragment(getActivity(), v.getTag().toString());
                                    break;
                                }
                                // an image without a preview tag opens the post
                            case R.id.signature:
                            case R.id.text:
                            case R.id.comments_layout:
                                // The post screen is started with request code 10. When this
                                // fragment is nested, the parent fragment starts it, so the result
                                // goes to the parent's onActivityResult rather than this one.
                                final Intent intent = new Intent(getActivity(), PostActivity_.class);
                                intent.putExtra("post", post);
                                intent.putExtra("isInbox", isInbox);
                                intent.putExtra("unread", post.getNewComments());
                                if (getParentFragment() != null)
                                    getParentFragment().startActivityForResult(intent, 10);
                                else
                                    startActivityForResult(intent, 10);
                                break;

                            case R.id.favorite_layout:
                                // The adapter is the single popup listener for all rows, so the
                                // post being acted on is stored here for onMenuItemClick.
                                adapter.clickedPost = post;

                                final PopupMenu popup = new PopupMenu(getActivity(), v);
                                // Item ids 1 and 2 are the favourite and my-stuff toggles; their
                                // labels follow the post's current state.
                                popup.getMenu().add(0, 1, 1, post.isInFavorite() ? "Удалить из избранного" : "Добавить в избранное");
                                popup.getMenu().add(0, 2, 2, post.isInMyStuff() ? "Удалить из моих вещей" : "Добавить в мои вещи");
                                popup.setOnMenuItemClickListener(adapter);
                                popup.show();
                                break;

                            case R.id.rating_layout:
                                adapter.clickedPost = post;

                                final PopupMenu popup2 = new PopupMenu(getActivity(), v);
                                // Ids 3 and 4 vote plus and minus and 5 lists voters; a vote
                                // already cast disables its item.
                                popup2.getMenu().add(0, 3, 1, "Плюс");
                                popup2.getMenu().add(0, 4, 2, "Минус");
                                popup2.getMenu().add(0, 5, 4, "Рейтинг");

                                if (post.isPlusVoted())
                                    Utils.disableMenuItem(popup2.getMenu().getItem(0));
                                if (post.isMinusVoted())
                                    Utils.disableMenuItem(popup2.getMenu().getItem(1));

                                popup2.setOnMenuItemClickListener(adapter);
                                popup2.show();
                                break;

                            case R.id.login_layout:
                                Intent intent2 = new Intent(getActivity(), ProfileActivity_.class);
                                // The author name is encoded before it is handed to the profile
                                // screen.
                                intent2.putExtra("login", Utils.encodeString(post.getAuthor()));
                                startActivity(intent2);
                                break;

                            // Inbox rows ask for confirmation before removeInbox sends the
                            // request.
                            case R.id.remove_layout:
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Точно удалить?");
                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeInbox(post);
                                    }
                                });
                                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                                break;

                            // Spoiler state lives only in the row's views; the next bind of this
                            // row hides the content again.
                            case R.id.spoiler_button:
                                boolean contentVisible = (viewHolder.postContent.getVisibility() == View.VISIBLE);
                                viewHolder.postContent.setVisibility(contentVisible ? View.GONE : View.VISIBLE);
                                viewHolder.spoilerButton.setText(contentVisible ? "Спойлер - показать содержимое" : "Спойлер - скрыть содержимое");
                                break;
                        }
                    }
                });

                // The child attach listeners are cleared first so repeated rebuilds do not stack
                // listeners; a row leaving the window has its video paused.
                list.setAdapter(adapter);

                list.clearOnChildAttachStateChangeListeners();
                list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                    @Override
                    public void onChildViewAttachedToWindow(View view) {

                    }

                    @Override
                    public void onChildViewDetachedFromWindow(View view) {
                        pauseWebViewVideo(view);
                    }
                });
            }
            // Incremented for every non-null result, both when appending and when rebuilding.
            nextPage++;

            if (adapter != null) {
                posts = adapter.getPosts();
            }
        }

        // These resets run whether or not data arrived, so a null result still ends the spinner
        // and re-enables paging and refresh.
        if (swipeLayout.isRefreshing()) swipeLayout.setRefreshing(false);
        updateTaskFired = false;
        moreTaskPushed = false;

        // For inbox feeds the stored new-comment counts are rebuilt: every preference whose key
        // starts with post is removed, then each post with new comments is stored under post plus
        // its id, e.g. id p12 with 3 new comments becomes key postp12 with value 3.
        if (isInbox) {
            for (String key : Settings.getPreferencesStartsWith("post").keySet()) {
                Settings.removePreference(key);
            }

            if (posts != null && !posts.isEmpty()) {
                for (Post post : posts) {
                    if (post.getNewComments() > 0) {
                        Log.d("PostFragment", "Insert inbox pref : " + post.getId());
                        Settings.setInt("post" + post.getId(), post.getNewComments());
                    }
                }
            }
        }
    }

    /**
     * Walks the row layout the way post_item nests it: FrameLayout, then CardView, then a
     * LinearLayout whose second child contains the html WebView. Running the script pauses every
     * video element on that page. Any view that does not match this shape throws, and the
     * exception is only logged.
     */
    private void pauseWebViewVideo(View view) {
        try {

            FrameLayout root = (FrameLayout) view;
            CardView card = (CardView) root.getChildAt(0);
            LinearLayout cardContent = (LinearLayout) card.getChildAt(0);
            LinearLayout htmlContainer = (LinearLayout) cardContent.getChildAt(1);
            WebView webView = (WebView) htmlContainer.findViewById(R.id.html);

            webView.loadUrl("javascript:videos=document.querySelectorAll('video');for(i=0;i<videos.length;i++){videos[i].pause();}");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is sent with its p characters removed. The row is removed only when the response text
     * contains ok in any letter case; since posts is the adapter's list, removing from it removes
     * the row. Exceptions while handling the answer are ignored.
     */
    private void removeInbox(final Post post) {
        new HttpPostTask(getActivity(), new TaskListener<String>() {
            @Override
            public void onTaskComplete(String data) {
                try {
                    if (data.toLowerCase().contains("ok")) {
                        posts.remove(post);
                        adapter.notifyDataSetChanged();
                    } else {
                        Utils.showErrorToast(getActivity());
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onTaskFailed(Exception e) {
                PostsFragment.this.onTaskFailed(e);
            }
        }, "post=" + post.getId().replace("p", "")).execute(Commons.REMOVE_INBOX_URL);
    }

    /**
     * Shared failure path for page loads, subscribe and vote requests: it ends a pending refresh,
     * stops the spinner and shows an error toast.
     */
    @Override
    public void onTaskFailed(Exception e) {
        updateTaskFired = false;
        if (swipeLayout.isRefreshing()) swipeLayout.setRefreshing(false);
        Utils.showErrorToast(getActivity());
    }

    /**
     * The post screen returns the updated post under request code 10. Only the new-comment count
     * is copied to the row with the same id, e.g. a post opened with 5 new comments and returned
     * with 0 now shows 0 in bold.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            Post updatedPost = (Post) data.getSerializableExtra("post");
            if (adapter != null && adapter.getPosts() != null) {
                for (Post post : adapter.getPosts()) {
                    if (post.getId().equals(updatedPost.getId())) {
                        post.setNewComments(updatedPost.getNewComments());
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Inner class, so it reads the fragment's settings fields and activity directly. It also
     * handles the favourite and rating popups built in createAdapter, acting on clickedPost.
     */
    public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.ViewHolder> implements PopupMenu.OnMenuItemClickListener {

        private List<Post> posts;
        private URLSpanConverter urlSpanConverter;
        private Post clickedPost;
        /**
         * Theme attribute icons used when a post has no favourite or vote state; 0 when the
         * attribute is not defined.
         */
        private int favoriteIconResourceId = 0, voteIconResourceId = 0;
        private RecycleViewClickListener clickListener;
        private Drawable playDrawable, gifDrawable;
        private Typeface typeface;

        public void setClickListener(RecycleViewClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * Finds each view once per row and forwards taps on its clickable parts, with the adapter
         * position, to the listener set through setClickListener, which must be set before a tap
         * arrives.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            protected WebView html;
            protected RobotoTextView text;
            protected ImageView image, favoriteIcon, ratingIcon;
            protected TextView login, date, comments, rating, signature, blog, spoilerButton;
            protected LinearLayout loginLayout, ratingLayout, favoriteLayout, commentsLayout, removeLayout, postContent;
            protected CardView card;

            public ViewHolder(View view) {
                super(view);

                image = (ImageView) view.findViewById(R.id.image);
                favoriteIcon = (ImageView) view.findViewById(R.id.favorite_icon);
                ratingIcon = (ImageView) view.findViewById(R.id.rating_icon);
                text = (RobotoTextView) view.findViewById(R.id.text);
                html = (WebView) view.findViewById(R.id.html);
                login = (TextView) view.findViewById(R.id.login);
                comments = (TextView) view.findViewById(R.id.comments);
                rating = (TextView) view.findViewById(R.id.rating);
                signature = (TextView) view.findViewById(R.id.signature);
                blog = (TextView) view.findViewById(R.id.blog);

                loginLayout = (LinearLayout) view.findViewById(R.id.login_layout);
                ratingLayout = (LinearLayout) view.findViewById(R.id.rating_layout);
                favoriteLayout = (LinearLayout) view.findViewById(R.id.favorite_layout);
                commentsLayout = (LinearLayout) view.findViewById(R.id.comments_layout);
                removeLayout = (LinearLayout) view.findViewById(R.id.remove_layout);
                spoilerButton = (TextView) view.findViewById(R.id.spoiler_button);
                postContent = (LinearLayout) view.findViewById(R.id.post_content);

                card = (CardView) view.findViewById(R.id.card_view);

                spoilerButton.setOnClickListener(this);
                favoriteLayout.setOnClickListener(this);
                ratingLayout.setOnClickListener(this);
                removeLayout.setOnClickListener(this);
                loginLayout.setOnClickListener(this);
                image.setOnClickListener(this);
                text.setOnClickListener(this);
                commentsLayout.setOnClickListener(this);
                signature.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                clickListener.onItemClick(getAdapterPosition(), v, this);
            }
        }

        /**
         * Resolves themed icons, overlay drawables and the typeface once per adapter, so a changed
         * font setting applies only after the adapter is rebuilt; the default font path is used
         * when the setting is absent.
         */
        public PostsAdapter(List<Post> posts) {
            this.posts = posts;

            TypedArray a = getActivity().getTheme().obtainStyledAttributes(new int[]{R.attr.icon_add_favorite, R.attr.icon_vote_});
            favoriteIconResourceId = a.getResourceId(0, 0);
            voteIconResourceId = a.getResourceId(1, 0);
            a.recycle();

            playDrawable = getResources().getDrawable(R.drawable.ic_play_circle_outline_white_24dp);
            gifDrawable = getResources().getDrawable(R.drawable.ic_gif_white_24dp);
            typeface = Typeface.createFromAsset(getActivity().getAssets(), Settings.getString(Settings.KEY_TEXT_TYPEFACE, "fonts/Roboto-Regular.ttf"));
            urlSpanConverter = new URLSpanConverter();
        }

        @Override
        public int getItemCount() {
            return posts != null ? posts.size() : 0;
        }

        /**
         * Returns null only for an empty list; otherwise the position must be in range.
         */
        public Post getItem(int position) {
            return getItemCount() > 0 ? posts.get(position) : null;
        }

        @Override
        public PostsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_item, parent, false);
            return new PostsAdapter.ViewHolder(view);
        }

        /**
         * Binds one post; views are recycled, so every visibility and layout setting made for one
         * post must be set again for the next.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final Post post = posts.get(position);

            if (post != null) {
                // Inline img tags are stripped and runs of two to ten br tags, with surrounding
                // whitespace, collapse to one, e.g. a<br><br><br>b becomes a<br>b; a single br is
                // kept.
                String html = post.getHtml().replaceAll("(<img(.*?)src=(.*?)>)", "").replaceAll("((\\s)*<br\\/?>(\\s)*){2,10}", "<br>");
                Utils.log(html);

                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.valueOf(textSize));
                holder.text.setMovementMethod(LinkMovementMethod.getInstance());
                // The parsed HTML has its URLSpan objects replaced through urlSpanConverter, and
                // LinkMovementMethod makes the links tappable.
                holder.text.setText(RichTextUtils.replaceAll(Html.fromHtml(html), URLSpan.class, urlSpanConverter));

                holder.login.setText(post.getAuthor());
                // Shows total comments, then new comments in bold, e.g. 12/3.
                holder.comments.setText(Html.fromHtml(post.getComments() + "/<b>" + post.getNewComments() + "</b>"));
                holder.rating.setText(post.getRating() + "");

                String blogText = post.getBlogPrefix() != null ? post.getBlogPrefix() : "";
                // The signature HTML is flattened to text, followed by the date and a joining word
                // only when there is a blog prefix; the blog name goes into its own clickable
                // view.
                String sign = Html.fromHtml(post.getSignature()) + " " + post.getDate() + (blogText.isEmpty() ? "" : " в ");

                holder.signature.setText(sign);
                holder.blog.setText(blogText);
                final String blog = blogText;

                // Opens the blog's own feed in a new posts screen using the stored threshold
                // setting, with nightmare as default, and request code 11.
                holder.blog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), PostsActivity_.class);
                        intent.putExtra("url", String.format(Commons.API_BLOG_POSTS_URL, blog) + "?threshold_rating=" + Settings.getString("threshold", "nightmare"));
                        intent.putExtra("title", blog);

                        startActivityForResult(intent, 11);
                    }
                });

                Utils.setTypeface(typeface, holder.text, holder.signature, holder.blog);

                // Media is handled only when images are enabled. An HTML5 video URL, when HTML5
                // playback is on, takes priority over the preview image.
                if (imagesEnabled) {
                    String video = post.getHtml5videoUrl();
                    String videoPreview = post.getImageUrl();

                    if (video != null && html5Enabled) {
                        holder.image.setVisibility(View.GONE);
                        holder.html.setVisibility(View.VISIBLE);

                        // Only webm, mp4 and ogg URLs are loaded into the WebView; for other URLs
                        // it is made visible without new content.
                        if (video.contains(".webm") || video.contains(".mp4") || video.contains(".ogg")) {
                            holder.html.setVisibility(View.VISIBLE);
                            holder.html.setWebViewClient(LinksCatcher.Instance());
                            holder.html.setWebChromeClient(new WebChromeClient());
                            // Plugin state is set twice, and the last value, ON_DEMAND, is the one
                            // that remains.
                            holder.html.getSettings().setPluginState(WebSettings.PluginState.ON);
                            holder.html.getSettings().setJavaScriptEnabled(true);
                            holder.html.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

                            // The poster image is passed to the video HTML only when the post has
                            // a preview URL.
                            String videoHTML = videoPreview == null ? Utils.getVideoHtml(video) : Utils.getVideoHtml(video, videoPreview);

                            holder.html.loadData(videoHTML, "text/html", "UTF-8");
                        }

                    } else {
                        if (videoPreview != null) {
                            holder.html.setVisibility(View.GONE);
                            holder.image.setVisibility(View.VISIBLE);

                            String videoUrl = post.getVideoUrl();
                            // A recycled row may keep the doubled width of an earlier small image.
                            holder.image.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

                                // A youtube link, when playback of those is enabled, gets a play
                                // overlay, and its video URL is stored as the tag that the image
                                // tap opens in the preview screen.
                                if (Settings.getBoolean(Settings.KEY_PLAY_YOUTUBE, true) && videoUrl != null && videoUrl.contains("youtube")) {
                                    Picasso.with(getActivity()).load(videoPreview).transform(new OverlayTransformation(getContext(), playDrawable)).into(holder.image);
                                    holder.image.setTag(videoUrl);
                                }

                                else if (videoPreview.endsWith(".gif")) {
                                    // A gif gets a gif overlay, and its own URL is the tag, so a
                                    // tap previews the animation.
                                    Picasso.with(getActivity()).load(videoPreview).transform(new OverlayTransformation(getContext(), gifDrawable)).into(holder.image);
                                    holder.image.setTag(videoPreview);
                                }

                                else {
                                    // A plain image gets no tag, so tapping it opens the post. An
                                    // image under 200 px wide is shown at double width with
                                    // wrapped height, e.g. 150 gives 300; otherwise the row gets
                                    // full width and the height from its current layout.
                                    int defaultHeight = holder.image.getLayoutParams().height;

                                    RequestCreator request = Picasso.with(getActivity()).load(videoPreview);

                                    if (Utils.lessThan200(post.getImageWidth())) {
                                        int imageWidth = Integer.parseInt(post.getImageWidth());
                                        holder.image.getLayoutParams().width = imageWidth * 2;
                                        holder.image.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
                                    }

                                    else {
                                        holder.image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, defaultHeight));
                                    }

                                    request.into(holder.image);
                                    holder.image.setTag(null);
                                }

                            // On versions before Lollipop the card does not add padding to keep
                            // content away from its rounded corners.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) holder.card.setPreventCornerOverlap(false);
                        } else {
                            holder.html.setVisibility(View.GONE);
                            holder.image.setVisibility(View.GONE);
                        }
                    }
                }

                // Spoiler posts always start hidden on bind, so the label computed here is always
                // the show text.
                if (post.isHasSpoiler()) {
                    holder.spoilerButton.setVisibility(View.VISIBLE);
                    holder.postContent.setVisibility(View.GONE);

                    boolean contentVisible = (holder.postContent.getVisibility() == View.VISIBLE);
                    holder.spoilerButton.setText(contentVisible ? "Спойлер - скрыть содержимое" : "Спойлер - показать содержимое");
                } else {
                    holder.postContent.setVisibility(View.VISIBLE);
                    holder.spoilerButton.setVisibility(View.GONE);
                }

                // Non-inbox rows show favourite and rating controls. The favourite icon is tinted
                // with the accent colour when the post is in favourites or my stuff. For the
                // rating icon, gold posts take yellow before a plus or minus vote takes the accent
                // colour. Inbox rows show the remove control instead.
                if (!isInbox) {
                    holder.favoriteLayout.setVisibility(View.VISIBLE);
                    holder.ratingLayout.setVisibility(View.VISIBLE);

                    int colorAccentId = Utils.getThemeAccentColor(getActivity());

                    if (post.isInFavorite() || post.isInMyStuff()) {
                        holder.favoriteIcon.setColorFilter(ContextCompat.getColor(getActivity(), colorAccentId));
                    } else {
                        holder.favoriteIcon.setImageResource(favoriteIconResourceId);
                        holder.favoriteIcon.setColorFilter(null);
                    }

                    if (post.isGolden()) {
                        holder.ratingIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.yellow));
                    } else
                    if (post.isPlusVoted() || post.isMinusVoted()) {
                        holder.ratingIcon.setColorFilter(ContextCompat.getColor(getActivity(), colorAccentId));
                    } else {
                        holder.ratingIcon.setImageResource(voteIconResourceId);
                        holder.ratingIcon.setColorFilter(null);
                    }
                } else {
                    holder.removeLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Returns the live list, not a copy; the fragment keeps it as posts and removes items from
         * it directly.
         */
        public List<Post> getPosts() {
            return posts;
        }

        /**
         * Handles the ids 1 to 5 set by the popups in createAdapter; any other id returns false so
         * normal handling continues.
         */
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            switch (item.getItemId()) {
                case 1:
                case 2:
                    // Id 1 uses the favourites URL and 2 the my-stuff URL. A post already in the
                    // chosen list gets a DELETE, otherwise a POST, with the id's p characters
                    // removed, e.g. favourite post p42 already in favourites sends a DELETE for
                    // 42.
                    final String url = item.getItemId() == 1 ? Commons.API_ADD_FAVORITES_URL : Commons.API_ADD_STUFF_URL;

                    TaskListener listener = new TaskListener<String>() {
                        @Override
                        public void onTaskComplete(String data) {
                            // On success the flag is toggled, and un-favouriting a post while
                            // viewing the favourites feed also removes it from the list.
                            if (item.getItemId() == 1) {
                                Utils.showToast(getActivity(), !clickedPost.isInFavorite() ? "Пост добавлен в избранное" : "Пост удален из избранного");
                                clickedPost.setInFavorite(!clickedPost.isInFavorite());
                                if (!clickedPost.isInFavorite() && isFavorite) {
                                    adapter.getPosts().remove(clickedPost);
                                }
                            }

                            if (item.getItemId() == 2) {
                                Utils.showToast(getActivity(), !clickedPost.isInMyStuff() ? "Пост добавлен в мои вещи" : "Пост удален из моих вещей");
                                clickedPost.setInMyStuff(!clickedPost.isInMyStuff());
                                // Likewise, removing a post from my stuff while viewing the
                                // my-stuff feed drops the row.
                                if (!clickedPost.isInMyStuff() && isMyStuff) {
                                    adapter.getPosts().remove(clickedPost);
                                }
                            }

                            adapter.notifyDataSetChanged();

                            if (getActivity() != null) {
                                getActivity().invalidateOptionsMenu();
                            }
                        }

                        @Override
                        public void onTaskFailed(Exception e) {
                            Utils.showErrorToast(getActivity());
                        }
                    };

                    (url.equals(Commons.API_ADD_FAVORITES_URL)
                            ? clickedPost.isInFavorite() ? new HttpDeleteTask(getActivity(), listener) : new HttpPostTask(getActivity(), listener)
                            : clickedPost.isInMyStuff() ? new HttpDeleteTask(getActivity(), listener) : new HttpPostTask(getActivity(), listener))
                            .execute(String.format(url, clickedPost.getId().replace("p", "")));
                    return true;

                case 3:
                case 4:
                    HttpPostTask voteTask = new HttpPostTask(getActivity(), new TaskListener<String>() {
                        @Override
                        public void onTaskComplete(String data) {
                            // The response's post.rating value becomes the new rating. Setting
                            // both flags makes the two votes mutually exclusive, so voting plus
                            // clears a previous minus. A malformed reply goes to the shared
                            // failure path.
                            boolean isPlus = item.getItemId() == 3;
                            boolean isMinus = item.getItemId() == 4;
                            try {
                                JSONObject object = new JSONObject(data);
                                String rating = object.getJSONObject("post").getString("rating");

                                String text = (isPlus ? "Плюс." : "Минус.") + " Рейтинг " + rating;
                                Utils.showToast(getActivity(), text);
                                clickedPost.setPlusVoted(isPlus);
                                clickedPost.setMinusVoted(isMinus);
                                clickedPost.setRating(Integer.parseInt(rating));

                                if (getActivity() != null) {
                                    getActivity().invalidateOptionsMenu();
                                }

                                adapter.notifyDataSetChanged();
                                swipeLayout.setRefreshing(false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                PostsFragment.this.onTaskFailed(e);
                            }
                        }

                        @Override
                        public void onTaskFailed(Exception e) {
                            PostsFragment.this.onTaskFailed(e);
                        }
                    });

                    // The vote is sent as a JSON body, 1 for plus and -1 for minus, with the
                    // matching content type header.
                    voteTask.setBody("{\"vote\": " + (item.getItemId() == 3 ? "1" : "-1") + "}");
                    voteTask.addHeader("Content-Type", "application/json");
                    voteTask.execute(String.format(Commons.API_POST_VOTE_URL, clickedPost.getId().replace("p", "")));
                    // The spinner stays on until the vote's answer or failure turns it off.
                    swipeLayout.setRefreshing(true);
                    return true;

                case 5:
                    // Requests the full voter list in one call, offset 0 with limit 9999, and
                    // leaves displaying it to PostGetRatingListener.
                    new HttpPostTask(getActivity(), new PostGetRatingListener(getActivity()), "post=" + clickedPost.getId().replace("p", "") + "&offset=0&limit=9999").execute(Commons.POST_VOTERS_URL);
                    return true;
            }
            return false;
        }
    }

}
