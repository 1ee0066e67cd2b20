package ru.garbeto.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in Roboto from the app's assets: Roboto-Bold for bold text, Roboto-Regular
 * otherwise. A typeface set later by the caller replaces it.
 */
public class RobotoTextView extends TextView {

    /**
     * Loaded once and shared by every view.
     */
    private static Typeface regular;
    private static Typeface bold;

    public RobotoTextView(Context context) {
        super(context);
        applyRoboto(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyRoboto(context);
    }

    private void applyRoboto(Context context) {
        Typeface current = getTypeface();
        if (current != null && current.isBold()) {
            if (bold == null) {
                bold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
            }
            setTypeface(bold);
        } else {
            if (regular == null) {
                regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
            }
            setTypeface(regular);
        }
    }
}
