/*
 * Shows one user's profile: an HTML "about" block, a list of friends, contact entries and a karma
 * vote action. init fills every view from the "login" and "profile" arguments once the views are
 * bound, then calls invalidateOptionsMenu so onPrepareOptionsMenu can show the rate item. Choosing
 * rate opens a popup whose items 3 and 4 are handled in onMenuItemClick, which posts the vote. A
 * successful vote updates the shared profile's vote flags and rating and refreshes the menu again,
 * which re-tints the icon.
 */
package ru.garbeto.fragment.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

import ru.garbeto.MainActivity_;
import ru.garbeto.R;
import ru.garbeto.component.RobotoTextView;
import ru.garbeto.model.Profile;
import ru.garbeto.task.base.HttpPostTask;
import ru.garbeto.task.listener.TaskListener;
import ru.garbeto.util.Commons;
import ru.garbeto.util.LinksCatcher;
import ru.garbeto.util.Settings;
import ru.garbeto.util.Utils;

@EFragment(R.layout.profile_fragment)
public class ProfileFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {

  static final DateFormat df = new SimpleDateFormat("d MMMM yyyy", new Locale("RU"));
  String login;
  int padding8Dp;
  Profile profile;
  TextView rating;
  @ViewById(R.id.about)
  WebView about;
  @ViewById(R.id.contacts_title)
  TextView contactsTitle;
  @ViewById(R.id.friends_title)
  TextView friendsTitle;
  @ViewById(R.id.profile_friends)
  LinearLayout friendsLayout;
  @ViewById(R.id.profile_contacts)
  LinearLayout contactsLayout;

