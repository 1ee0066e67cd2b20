/*
 * Shows the user's notifications as a paged card list. onActivityCreated shows a list from saved
 * state or arguments, or else fires NotificationsTask for the first page. Each result reaches
 * createAdapter through onTaskComplete, which either builds a new NotificationsAdapter (first page
 * or refresh) or appends to the current one, then advances nextPage. Scrolling to the end requests
 * the next page by adding a page query to url. The flags updateTaskFired and moreTaskPushed are
 * shared by the scroll listener, the refresh handlers and the task callbacks to tell a replacement
 * from an append. Server posts mark notifications seen, one read, or all read, and the adapter
 * draws each card according to the notification type.
 */
package ru.garbeto.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.garbeto.R;
import ru.garbeto.component.FastScroller;
import ru.garbeto.component.ScrollingLinearLayoutManager;
import ru.garbeto.fragment.post.PostActivity_;
import ru.garbeto.fragment.profile.ProfileActivity_;
import ru.garbeto.model.Comment;
import ru.garbeto.model.Notification;
import ru.garbeto.model.Post;
import ru.garbeto.task.base.HttpPostTask;
import ru.garbeto.task.http.NotificationsTask;
import ru.garbeto.task.listener.DefaultTaskListener;
import ru.garbeto.task.listener.SilentTaskListener;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.Settings;
import ru.garbeto.util.Utils;

@EFragment(R.layout.posts_fragment)
public class NotificationsFragment extends Fragment implements TaskListener<List<Notification>> {

  @ViewById(R.id.list)
  RecyclerView list;

  @ViewById(R.id.swipe_container)
  SwipeRefreshLayout swipeLayout;

  @ViewById(R.id.fastscroller)
  FastScroller fastScroller;

  /**
   * These three flags are read from Settings on every onResume, so a preference changed elsewhere
   * applies when this screen comes back.
   */
  private boolean fastScrollEnabled;
  private boolean imagesEnabled;
  private boolean html5Enabled;

  private String title;

  /**
   * Replaced on the first page or a refresh, otherwise kept so that later pages append to its
   * list.
   */
  private NotificationsAdapter adapter;
  /**
   * Saved in onSaveInstanceState; after each non-empty load it points at the adapter's own list,
   * so it covers every page loaded so far.
   */
  private List<Notification> notifications;
  /**
   * Base endpoint for the first page and for refreshes; page requests add page=N to it with '?' or
   * '&'.
   */
  private String url = Commons.API_NOTIFICATIONS_URL;

  /**
   * Page number for the next scroll-triggered request. init and fireUpdateTask set it to 1, and
   * createAdapter adds one after each non-empty result. Example: after the first load it is 2, so
   * reaching the end requests page=2, and the result sets it to 3.
   */
  private int nextPage;

  /**
   * True while a refresh is pending. It makes createAdapter replace the adapter instead of
   * appending, and it keeps the refresh menu item from starting a second refresh.
   */
  private boolean updateTaskFired;
  /**
   * Guards against firing a second page request while one is pending; cleared in createAdapter
   * and in onTaskFailed, so after a failed page load scrolling to the end asks for it again.
   */
  private boolean moreTaskPushed;

