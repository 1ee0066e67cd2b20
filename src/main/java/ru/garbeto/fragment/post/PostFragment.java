/*
 * Shows one post: its author, date, blog prefix and rating in text views and its HTML body in a
 * WebView, plus an options menu for sharing, voting, favorites, "my stuff" and inbox participants.
 * init fills the views from the Post and isInbox flag passed in the arguments; the menu callbacks
 * dereference the same post field, so they rely on init having set it. Menu actions open popup
 * menus whose item ids 1 to 4 come back to onMenuItemClick, which sends HTTP tasks. Their
 * listeners update the post's flags and invalidate the options menu so onPrepareOptionsMenu
 * re-tints the icons.
 */
package ru.garbeto.fragment.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ru.garbeto.PostsActivity_;
import ru.garbeto.R;
import ru.garbeto.component.dialog.InboxDialog;
import ru.garbeto.fragment.profile.ProfileActivity_;
import ru.garbeto.model.Post;
import ru.garbeto.task.base.HttpDeleteTask;
import ru.garbeto.task.base.HttpGetTask;
import ru.garbeto.task.base.HttpPostTask;
import ru.garbeto.task.listener.PostGetRatingListener;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.LinksCatcher;
import ru.garbeto.util.Settings;
import ru.garbeto.util.Utils;

/**
 * Acts as its own popup-menu click listener and as a ViewPager page listener, so it can pause
 * videos when the pager moves.
 */
@SuppressWarnings("deprecation")
@EFragment(R.layout.post_fragment)
public class PostFragment extends Fragment implements PopupMenu.OnMenuItemClickListener, ViewPager.OnPageChangeListener {

    @ViewById(R.id.author)
    TextView author;
    @ViewById(R.id.date)
    TextView date;
    @ViewById(R.id.rating)
    TextView rating;
    @ViewById(R.id.blog)
    TextView blog;
    @ViewById(R.id.text)
    WebView text;
    /**
     * Default WebView font size as the string read from settings, parsed to an int in init.
     */
    private String textSize;
    private Post post;
    /**
     * Blog prefix taken from the post URL; the blog label's click listener reads it later to build
     * the blog posts URL.
     */
    private String blogPrefix;
    /**
     * Null until onCreateOptionsMenu runs; init refreshes its share intent only if the menu
     * already exists.
     */
    private ShareActionProvider mShareActionProvider;
    /**
     * Inbox posts hide the rating view and the rate item and show the edit or participants item
     * instead.
     */
    private boolean isInbox;

