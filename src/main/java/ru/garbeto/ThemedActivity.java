package ru.garbeto;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ru.garbeto.util.Settings;

/**
 * Base of the app's screens: applies the light or dark theme chosen in the settings before the
 * window is created. It sets no layout; the subclasses do, and the generated ones bind their views
 * when it is set.
 */
public class ThemedActivity extends AppCompatActivity {

    /**
     * The theme value this instance was created with, compared on return to the screen.
     */
    private String theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        theme = Settings.getString(Settings.KEY_THEME);
        // Any value but "dark" (including none) is the light theme, as PostFragment picks its CSS.
        setTheme(theme.equalsIgnoreCase("dark") ? R.style.Theme_Garbeto_Dark : R.style.Theme_Garbeto);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A theme changed in the settings while this screen was in the back stack applies when
        // the user returns to it.
        if (!theme.equals(Settings.getString(Settings.KEY_THEME))) {
            recreate();
        }
    }

    /**
     * The toolbar's up arrow closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