  /**
   * Enabling the options menu makes the three menu callbacks below run, and retaining the instance
   * keeps login, profile and rating across configuration changes.
   */
  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
    setRetainInstance(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.profile, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // The rate item is made visible only once a profile is loaded and its login differs from the
    // stored own login, so a user cannot rate themself.
    if (profile != null && !profile.getLogin().equals(Settings.getString(Settings.KEY_LOGIN))) {
      MenuItem item = menu.findItem(R.id.menu_rate);
      item.setVisible(true);
      // Tinting the icon with the theme accent marks that a vote already exists, whichever
      // direction it was.
      final boolean rated = profile.isPlusVoted() || profile.isMinusVoted();
      if (rated) {
        Drawable icon = item.getIcon();
        icon = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(icon, ContextCompat.getColor(getActivity(),
                Utils.getThemeAccentColor(getActivity())));
        item.setIcon(icon);
      }
    }
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // The popup is anchored to the action bar view whose id equals the menu item id.
    final View view = getActivity().findViewById(item.getItemId());

    if (item.getItemId() == R.id.menu_rate) {
      final PopupMenu popup = new PopupMenu(getActivity(), view);
      // Ids 3 and 4 are the values onMenuItemClick switches on, so these must stay in step with
      // it.
      popup.getMenu().add(0, 3, 1, "Плюс");
      popup.getMenu().add(0, 4, 2, "Минус");

      // Only the direction already voted is disabled; if both flags are set, or neither, both
      // items stay enabled.
      if (profile.isPlusVoted() && !profile.isMinusVoted()) {
        Utils.disableMenuItem(popup.getMenu().getItem(0));
      }

      if (profile.isMinusVoted() && !profile.isPlusVoted()) {
        Utils.disableMenuItem(popup.getMenu().getItem(1));
      }

      popup.setOnMenuItemClickListener(this);
      popup.show();
    }
    if (item.getItemId() == R.id.menu_view_web) {
      final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
      browserIntent.setData(Uri.parse("https://garbeto.ru/users/" + login));
      startActivity(browserIntent);
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Returning true consumes popup items 3 and 4, and any other id is left unhandled by returning
   * false.
   */
  @Override
  public boolean onMenuItemClick(final MenuItem item) {
    switch (item.getItemId()) {
      case 3:
      case 4:
        // For one fixed login, a minus vote sends no request and asks for confirmation instead;
        // "yes" restarts the main activity on top of the stack with a "finish" extra.
        if (item.getItemId() == 4 && login.equals("someuser")) {
          final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
          dialog.setTitle("Уверен?");
          dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              final Intent intent = new Intent(getActivity(), MainActivity_.class);
              intent.putExtra("finish", true);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(intent);
            }
          });
          dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              dialog.dismiss();
            }
          });
          dialog.create().show();
        } else {
          // The request body is "user=<id>&karma_value=2" for plus or -2 for minus, so profile id
          // 42 voting minus posts "user=42&karma_value=-2".
          final HttpPostTask task = new HttpPostTask(getActivity(), new TaskListener<String>() {
            @Override
            public void onTaskComplete(final String result) {
              try {
                // Success is judged by the lowercased response containing "ok" anywhere, not by
                // parsing it.
                if (result.toLowerCase().contains("ok")) {
                  Utils.showToast(getActivity(), item.getItemId() == 3 ? "Плюс" : "Минус");
                  // The two flags are set as opposites, so after a vote exactly one direction is
                  // marked.
                  profile.setPlusVoted(item.getItemId() == 3);
                  profile.setMinusVoted(item.getItemId() == 4);
                  try {
                    // The new karma comes from the response's "karma" field as a string; if it is
                    // missing or not an integer, the rating text keeps its old value while the
                    // vote flags still change.
                    final int value = Integer.parseInt(new JSONObject(result).getString("karma"));
                    profile.setRating(value);
                    rating.setText(profile.getRating() + "");
                  } catch (Exception ex) {
                    // No action needed
                  }
                  // Refreshing the menu re-runs onPrepareOptionsMenu so the rate icon picks up the
                  // accent tint.
                  getActivity().invalidateOptionsMenu();
                } else {
                  Utils.showErrorToast(getActivity());
                }
              } catch (Exception ex) {
                // No action needed
              }
            }

            @Override
            public void onTaskFailed(final Exception e) {
              Utils.showErrorToast(getActivity());
            }
          }, "user=" + profile.getId() + "&karma_value=" + (item.getItemId() == 3 ? "2" : "-2"));
          task.execute(Commons.KARMA_VOTE_URL);
        }
        return true;
      default:
        return false;
    }
  }

  /**
   * Runs once the subclass has bound the view fields. Everything after reading the padding sits in
   * one try block, so an exception at any step, such as absent arguments, skips all later steps
   * and only prints the stack trace.
   */
  @AfterViews
  public void init() {
    padding8Dp = getResources().getDimensionPixelOffset(R.dimen.padding_8dp);
    try {
      login = getArguments().getString("login");
      profile = (Profile) getArguments().getSerializable("profile");

      // The karma label is looked up in the host activity, not in this fragment's layout.
      rating = (TextView) getActivity().findViewById(R.id.karma);
      if (!Utils.isNullOrEmpty(profile.getAbout())) {
        // The stored text size defaults to "15" and must parse as an integer.
        final String textSize = Settings.getString(Settings.KEY_TEXT_SIZE, "15");
        about.getSettings().setDefaultFontSize(Integer.parseInt(textSize));
        about.getSettings().setJavaScriptEnabled(false);
        about.getSettings().setDomStorageEnabled(true);
        about.setWebViewClient(LinksCatcher.Instance());
        String css;
        final boolean dark = Settings.getString(Settings.KEY_THEME).equalsIgnoreCase("dark");
        css = readFromAssets(getActivity(), dark ? "comment_style_dark.css" : "comment_style.css");
        // String.replace substitutes every "%s" in the stylesheet with the chosen typeface.
        css = css.replace("%s", Settings.getString(Settings.KEY_TEXT_TYPEFACE));
        css = "<style type=\"text/css\">" + css + "</style>";
        // The style block is prepended to the profile's HTML, and an empty base URL is passed for
        // relative links.
        about.loadDataWithBaseURL("", css + profile.getAbout(), "text/html", "UTF-8", null);
        // A color of 0 is fully transparent, so the page background shows through.
        about.setBackgroundColor(0);
      }
      if (profile.getFriends() != null) {
        friendsTitle.setVisibility(View.VISIBLE);

        // One tinted drawable is shared by every friend row rather than loaded again for each one.
        Drawable personDrawable = getResources().getDrawable(R.drawable.ic_action_person_dark);
        Utils.tintDrawable(personDrawable, R.color.holo_light, getActivity());

        for (final Profile friend : profile.getFriends()) {
          RobotoTextView robotoTextView = new RobotoTextView(getActivity());
          robotoTextView.setPadding(padding8Dp, padding8Dp, padding8Dp, padding8Dp);
          robotoTextView.setText(friend.getLogin());
          robotoTextView.setCompoundDrawablesWithIntrinsicBounds(personDrawable, null, null, null);
          robotoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Tapping a friend opens another profile screen, passing that friend's login
              // encoded.
              final Intent intent = new Intent(getActivity(), ProfileActivity_.class);
              intent.putExtra("login", Utils.encodeString(friend.getLogin()));
              startActivity(intent);
            }
          });
          friendsLayout.addView(robotoTextView);
        }
      }
      // Contacts appear in this fixed order, and addContact drops empty entries so only filled
      // ones show.
      addContact("Delicious", profile.getDeliciousUrl());
      addContact("VK", profile.getVkUrl());
      addContact("Blogger", profile.getBloggerUrl());
      addContact("Facebook", profile.getFacebookUrl());
      addContact("Odnoklassniki", profile.getOkUrl());
      addContact("Twitter", profile.getTwitterUrl());
      addContact("LinkedIn", profile.getLinkedInUrl());
      addContact("LastFm", profile.getLastFmUrl());
      addContact("LiveJournal", profile.getLiveJournalUrl());
      addContact("AIM", profile.getAim());
      addContact("Homepage", profile.getHomepageUrl());
      addContact("Skype", profile.getSkype());
      addContact("Flickr", profile.getFlickrUrl());
      addContact("ICQ", profile.getIcq());
      addContact("Google Plus", profile.getGooglePlusUrl());
      getActivity().invalidateOptionsMenu();
      if (profile.isLatvian()) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Латыш детектед!");
        dialog.setMessage("Плохие новости, " + login + " всё ещё не гражданин Лепрозория.");
        dialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
          }
        });
        dialog.create().show();
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Lines are joined with no separator, so the result contains no newlines. An IOException prints
   * its stack trace and yields an empty string, which leaves the CSS blank.
   */
  public static String readFromAssets(final Context context, final String filename) {
    try {
      final BufferedReader reader = new BufferedReader(
              new InputStreamReader(context.getAssets().open(filename)));
      final StringBuilder sb = new StringBuilder();
      String str;
      str = reader.readLine();

      while (str != null) {
        sb.append(str);
        str = reader.readLine();
      }

      reader.close();
      return sb.toString();
    } catch (final IOException e) {
      e.printStackTrace();
    }
    return "";
  }

  private void addContact(String type, final String contact) {
    // The literal text "null" is treated the same as a missing value.
    if (contact == null || contact.isEmpty() || "null".equals(contact)) {
      return;
    }
    final TextView contactTextView = new TextView(getActivity());
    contactTextView.setPadding(padding8Dp, padding8Dp, padding8Dp, padding8Dp);
    // Values starting with "http" show just the label and open in a viewer when tapped. Any other
    // value, such as ("Skype", "abc"), shows "Skype:abc" and copies "abc" to the clipboard when
    // tapped.
    if (contact.startsWith("http")) {
      contactTextView.setText(type);
      contactTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contact)));
        }
      });
    } else {
      contactTextView.setText(type + ":" + contact);
      contactTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          Utils.copyToClipboard(getActivity(), contact);
        }
      });
    }
    // The section heading stays hidden until at least one contact is added.
    contactsTitle.setVisibility(View.VISIBLE);
    contactsLayout.addView(contactTextView);
  }
}
