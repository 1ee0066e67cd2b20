package ru.garbeto.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that draws a drawable (a play or GIF mark) at its own size in the
 * centre of the loaded image.
 */
public class OverlayTransformation implements Transformation {

    private final Drawable overlay;

    public OverlayTransformation(Context context, Drawable overlay) {
        this.overlay = overlay;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        source.recycle();

        int width = overlay.getIntrinsicWidth();
        int height = overlay.getIntrinsicHeight();
        int left = (result.getWidth() - width) / 2;
        int top = (result.getHeight() - height) / 2;

        Canvas canvas = new Canvas(result);
        // Picasso may transform several images at once with the same drawable.
        synchronized (overlay) {
            overlay.setBounds(left, top, left + width, top + height);
            overlay.draw(canvas);
        }
        return result;
    }

    /**
     * Differs per overlay drawable, so the play and GIF variants of one image are cached apart.
     */
    @Override
    public String key() {
        return "overlay-" + System.identityHashCode(overlay);
    }
}
