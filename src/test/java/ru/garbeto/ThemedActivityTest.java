/*
 * Checks that the theme chosen in the settings reaches every screen and the HTML they draw, and
 * that both themes define the attributes the code reads. resolve turns a theme attribute into the
 * resource id it points to, and webText waits for a WebView's last loaded HTML. The dark-theme
 * test changes the theme through SettingsActivityTest's helpers, then re-resolves attributes and
 * reads the HTML on the main, post and profile screens.
 */
package ru.garbeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import ru.garbeto.fragment.post.PostActivity_;
import ru.garbeto.fragment.profile.ProfileActivity_;
import ru.garbeto.model.Post;
import ru.garbeto.util.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ThemedActivityTest extends SiteTest {

    /**
     * The theme attributes that the lists and the comments read.
     */
    private static final int[] ATTRS = {R.attr.card_background, R.attr.card_background_red, R.attr.comment_text_color,
            R.attr.comment_text_color_new, R.attr.icon_add_favorite, R.attr.icon_visibility, R.attr.icon_vote_,
            android.R.attr.colorAccent};

    /**
     * resolveAttribute with resolveRefs true follows references to the final resource; resourceId
     * stays 0 when the theme does not define the attribute, which the attribute test treats as
     * missing.
     */
    private static int resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /**
     * The text that a WebView of the screen was last given, once it was given any.
     */
    static String webText(Activity activity, int id) throws Exception {
        // The HTML is loaded after background work, so this waits until the view exists and
        // loadDataWithBaseURL has been called at least once.
        waitFor(() -> {
            WebView view = (WebView) activity.findViewById(id);
            return view != null && shadowOf(view).getLastLoadDataWithBaseURL() != null;
        });
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL();
        // Only the data argument, the HTML string, is returned; the base URL and the MIME type are
        // ignored.
        return data.data;
    }

    @Test
    public void darkThemeChosenInTheSettingsAppliesToTheScreensAndTheirTexts() throws Exception {
        signIn("boris", "boris123");
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        // Before any choice, the light theme's card color is in use.
        assertEquals(R.color.card_background, resolve(main.get(), R.attr.card_background));

        SettingsActivity settings = SettingsActivityTest.openSettings(main.get());
        // The main screen is paused and stopped while settings is in front, as happens when the
        // user opens settings.
        main.pause().stop();
        SettingsActivityTest.choose(settings, Settings.KEY_THEME, 1);
        assertEquals("dark", Settings.getString(Settings.KEY_THEME));

        // Back on the main screen it is drawn again in the new theme.
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.color.card_background_night, resolve(main.get(), R.attr.card_background));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity_.class).putExtra("post", new Post("100001"));
        PostActivity_ post = Robolectric.buildActivity(PostActivity_.class, intent).setup().get();
        assertEquals(R.color.card_background_night, resolve(post, R.attr.card_background));
        // The post's HTML carries the dark background color in its CSS, not only the native views.
        assertTrue(webText(post, R.id.text).contains("background-color: #212121"));

        intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity_.class).putExtra("login", "boris");
        ProfileActivity_ profile = Robolectric.buildActivity(ProfileActivity_.class, intent).setup().get();
        String about = webText(profile, R.id.about);
        assertTrue(about.contains("background-color: #212121"));
        // The about HTML also holds the profile's own text, so the page is dark-styled and not an
        // empty template.
        assertTrue(about.contains("котиков"));
    }

    @Test
    public void bothThemesDefineTheAttributesTheCodeReads() {
        Context light = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Garbeto);
        Context dark = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Garbeto_Dark);
        for (int attr : ATTRS) {
            assertNotEquals(0, resolve(light, attr));
            assertNotEquals(0, resolve(dark, attr));
            // Each attribute must resolve in both themes to different resources; a value shared by
            // the two would leave that element unchanged when the theme is switched.
            assertNotEquals(resolve(light, attr), resolve(dark, attr));
        }
    }
}
