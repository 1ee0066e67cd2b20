package ru.garbeto;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.garbeto.site.SiteStub;

/**
 * The device's part of the start: runs the site stand-in, launches the launcher activity under
 * Robolectric against it and prints the texts its screen shows. Run with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        SiteStub site = SiteStub.start(0);
        System.setProperty("garbeto.site", site.url());
        System.out.println("Site stand-in: " + site.url());
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        print(activity.getWindow().getDecorView());
        site.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean hint = view instanceof EditText && text.length() == 0;
            CharSequence shown = hint ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0)
                System.out.println((hint ? "[" + shown + "]" : shown) + "  (" + view.getClass().getSimpleName() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