  /**
   * Assigned at the end of init; the scroll listener reads it only when scroll events arrive, and
   * by then it is set.
   */
  private LinearLayoutManager mLayoutManager;

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
  }

  /**
   * Requires the host activity to be an AppCompatActivity, or the cast throws.
   */
  private ActionBar getSupportActionBar() {
    return ((AppCompatActivity)getActivity()).getSupportActionBar();
  }

  /**
   * Runs each time the views are bound. It resets paging to page 1, sets the action bar title from
   * the arguments, and wires pull-to-refresh, end-of-list paging, the layout manager and the fast
   * scroller. getArguments must not be null here, or the title lookup throws.
   */
  @AfterViews
  public void init() {
    nextPage = 1;
    title = getArguments().getString("title");
    if (title != null) {
      getSupportActionBar().setTitle(title);
    }

    swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        fireUpdateTask();
      }
    });

    list.addOnScrollListener(new RecyclerView.OnScrollListener() {
      int pastVisiblesItems, visibleItemCount, totalItemCount;
      Context context = getActivity();
      // Picasso requests tagged with this context are paused while the list settles after a fling
      // and resumed when the user drags or the list stops.
      final Picasso picasso = Picasso.with(context);

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        switch (newState) {
          case RecyclerView.SCROLL_STATE_DRAGGING:
          case RecyclerView.SCROLL_STATE_IDLE:
            picasso.resumeTag(context);
            break;
          default:
            picasso.pauseTag(context);
            break;
        }
        // Pull-to-refresh is enabled only when the first child's top is at or below the list top,
        // or when there are no children. Swiping down in the middle of the list therefore scrolls
        // instead of refreshing.
        int topRowVerticalPosition = recyclerView == null || recyclerView.getChildCount() == 0 ?
            0 : recyclerView.getChildAt(0).getTop();
        swipeLayout.setEnabled(topRowVerticalPosition >= 0);
        visibleItemCount = mLayoutManager.getChildCount();
        totalItemCount = mLayoutManager.getItemCount();
        pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

        // Load the next page once the end of the list is reached
        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
          if (!moreTaskPushed) {
            // If url has no '?' and nextPage is 3, the request goes to url?page=3; if url already
            // has a query, it becomes url&page=3.
            String pageQuery = url.contains("?") ? "&page=" + nextPage : "?page=" + nextPage;
            fireTask(url + pageQuery);
            moreTaskPushed = true;
          }
        }
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
      }
    });

    // Set after the listener is added; the fast scroller is attached only once the list has its
    // layout manager.
    mLayoutManager = new ScrollingLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false, 1000);
    list.setLayoutManager(mLayoutManager);
    fastScroller.setRecyclerView(list);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The cast requires a Serializable list; after a load this is the adapter's ArrayList. The
    // saved list lets a recreated fragment show the items without loading them again.
    outState.putSerializable("notifications", (Serializable) this.notifications);
  }

  /**
   * Picks the initial data: first the saved state, then the list from the arguments whenever
   * arguments exist. A non-empty list is shown at once; otherwise the first page is fetched. In
   * both cases the server is then told the notifications were seen.
   */
  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (savedInstanceState != null) {
      try {
        notifications = (List<Notification>) savedInstanceState.getSerializable("notifications");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (getArguments() != null) {
      notifications = (List<Notification>) getArguments().getSerializable("notifications");
    }

    // Needed for onCreateOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);

    if (notifications != null && !notifications.isEmpty()) {
      createAdapter(notifications);
    } else {
      fireTask(url);
    }


    new HttpPostTask(getActivity(), new SilentTaskListener<String>() {
      @Override
      public void onTaskComplete(String html) {
        // Stores the current time in seconds since the epoch, and only after the seen request
        // succeeds.
        Settings.setLong(Settings.KEY_NOTIFICATION_SEEN_AT, System.currentTimeMillis() / 1000L);
      }
    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Commons.API_MARK_NOTIFICATION_SEEN_URL);
  }


  @Override
  public void onResume() {
    super.onResume();

    // Fast scroll defaults to the Settings fallback, while images and HTML5 playback default to
    // true.
    fastScrollEnabled = Settings.getBoolean(Settings.KEY_FAST_SCROLL);
    imagesEnabled = Settings.getBoolean(Settings.KEY_LOAD_IMAGES, true);
    html5Enabled = Settings.getBoolean(Settings.KEY_PLAY_HTML_5, true);

    // The views can be null here, because NotificationsFragment_ clears them in onDestroyView.
    if (list != null && fastScroller != null) {
      // The native scrollbar and the FastScroller are never shown together.
      list.setVerticalScrollBarEnabled(!fastScrollEnabled);
      fastScroller.setVisibility(fastScrollEnabled ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (getActivity() != null) {
      // Asks the activity to rebuild its options menu whenever this fragment pauses.
      getActivity().invalidateOptionsMenu();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.posts, menu);

    menu.findItem(R.id.menu_read_all).setVisible(true);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // While updateTaskFired is set, pressing refresh again starts nothing.
    if (item.getItemId() == R.id.menu_refresh && !updateTaskFired) {
      fireUpdateTask();
    }

    if (item.getItemId() == R.id.menu_read_all) {
      // On success every loaded notification is flagged read locally and the list is redrawn, so
      // the cards match the server without a reload.
      new HttpPostTask(getActivity(), new DefaultTaskListener<String>(getActivity()) {
        @Override
        public void onTaskComplete(String html) {
          if (adapter != null && adapter.getItemCount() > 0) {
            for (Notification notification : adapter.getNotifications()) {
              notification.setUnread(false);
            }

            adapter.notifyDataSetChanged();
          }
        }
      }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Commons.API_MARK_NOTIFICATION_READ_ALL_URL);
    }

    // Returns the superclass result even when this method handled the item.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Runs on the thread pool so it can overlap with the mark-seen and mark-read posts, and shows
   * the spinner. The result comes back through onTaskComplete or onTaskFailed.
   */
  private void fireTask(String url) {
    new NotificationsTask(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    swipeLayout.setRefreshing(true);
  }

  /**
   * A refresh reloads page 1 without a page query and flags the result to replace the adapter
   * rather than append to it.
   */
  private void fireUpdateTask() {
    updateTaskFired = true;
    nextPage = 1;
    fireTask(url);
  }

  /**
   * Each successful load, later pages included, posts the seen marker again and updates the stored
   * time.
   */
  @Override
  public void onTaskComplete(List<Notification> notifications) {
    createAdapter(notifications);

    new HttpPostTask(getActivity(), new SilentTaskListener<String>() {
      @Override
      public void onTaskComplete(String html) {
        Settings.setLong(Settings.KEY_NOTIFICATION_SEEN_AT, System.currentTimeMillis() / 1000L);
      }
    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Commons.API_MARK_NOTIFICATION_SEEN_URL);
  }

  /**
   * A null or empty result, or a fragment no longer added, leaves the data and nextPage unchanged
   * but still stops the spinner and clears both flags. Example: the first load with nextPage 1
   * builds an adapter and sets 2; page 2 appends and sets 3; a refresh resets to 1 and replaces
   * the adapter.
   */
  private void createAdapter(List<Notification> notifications) {
    if (notifications != null && !notifications.isEmpty() && isAdded()) {
      if (nextPage == 1 || updateTaskFired) {
        adapter = new NotificationsAdapter(notifications, getActivity());
        list.setAdapter(adapter);
      } else if (adapter != null) {
        // Appends into the adapter's live list. Since this.notifications refers to that same list,
        // saved state also includes the appended pages.
        adapter.getNotifications().addAll(notifications);
        adapter.notifyDataSetChanged();
      }

      // Advanced only for non-empty results, so an empty page is requested again the next time the
      // end is reached.
      nextPage++;
      if (adapter != null) {
        this.notifications = adapter.getNotifications();
      }
    }

    if (swipeLayout.isRefreshing()) {
      swipeLayout.setRefreshing(false);
    }

    updateTaskFired = false;
    this.moreTaskPushed = false;
  }

  @Override
  public void onTaskFailed(Exception e) {
    // Clearing both flags lets the user retry by refreshing or by scrolling to the end; the list
    // already shown stays as it is.
    updateTaskFired = false;
    this.moreTaskPushed = false;

    if (swipeLayout.isRefreshing()) {
      swipeLayout.setRefreshing(false);
    }

    Utils.showErrorToast(getActivity());
  }


  /**
   * Static, so it holds the activity but no reference to the fragment. It keeps its own list and
   * reads the theme attributes and text settings once, at construction.
   */
  public static class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    private List<Notification> notifications = new ArrayList<>();
    private String textSize = "15";
    private int textColor = 0;
    private int newTextColor = 0;

    private int cardBackgroundResourceId;
    private int cardBackgroundRedResourceId;
    private Resources resources;

    private Activity activity;
    private Typeface typeface;
    private Typeface boldTypeface;

    public NotificationsAdapter(List<Notification> passed, Activity activity) {
      this.activity = activity;

      // Copies into its own ArrayList, so later appends through getNotifications leave the
      // caller's list unchanged.
      this.notifications.addAll(passed);

      this.typeface = Typeface.createFromAsset(activity.getAssets(), Settings.getString(Settings.KEY_TEXT_TYPEFACE, "fonts/Roboto-Regular.ttf"));
      this.boldTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Bold.ttf");
      this.textSize = Settings.getString(Settings.KEY_TEXT_SIZE, "15");

      // getResourceId indexes 0 to 3 below follow the order of this attribute array; changing the
      // order means changing those indexes too.
      TypedArray typedArray = activity.getTheme().obtainStyledAttributes(new int[]{
          R.attr.card_background,
          R.attr.card_background_red,
          R.attr.comment_text_color,
          R.attr.comment_text_color_new
      });

      this.cardBackgroundResourceId = typedArray.getResourceId(0, 0);
      this.cardBackgroundRedResourceId = typedArray.getResourceId(1, 0);
      // Both text colors are stored as resource ids and resolved with getColor each time a card is
      // bound.
      this.textColor = typedArray.getResourceId(2, 0);
      this.newTextColor = typedArray.getResourceId(3, 0);

      // The TypedArray must not be used after recycle.
      typedArray.recycle();
      this.resources = activity.getResources();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
      return new ViewHolder(view);
    }

    /**
     * Applies the unread styling, then the fields for each notification type, then the post,
     * count, date, text style and click handlers shared by all types. Visibility is set inside
     * each case because holders are reused for other rows.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      final Notification notification = notifications.get(position);
      if (notification == null) return;

      // Unread cards get the red background attribute; unread text below gets the new-text color.
      holder.cardView.setCardBackgroundColor(resources.getColor(notification.isUnread() ? cardBackgroundRedResourceId : cardBackgroundResourceId));
      holder.markRead.setVisibility(notification.isUnread() ? View.VISIBLE : View.INVISIBLE);

      final Comment comment = notification.getComment();
      final Post post = notification.getPost();
      switch (notification.getType()) {
        case mention:
          holder.commentReply.setVisibility(View.VISIBLE);
          holder.username.setVisibility(View.VISIBLE);
          holder.text.setVisibility(View.VISIBLE);
          holder.image.setVisibility(View.GONE);
          holder.action.setText("упомянул вас в комментарии к посту ");

          if (comment != null) {
            holder.username.setText(comment.getAuthor());
            holder.text.setText(Utils.html2text(comment.getText()));
          }

          break;

        case comment_answer:
          holder.commentReply.setVisibility(View.VISIBLE);
          holder.username.setVisibility(View.VISIBLE);
          holder.text.setVisibility(View.VISIBLE);

          final String imageUrl = comment.getImageUrl();
          holder.username.setText(comment.getAuthor());
          holder.action.setText("ответил на ваш комментарий ");
          holder.text.setText(Utils.html2text(comment.getText()));
          // The image view is shown only when the comment has an image URL and is hidden
          // otherwise, so a reused holder does not keep an old picture.
          if (imageUrl != null) {
            holder.image.setVisibility(View.VISIBLE);
            Picasso.with(activity).load(imageUrl).into(holder.image);
          } else {
            holder.image.setVisibility(View.GONE);
          }
          break;

        case ban:
          holder.action.setText("Забанил вас");
          break;

        case unban:
          holder.action.setText("Разбанил вас");
          break;

        case post_became_gold:
          holder.action.setText("Ваш пост стал золотым ");
          holder.username.setVisibility(View.GONE);
          holder.text.setVisibility(View.GONE);
          holder.image.setVisibility(View.GONE);
          break;
      }

      holder.post.setText(post.getTitle());
      // Shown as total/new, e.g. 42 comments with 3 new gives "42/3".
      holder.commentsCount.setText(post.getComments() + "/" + post.getNewComments());
      // The size is kept as a string from Settings and parsed on every bind, in sp units.
      holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.valueOf(textSize));
      holder.text.setTypeface(typeface);
      holder.text.setTextColor(resources.getColor(notification.isUnread() ? newTextColor : textColor));
      holder.date.setText(notification.getUpdated());
      holder.username.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(activity, ProfileActivity_.class);
          // The author's login is encoded before it goes into the profile screen's extra.
          intent.putExtra("login", Utils.encodeString(comment.getAuthor()));
          activity.startActivity(intent);
        }
      });

      holder.text.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(activity, PostActivity_.class);
          intent.putExtra("url", post.getUrl());
          intent.putExtra("commentId", comment.getId());
          activity.startActivity(intent);
          // Opening the comment also sends a request that marks this notification read.
          markNotificationAsRead(notification);
        }
      });

      holder.post.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(activity, PostActivity_.class);
          intent.putExtra("url", post.getUrl());
          activity.startActivity(intent);
        }
      });

      holder.markRead.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          markNotificationAsRead(notification);
        }
      });
    }

    /**
     * The local unread flag is cleared, and the whole list redrawn, only when the server request
     * succeeds.
     */
    private void markNotificationAsRead(final Notification notification) {
      new HttpPostTask(activity, new DefaultTaskListener<String>(activity) {
        @Override
        public void onTaskComplete(String html) {
          notification.setUnread(false);
          NotificationsAdapter.this.notifyDataSetChanged();
        }
      }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
          String.format(Commons.API_MARK_NOTIFICATION_READ_URL, notification.getId()));
    }

    public Notification getItem(int position) {
      // Returns null only for an empty list; an out-of-range position on a non-empty list still
      // throws.
      return getItemCount() > 0 ? this.notifications.get(position) : null;
    }

    @Override
    public int getItemCount() {
      return this.notifications != null ? this.notifications.size() : 0;
    }

    public List<Notification> getNotifications() {
      // Returns the live list, so appends and read flags set by callers change the adapter's data
      // directly.
      return this.notifications == null ? new ArrayList<Notification>() : this.notifications;
    }

    /**
     * Looks up the card's child views once per inflated view, so binding does not search for them
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
      private View view;

      private TextView username;
      private TextView action;
      private TextView post;
      private TextView text;
      private TextView date;
      private TextView commentsCount;

      private ImageView image;
      private ImageView markRead;

      private LinearLayout commentReply;

      private CardView cardView;

      public ViewHolder(View view) {
        super(view);
        this.view = view;

        username = (TextView) view.findViewById(R.id.username);
        action = (TextView) view.findViewById(R.id.action);
        post = (TextView) view.findViewById(R.id.post);
        text = (TextView) view.findViewById(R.id.text);
        date = (TextView) view.findViewById(R.id.date);
        commentsCount = (TextView) view.findViewById(R.id.comments_count);
        image = (ImageView) view.findViewById(R.id.image);
        markRead = (ImageView) view.findViewById(R.id.mark_read);
        commentReply = (LinearLayout) view.findViewById(R.id.commetn_reply);
        cardView = (CardView) view.findViewById(R.id.card_view);
      }
    }
  }
}
