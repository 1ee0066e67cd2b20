/*
 * Lists blog domains in a paged, pull-to-refresh list and lets the user subscribe to a domain,
 * unsubscribe from it or open its posts. After the views are set up, onActivityCreated either
 * reuses the retained list or starts a request for subscribed domains. The first onTaskComplete
 * only switches url to the all-domains endpoint and starts that request. Every later result is
 * parsed and passed to setupBlogs. Scrolling to the end requests the next page through the same
 * callback, and the inner adapter sends subscribe and unsubscribe requests with its own listener.
 */
package ru.garbeto.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.garbeto.Garbeto;
import ru.garbeto.PostsActivity_;
import ru.garbeto.R;
import ru.garbeto.component.FastScroller;
import ru.garbeto.component.ScrollingLinearLayoutManager;
import ru.garbeto.model.Blog;
import ru.garbeto.task.base.HttpDeleteTask;
import ru.garbeto.task.base.HttpGetTask;
import ru.garbeto.task.base.HttpPostTask;
import ru.garbeto.task.http.MyBlogsTask;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.JsonHelper;
import ru.garbeto.util.Settings;
import ru.garbeto.util.Utils;

@EFragment(R.layout.posts_fragment)
public class BlogsFragment extends Fragment implements TaskListener<String> {

    @ViewById(R.id.swipe_container)
    SwipeRefreshLayout swipeLayout;
    @ViewById(R.id.list)
    RecyclerView list;
    @ViewById(R.id.fastscroller)
    FastScroller fastScroller;

    private BlogsAdapter adapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * Page number for the next end-of-list request; setupBlogs bumps it after every non-empty
     * result, so the first scroll to the end asks for page 2.
     */
    private int nextPage = 1;
    private boolean fastScrollEnabled;
    private boolean imagesEnabled;
    private String textSize;

    /**
     * Starts from the "url" argument and is replaced with the all-domains endpoint once the
     * subscribed list has arrived; refresh and paging both use the current value.
     */
    private String url;
    private String title;
    /**
     * Set while a page request is outstanding so repeated scroll events do not queue duplicates;
     * a non-empty later page, a failed request or a refresh clears it, so an empty page stops
     * further loading.
     */
    private boolean moreTaskPushed;

    private SearchView searchView;
    private MenuItem searchItem;

    private Set<Blog> blogSet;
    /**
     * Stays null until the first task result, and onTaskComplete uses that null to tell the
     * subscribed-list response from blog-list responses.
     */
    private List<Blog> myBlogs;
    /**
     * The same list object the adapter displays, kept so a retained instance can rebuild the list
     * without refetching.
     */
    private List<Blog> allBlogs;

    @Override
    public void onResume() {
        super.onResume();
        // Settings are read on every resume, so changes made elsewhere apply when the user
        // returns; textSize is parsed as an integer for each bound row.
        fastScrollEnabled = Settings.getBoolean(Settings.KEY_FAST_SCROLL);
        imagesEnabled = Settings.getBoolean(Settings.KEY_LOAD_IMAGES, true);
        textSize = Settings.getString(Settings.KEY_TEXT_SIZE, "15");

        // Guards against running before view injection; fast scrolling hides the system scrollbar
        // and shows the custom scroller instead.
        if (list != null && fastScroller != null) {
            list.setVerticalScrollBarEnabled(!fastScrollEnabled);
            fastScroller.setVisibility(fastScrollEnabled ? View.VISIBLE : View.GONE);
        }
    }

