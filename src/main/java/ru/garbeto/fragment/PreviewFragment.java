/*
 * Shows one media link full screen, either as a YouTube video in an embedded player or as a
 * zoomable photo, and offers share, download, open-in-browser and copy actions for that link.
 * onCreateView reads the link, picks the video or photo path and fills the layout. The imageUrl
 * field it sets then feeds the share intent and every menu action, so it must be set before the
 * menu is built. The full-screen flag written by the player's listener is read in onDestroyView to
 * put the activity's orientation back.
 */
package ru.garbeto.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.squareup.picasso.Picasso;

import ru.garbeto.R;
import ru.garbeto.util.Utils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewFragment extends Fragment {

    /**
     * Loading spinner, shown only while a GIF loads through Glide; the Picasso path never shows
     * it.
     */
    private ProgressBar progress;
    private ShareActionProvider mShareActionProvider;
    /**
     * Link being previewed, read in onCreateView and reused by the share intent and by each menu
     * action.
     */
    private String imageUrl;
    private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
    /**
     * Set only after a successful, non-restored player initialization; it stays null otherwise.
     */
    private YouTubePlayer youTubePlayer;
    /**
     * Read only in onDestroy; when it is non-null, its menu is made visible again once this
     * fragment goes away.
     */
    private Fragment parent;
    /**
     * Holds a Configuration.ORIENTATION_* value, not an ActivityInfo screen-orientation constant,
     * so onDestroyView maps it before requesting it.
     */
    private int orientation;
    /**
     * Written by the player's full-screen listener; true means the player may have rotated the
     * activity, which onDestroyView then undoes.
     */
    private boolean isFullScreen;

    public PreviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Orientation is captured at creation so onDestroyView can request it again, as the
        // matching screen orientation, after the player forced a full-screen rotation.
        orientation = getResources().getConfiguration().orientation;
    }

    /**
     * Closes the preview by sending a back press to the host activity, so a fling behaves like the
     * back button.
     */
    private boolean finish() {
        this.getActivity().onBackPressed();
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments win when present; otherwise the link comes from the launching activity's
        // intent extras, so the fragment works both when embedded and as the content of its own
        // activity.
        if (this.getArguments() != null) {
            imageUrl = getArguments().getString("imageUrl");
        }
        else {
            imageUrl = getActivity().getIntent().getExtras().getString("imageUrl");
        }
        View view = inflater.inflate(R.layout.image_preview, container, false);
        PhotoView previewImageView = (PhotoView)view.findViewById(R.id.iv_photo);
        final FrameLayout youtubeLayout = (FrameLayout)view.findViewById(R.id.youtube_container);
        FrameLayout photoLayout = (FrameLayout)view.findViewById(R.id.photo_layout);
        YouTubePlayerSupportFragment youTubeFragment = (YouTubePlayerSupportFragment) getChildFragmentManager()
                .findFragmentById(R.id.youtube_fragment);
        progress = (ProgressBar)view.findViewById(R.id.progress);
        // Any link that contains "youtube" anywhere goes to the player; every other link is
        // treated as an image.
        if (imageUrl.contains("youtube")) {
            youtubeLayout.setVisibility(View.VISIBLE);
            // Consume all touches on the video container
            youtubeLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // Initialization is asynchronous; the callbacks below run later, after this method has
            // already returned the view.
            youTubeFragment.initialize(DEVELOPER_KEY, new YouTubePlayer.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                    YouTubePlayer player, boolean wasRestored) {
                    // A restored player keeps its earlier state, so the listener, the player field
                    // and the video are set up only on a fresh start.
                    if (!wasRestored) {
                       try {
                            player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                                @Override
                                public void onFullscreen(boolean isFullscreen) {
                                    PreviewFragment.this.isFullScreen = isFullscreen;
                                }
                            });
                            Uri uri = Uri.parse(imageUrl);
                            youTubePlayer = player;
                            // With no "v" parameter the id is null; a failure from loading or
                            // playing is caught and shown as an error.
                            player.loadVideo(uri.getQueryParameter("v"));
                            player.play();
                        } catch (Exception e){
                            Utils.showErrorToast(getActivity());
                       }
                    }

                }

                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                    YouTubeInitializationResult result) {
                    Log.e("Garbeto", result.toString());
                }
            });
        }
        else {
            photoLayout.setVisibility(View.VISIBLE);
            previewImageView.setVisibility(View.VISIBLE);
            // A single fling anywhere on the photo closes the preview.
            previewImageView.setOnSingleFlingListener(new PhotoViewAttacher.OnSingleFlingListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    finish();
                    return true;
                }
            });
            // The check is case-sensitive: a link ending in "x.gif" goes through Glide so it
            // animates, while "x.GIF" or a link with a query after ".gif" falls through to
            // Picasso.
            if (imageUrl.endsWith(".gif")) {
                progress.setVisibility(View.VISIBLE);
                GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(previewImageView);
                Glide.with(getActivity())
                        .load(imageUrl)
                        .listener(new RequestListener<String, GlideDrawable>() {

                            // Returning false lets Glide still put the drawable into the target;
                            // this listener only hides the spinner.
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model,
                                                           Target<GlideDrawable> target,
                                                           boolean isFromMemoryCache, boolean isFirstResource) {
                                progress.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                                       boolean isFirstResource) {
                                // On failure the spinner is hidden too.
                                progress.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(target);

            }
            else {
                Picasso
                        .with(getActivity())
                        .load(imageUrl)
                        .into(previewImageView);
            }
        }
        // Rebuilds the options menu so that onCreateOptionsMenu creates the share intent from the
        // link just read.
        getActivity().invalidateOptionsMenu();
        return view;
    }

    /**
     * Requesting the captured orientation first pins the screen back to it, and switching to
     * SENSOR afterwards frees rotation again, so leaving a full-screen video does not keep the
     * activity locked in landscape.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (isFullScreen) {
            getActivity().setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

    }

    /**
     * The share provider gets a fresh intent built from imageUrl each time the menu is built,
     * including the rebuild requested at the end of onCreateView.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.image_preview, menu);
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        mShareActionProvider.setShareIntent(getShareIntent());
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The three ids are checked independently, and every selection, handled here or not, still
     * goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_download) {
            Utils.downloadImage(getActivity(), imageUrl);
        }
        if (item.getItemId() == R.id.menu_browser) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl));
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menu_copy) {
            Utils.copyToClipboard(getActivity(), imageUrl);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Invalidating again lets the activity drop this fragment's menu items once it is gone.
        this.getActivity().invalidateOptionsMenu();
        if (parent != null) {
            parent.setMenuVisibility(true);
        }
    }

    /**
     * Shares the link itself as plain text, not the image data.
     */
    private Intent getShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, imageUrl);
        return shareIntent;
    }
}