    public PostFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, the host never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // When the pager switches to page index 1, injected JavaScript pauses every video element.
        // The null check covers the WebView after onDestroy or onDestroyView has cleared it.
        if (position == 1 && text != null) {
            text.loadUrl("javascript:videos=document.querySelectorAll('video');" +
                    "for(i=0;i<videos.length;i++){" +
                    "videos[i].pause();" +
                    "}");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The post author is compared case-insensitively with the stored login to decide which
        // inbox item to show.
        boolean isAuthor = post.getAuthor().equalsIgnoreCase(Settings.getString(Settings.KEY_LOGIN));
        inflater.inflate(R.menu.post, menu);

        // The author sees the edit item and others see participants; both go to the same handler
        // in onOptionsItemSelected.
        if (isInbox) {
            if (isAuthor)
                menu.findItem(R.id.menu_edit_inbox).setVisible(true);
            else
                menu.findItem(R.id.menu_participants).setVisible(true);
        }
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));
        mShareActionProvider.setShareIntent(getShareIntent());
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The favorite icon is tinted with the theme accent colour if the post is in either
        // favorites or my stuff.
        if (post.isInFavorite() || post.isInMyStuff()) {
            MenuItem item = menu.findItem(R.id.menu_favorite);
            Drawable mDrawable = DrawableCompat.wrap(item.getIcon());
            DrawableCompat.setTint(mDrawable, ContextCompat.getColor(getActivity(), Utils.getThemeAccentColor(getActivity())));
            item.setIcon(mDrawable);
        }
        // The rate icon is tinted once the user has voted either way.
        boolean isColored = post.isPlusVoted() || post.isMinusVoted();
        MenuItem item = menu.findItem(R.id.menu_rate);
        if (isColored) {
            Drawable mDrawable = DrawableCompat.wrap(item.getIcon());
            DrawableCompat.setTint(mDrawable, ContextCompat.getColor(getActivity(), Utils.getThemeAccentColor(getActivity())));
            item.setIcon(mDrawable);
        }
        // Voting is hidden for inbox posts.
        item.setVisible(!isInbox);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action view with the same id as the item serves as the anchor for the popup menus
        // below.
        View v = getActivity().findViewById(item.getItemId());
        switch (item.getItemId()) {
            case R.id.menu_participants:
            case R.id.menu_edit_inbox:
                // Both inbox items fetch the inbox JSON, collect each "recipients[i].login" into a
                // list and open the participants dialog. Failures and JSON errors only end without
                // a dialog. replace("p", "") removes every "p" from the id, so "p123" becomes
                // "123".
                new HttpGetTask<String>(getActivity(), new TaskListener<String>() {
                    @Override
                    public void onTaskFailed(Exception e) {

                    }

                    @Override
                    public void onTaskComplete(String response) {
                        try {
                            List<String> participants = new ArrayList<String>();
                            JSONObject o = new JSONObject(response);
                            JSONArray arr = o.getJSONArray("recipients");
                            for (int i = 0; i < arr.length(); i++) {
                                participants.add(arr.getJSONObject(i).getString("login"));
                            }
                            showParticipantsDialog(participants);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).execute(String.format(Commons.API_INBOX_URL, post.getId().replace("p", "")));
                break;
            case R.id.menu_favorite:
                PopupMenu menu1 = new PopupMenu(getActivity(), v);
                // Ids 1 and 2 are favorites and my stuff; each label offers removal if the post is
                // already in that list, otherwise adding.
                menu1.getMenu().add(Menu.NONE, 1, 1, post.isInFavorite() ? "Удалить из избранного" : "Добавить в избранное");
                menu1.getMenu().add(Menu.NONE, 2, 2, post.isInMyStuff() ? "Удалить из моих вещей" : "Добавить в мои вещи");
                menu1.setOnMenuItemClickListener(this);
                menu1.show();
                break;
            case R.id.menu_rate:
                PopupMenu menu2 = new PopupMenu(getActivity(), v);
                menu2.getMenu().add(Menu.NONE, 3, 1, "Плюс");
                menu2.getMenu().add(Menu.NONE, 4, 2, "Минус");
                // The option matching the current vote is disabled. After a plus vote, only minus
                // can be picked.
                if (post.isPlusVoted())
                    menu2.getMenu().getItem(0).setEnabled(false);
                if (post.isMinusVoted())
                    menu2.getMenu().getItem(1).setEnabled(false);
                menu2.setOnMenuItemClickListener(this);
                menu2.show();
                break;
        }
        // Each item is still passed to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the popup ids set in onOptionsItemSelected: 3 and 4 vote, 1 and 2 toggle list
     * membership; any other id returns false.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case 3:
            case 4:
                HttpPostTask task = new HttpPostTask(getActivity(), new TaskListener<String>() {
                    @Override
                    public void onTaskFailed(Exception e) {
                    }

                    @Override
                    public void onTaskComplete(String response) {
                        // item is final so the listener can read which option started the request.
                        boolean isPlus = item.getItemId() == 3;
                        boolean isMinus = item.getItemId() == 4;
                        try {
                            JSONObject o = new JSONObject(response);
                            // The server's new rating is read from "post.rating"; it is shown in a
                            // toast and stored as an int.
                            String voteResult = o.getJSONObject("post").getString("rating");
                            StringBuilder toast = new StringBuilder();
                            toast.append(isPlus ? "Плюс." : "Минус.");
                            toast.append(" Рейтинг ").append(voteResult);
                            Utils.showToast(getActivity(), toast.toString());
                            // Exactly one vote flag ends up true, so the next rate popup disables
                            // the chosen option and enables the other.
                            post.setPlusVoted(isPlus);
                            post.setMinusVoted(isMinus);
                            post.setRating(Integer.parseInt(voteResult));
                            // The activity may be gone when the response arrives, so the menu is
                            // refreshed only if it still exists.
                            if (getActivity() != null)
                                getActivity().invalidateOptionsMenu();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The JSON body is {"vote": 1} for plus and {"vote": -1} for minus.
                task.setBody("{\"vote\": " + ((item.getItemId() == 3) ? "1" : "-1") + "}");
                task.addHeader("Content-Type", "application/json");
                task.execute(String.format(Commons.API_POST_VOTE_URL, post.getId().replace("p", "")));
                return true;
            case 1:
            case 2:
                // Favorites and my stuff use different endpoints but share one listener that
                // checks the item id.
                String url = item.getItemId() == 1 ? Commons.API_ADD_FAVORITES_URL : Commons.API_ADD_STUFF_URL;
                TaskListener<String> listener = new TaskListener<String>() {
                    @Override
                    public void onTaskFailed(Exception e) {
                        Utils.showErrorToast(getActivity());
                    }

                    @Override
                    public void onTaskComplete(String response) {
                        // The toast text is picked from the flag before it is flipped, then the
                        // flag is toggled to match the request just made.
                        if (item.getItemId() == 1) {
                            Utils.showToast(getActivity(), !post.isInFavorite() ? "Пост добавлен в избранное" : "Пост удален из избранного");
                            post.setInFavorite(!post.isInFavorite());
                        }
                        if (item.getItemId() == 2) {
                            Utils.showToast(getActivity(), !post.isInMyStuff() ? "Пост добавлен в мои вещи" : "Пост удален из моих вещей");
                            post.setInMyStuff(!post.isInMyStuff());
                        }
                        if (getActivity() != null)
                            getActivity().invalidateOptionsMenu();
                    }
                };
                // Already marked: remove with DELETE, otherwise add with POST
                (url.equals(Commons.API_ADD_FAVORITES_URL)
                        ? post.isInFavorite() ? new HttpDeleteTask(getActivity(), listener) : new HttpPostTask(getActivity(), listener)
                        : post.isInMyStuff() ? new HttpDeleteTask(getActivity(), listener) : new HttpPostTask(getActivity(), listener))
                        .execute(String.format(url, post.getId().replace("p", "")));
                return true;
            default:
                return false;
        }
    }

    @AfterViews
    public void init() {
        // The typeface path comes from settings, with a Roboto asset as the default.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), Settings.getString(Settings.KEY_TEXT_TYPEFACE, "fonts/Roboto-Regular.ttf"));
        // Expects "post" and "isInbox" arguments; if post is null, no view is filled.
        post = (Post) getArguments().getSerializable("post");
        isInbox = getArguments().getBoolean("isInbox");
        if (post != null) {
            author.setText(post.getAuthor());
            author.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ProfileActivity_.class);
                    // The profile screen gets the author login after it is passed through
                    // Utils.encodeString.
                    intent.putExtra("login", Utils.encodeString(post.getAuthor()));
                    startActivity(intent);
                }
            });
            date.setText(post.getDate());
            blogPrefix = Utils.getBlogPrefix(post.getUrl());
            // The blog label is made visible and clickable only when a non-empty prefix was found.
            if (blogPrefix != null && !blogPrefix.isEmpty()) {
                blog.setVisibility(View.VISIBLE);
                blog.setText(blogPrefix);
                blog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PostsActivity_.class);
                        // Opens the blog's post list filtered by the "threshold" setting, which
                        // defaults to "nightmare".
                        intent.putExtra("url", String.format(Commons.API_BLOG_POSTS_URL, blogPrefix) + "?threshold_rating=" + Settings.getString("threshold", "nightmare"));
                        intent.putExtra("title", blogPrefix);
                        startActivity(intent);
                    }
                });
            }
            if (!isInbox) {
                rating.setVisibility(View.VISIBLE);
                rating.setText(String.valueOf(post.getRating()));
                rating.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the rating posts a form body asking for the voters with offset 0
                        // and limit 9999; PostGetRatingListener handles the reply.
                        HttpPostTask task = new HttpPostTask(getActivity(), new PostGetRatingListener(getActivity()), "post=" + post.getId().replace("p", "") + "&offset=0&limit=" + 9999);
                        task.execute(Commons.POST_VOTERS_URL);
                    }
                });
            }
            Utils.setTypeface(typeface, author, date, blog, rating);

            textSize = Settings.getString(Settings.KEY_TEXT_SIZE, "15");
            text.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            // parseInt throws on a non-numeric setting; with the default, the font size is 15.
            text.getSettings().setDefaultFontSize(Integer.parseInt(textSize));
            text.getSettings().setJavaScriptEnabled(true);
            text.getSettings().setPluginState(WebSettings.PluginState.ON);
            text.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
            text.getSettings().setDomStorageEnabled(true);
            text.setWebChromeClient(new WebChromeClient());
            text.setWebViewClient(LinksCatcher.Instance());
            text.getSettings().setLoadsImagesAutomatically(Settings.getBoolean(Settings.KEY_LOAD_IMAGES, true));
            // The dark theme picks style_dark.css and any other theme picks style.css. Every "%s"
            // in the stylesheet is replaced with the typeface setting.
            boolean isDarkTheme = Settings.getString(Settings.KEY_THEME).equalsIgnoreCase("dark");
            String css = "<style type=\"text/css\">" + readFromAssets(getActivity(), !isDarkTheme ? "style.css" : "style_dark.css")
                    .replace("%s", Settings.getString(Settings.KEY_TEXT_TYPEFACE)) + "</style>";
            String html = post.getHtml();
            // When HTML5 playback is enabled, each video iframe found in the HTML is replaced by
            // video markup built from its extracted URL.
            if (Settings.getBoolean(Settings.KEY_PLAY_HTML_5, true)) {
                List<String> iframes = Utils.getVideoLinks(html);
                for (String ifr : iframes) {
                    String videoUrl = Utils.getVideoUrl(ifr);
                    html = html.replace(ifr, Utils.getVideoHtml(videoUrl));
                }
            }
            // For spoiler posts, Jsoup inserts a label and checkbox before every spoiler element,
            // and the whole document is serialized back.
            if (post.isHasSpoiler()) {
                Document doc = Jsoup.parse(html);
                doc.select("spoiler").before("Спойлер - показать содержимое <input type='checkbox'/><br/><br/>");
                html = doc.html();
            }
            // The stylesheet is placed before the post HTML so its rules apply to the body.
            text.loadDataWithBaseURL("", css + html, "text/html", "UTF-8", null);
            text.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            // Covers the case where the options menu was created before init, so sharing uses the
            // loaded post's URL.
            if (mShareActionProvider != null) {
                mShareActionProvider.setShareIntent(getShareIntent());
            }
        }
    }

    /**
     * Reads a text asset and joins its lines without separators. On an IOException it prints the
     * stack trace and returns an empty string.
     */
    public static String readFromAssets(Context context, String filename) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));
            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                sb.append(line);
                line = reader.readLine();
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds a plain-text send intent carrying the post URL, or an empty string if the post has no
     * URL.
     */
    private Intent getShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, post.getUrl() != null ? post.getUrl() : "");
        return shareIntent;
    }

    /**
     * The dialog receives the participant logins as an ArrayList and the current post under
     * "participants" and "post".
     */
    private void showParticipantsDialog(List<String> participants) {
        InboxDialog dialog = new InboxDialog();
        Bundle b = new Bundle();
        b.putSerializable("participants", new ArrayList<String>(participants));
        b.putSerializable("post", post);
        dialog.setArguments(b);
        dialog.show(getActivity().getSupportFragmentManager(), "inbox");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and its JavaScript timers while the fragment is paused; onResume
        // resumes them.
        text.onPause();
        text.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // text can be null after the view was destroyed.
        if (text != null) {
            text.resumeTimers();
            text.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and its reference cleared, so later callbacks see null.
        if (text != null) {
            text.destroy();
            text = null;
        }
        super.onDestroy();
    }
}