    private ActionBar getSupportActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.blogs, menu);

        searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint("Имя подлепры или URL");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Utils.hideKeyboard2(getActivity(), searchView);
                Utils.showToast(getActivity(), "Search " + query);

                // A recognised blog address is reduced to its prefix; any other query is used
                // unchanged as the domain name.
                String blogPrefix = Utils.getBlogPrefix(query);
                if (blogPrefix != null) {
                    query = blogPrefix;
                }
                Intent intent = new Intent(getActivity(), PostsActivity_.class);
                intent.putExtra("url", String.format(Commons.API_BLOG_POSTS_URL, query) +
                        "?threshold_rating=" +
                        Settings.getString("threshold", "nightmare"));
                intent.putExtra("title", query);

                startActivityForResult(intent, 11);
                searchItem.collapseActionView();
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                MenuItemCompat.expandActionView(searchItem);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @AfterViews
    public void init() {
        // Resetting here makes the next setupBlogs call take the first-page branch, which also
        // attaches a fresh adapter after the view is recreated.
        nextPage = 1;
        url = getArguments().getString("url");
        title = getArguments().getString("title");
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh asks for the list again from its first page, so its result arrives in
                // onTaskComplete and replaces the current list as the first page does.
                new HttpGetTask<String>(getActivity(), BlogsFragment.this).execute(url);
                swipeLayout.setRefreshing(true);
                nextPage = 1;
                moreTaskPushed = false;
            }
        });

        getSupportActionBar().show();

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int visibleItemCount, totalItemCount, pastVisiblesItems;
            ActionBar actionBar = getSupportActionBar();

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Swipe-to-refresh is allowed only when the first child's top is not above the
                // list's top, that is, when the list is scrolled fully up.
                int topRowVerticalPosition =
                        (recyclerView == null || recyclerView.getChildCount() == 0) ?
                                0 : recyclerView.getChildAt(0).getTop();
                swipeLayout.setEnabled(topRowVerticalPosition >= 0);

                // Read lazily at scroll time, so the layout manager assigned further down is in
                // place before this runs.
                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                // For example, 20 items with the first visible at 15 and 5 visible give 20 >= 20,
                // which triggers the next page.
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && !moreTaskPushed) {
                    // End has been reached
                    String params = "?page=" + nextPage;
                    new HttpGetTask<String>(getActivity(), BlogsFragment.this).execute(url + params);
                    moreTaskPushed = true;
                    swipeLayout.setRefreshing(true);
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

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the toolbar before any data arrives are ignored.
                if (list == null || adapter == null) {
                    return;
                }
                mLayoutManager.scrollToPosition(0);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // With setRetainInstance, a recreated view can show the cached list at once instead of
        // repeating both requests.
        if (allBlogs != null && !allBlogs.isEmpty()) {
            setupBlogs(allBlogs);
        } else {
            new MyBlogsTask(getActivity(), this, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    Commons.API_MY_BLOGS_URL);
            swipeLayout.setRefreshing(true);
        }
    }

    @Override
    public void onTaskComplete(String result) {
        // The first result's body is not used; myBlogs is filled from Utils, and only then is the
        // full domain list requested.
        if (myBlogs == null) {
            myBlogs = Utils.getMyBlogs();

            url = Commons.API_BLOGS_URL;
            new HttpGetTask<String>(getActivity(), this).execute(url);
        } else {
            List<Blog> blogs = JsonHelper.jsonToBlogs(result);
            setupBlogs(blogs);
        }
    }

    private void setupBlogs(List<Blog> blogs) {
        if (!blogs.isEmpty()) {
            if (nextPage == 1) {
                // A LinkedHashSet keeps subscribed blogs first, then the fetched ones, and drops
                // later entries that Blog's equality treats as duplicates.
                blogSet = new LinkedHashSet<>();
                blogSet.addAll(myBlogs);
                blogSet.addAll(blogs);
                adapter = new BlogsAdapter(new ArrayList<>(blogSet));
                list.setAdapter(adapter);
            } else {
                // Later pages drop entries already shown and append the rest in place to the
                // adapter's own list, so allBlogs sees them too.
                blogs.removeAll(adapter.getBlogs());
                adapter.getBlogs().addAll(blogs);
                adapter.notifyDataSetChanged();
                moreTaskPushed = false;
            }
            nextPage++;
            if (adapter != null) {
                allBlogs = adapter.getBlogs();
            }
        }
        // Runs even for an empty result so the spinner always stops once a response has been
        // handled.
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void onTaskFailed(Exception e) {
        // The spinner stops and the next scroll to the end asks for the page again.
        moreTaskPushed = false;
        swipeLayout.setRefreshing(false);
        Utils.showErrorToast(getActivity());
    }


    /**
     * Caches the row's views once per inflated row so binding does no lookups.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView name;
        protected TextView title;
        protected TextView postCount;
        protected TextView readersCount;
        protected ImageView image;
        private ImageView subscribeIcon;
        private LinearLayout subscribeLayout;

        public ViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image);
            subscribeIcon = (ImageView) v.findViewById(R.id.subscribe_icon);
            name = (TextView) v.findViewById(R.id.name);
            title = (TextView) v.findViewById(R.id.title);
            postCount = (TextView) v.findViewById(R.id.posts_count);
            readersCount = (TextView) v.findViewById(R.id.readers_count);
            subscribeLayout = (LinearLayout) v.findViewById(R.id.subscribe_layout);
        }
    }

    /**
     * Binds blogs to rows, opens a domain's posts on tap and handles the subscribe popup;
     * clickedBlog carries the tapped blog from the popup to the menu callback.
     */
    public class BlogsAdapter extends RecyclerView.Adapter<ViewHolder>
            implements PopupMenu.OnMenuItemClickListener {

        private List<Blog> blogs;
        private Blog clickedBlog;
        private Typeface typeface;

        int readersIconResourceId = 0;
        int postsIconResourceId = 0;
        int visibilityIconResourceId = 0;
        int accentColor = 0;

        public BlogsAdapter(List<Blog> blogs) {
            this.blogs = blogs;
            TypedArray a;
            Context activity = getActivity();
            // Falls back to the application-wide context when the fragment is detached, so theme
            // and asset lookups still work.
            if (activity == null) {
                activity = Garbeto.context;
            }

            // Later passed to ContextCompat.getColor, so it must be a colour resource id.
            accentColor = Utils.getThemeAccentColor(activity);

            a = activity.getTheme().obtainStyledAttributes(new int[]{R.attr.icon_visibility});
            visibilityIconResourceId = a.getResourceId(0, 0);
            a.recycle();

            typeface = Typeface.createFromAsset(activity.getAssets(),
                    Settings.getString(Settings.KEY_TEXT_TYPEFACE, "fonts/Roboto-Regular.ttf"));
        }

        @Override
        public int getItemCount() {
            return blogs != null ? blogs.size() : 0;
        }

        public List<Blog> getBlogs() {
            return blogs;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.blog_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final Blog blog = blogs.get(position);
            if (blog != null) {
                holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.valueOf(textSize));
                holder.name.setTypeface(typeface);
                holder.name.setText(blog.getName());
                holder.title.setText(blog.getUrl());
                holder.postCount.setText(blog.getPostsCount() + "");
                holder.readersCount.setText(blog.getReadersCount() + "");

                // With images turned off, the image view's visibility is not changed here, and a
                // recycled row's image is cleared.
                if (imagesEnabled) {
                    if (blog.getImageUrl() == null || blog.getImageUrl().isEmpty()) {
                        holder.image.setVisibility(View.GONE);
                    } else {
                        holder.image.setVisibility(View.VISIBLE);
                        Picasso.with(getActivity())
                                .load(blog.getImageUrl())
                                .into(holder.image);
                    }
                } else {
                    holder.image.setImageDrawable(null);
                }

                if (blog.isSubscribed()) {
                    holder.subscribeIcon.setColorFilter(ContextCompat.getColor(getActivity(), accentColor));
                } else {
                    holder.subscribeIcon.setImageResource(visibilityIconResourceId);
                    holder.subscribeIcon.setColorFilter(null);
                }

                holder.subscribeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blogs without an id cannot be (un)subscribed, so no popup appears.
                        if (Utils.isNullOrEmpty(blog.getId())) {
                            return;
                        }
                        clickedBlog = blog;
                        PopupMenu popup = new PopupMenu(getActivity(), v);
                        popup.getMenu().add(0, 1, 1, "Читать");
                        popup.getMenu().add(0, 2, 2, "Не читать");
                        // Disables the option that matches the current state: a subscribed blog
                        // gets "Читать" (index 0) greyed out, an unsubscribed one gets "Не читать"
                        // (index 1).
                        int index = clickedBlog.isSubscribed() ? 0 : 1;
                        Utils.disableMenuItem(popup.getMenu().getItem(index));
                        popup.setOnMenuItemClickListener(BlogsAdapter.this);
                        popup.show();
                    }
                });
            }

            // Image, title and name all open the same posts screen for this blog's prefix with the
            // stored rating threshold.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), PostsActivity_.class);
                    intent.putExtra("url", String.format(Commons.API_BLOG_POSTS_URL, blog.getPrefix()) +
                            "?threshold_rating=" +
                            Settings.getString("threshold", "nightmare"));
                    intent.putExtra("title", blog.getPrefix());

                    startActivityForResult(intent, 11);
                }
            };

            holder.image.setOnClickListener(listener);
            holder.title.setOnClickListener(listener);
            holder.name.setOnClickListener(listener);
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            switch (item.getItemId()) {
                case 1:
                case 2:
                    // The blog is kept for this request, so a later popup cannot change which
                    // blog the answer updates.
                    final Blog blog = clickedBlog;
                    TaskListener<String> subscribeListener = new TaskListener<String>() {
                        @Override
                        public void onTaskComplete(String result) {
                            // The local flag changes only after the server call succeeds, and the
                            // whole list is redrawn to update the icon.
                            if (item.getItemId() == 1) {
                                Utils.showToast(getActivity(), "Вы подписаны на подлепру");
                                blog.setSubscribed(true);
                            }
                            if (item.getItemId() == 2) {
                                Utils.showToast(getActivity(), "Вы отписаны от подлепры");
                                blog.setSubscribed(false);
                            }
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onTaskFailed(Exception e) {
                            BlogsFragment.this.onTaskFailed(e);
                        }
                    };
                    // Because the item matching the current state is disabled, item 1 leads to a
                    // POST (subscribe) and item 2 to a DELETE (unsubscribe) on this endpoint.
                    String url = String.format(Commons.API_BLOG_SUBSCRIBE, clickedBlog.getId());
                    (clickedBlog.isSubscribed()
                            ? new HttpDeleteTask(getActivity(), subscribeListener)
                            : new HttpPostTask(getActivity(), subscribeListener))
                            .execute(url);
                    return true;
                default:
                    return false;
            }
        }
    }
}
