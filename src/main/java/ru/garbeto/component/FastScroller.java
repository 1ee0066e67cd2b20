package ru.garbeto.component;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A handle along the right edge of a list: it follows the list while it scrolls, and dragging it
 * (or touching the track) scrolls the list to the same proportion of its items.
 * Its views are built here, so layouts only place it beside the list.
 */
public class FastScroller extends FrameLayout {

    private View handle;
    private RecyclerView recyclerView;
    /**
     * Touches this far left of the handle still grab it.
     */
    private int touchSlop;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While dragged, the handle stays under the finger.
            if (!handle.isSelected()) {
                updateHandlePosition();
            }
        }
    };

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = (int) (16 * density);

        GradientDrawable handleDrawable = new GradientDrawable();
        handleDrawable.setShape(GradientDrawable.RECTANGLE);
        handleDrawable.setCornerRadius(4 * density);
        handleDrawable.setColor(getHandleColor(context));

        handle = new View(context);
        handle.setBackground(handleDrawable);
        // Half transparent at rest, opaque while dragged.
        handle.setAlpha(0.6f);
        LayoutParams params = new LayoutParams((int) (8 * density), (int) (48 * density), Gravity.TOP | Gravity.END);
        // the margin widens the strip that grabs the handle
        params.setMargins((int) (16 * density), 0, (int) (2 * density), 0);
        addView(handle, params);
    }

    /**
     * The theme's accent colour, or a grey when the theme has none.
     */
    private int getHandleColor(Context context) {
        TypedValue value = new TypedValue();
        int attr = context.getResources().getIdentifier("colorAccent", "attr", context.getPackageName());
        if (attr != 0 && context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0xFF888888;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (recyclerView != null) {
            updateHandlePosition();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the strip of the handle is ours; other touches reach the list below.
                if (event.getX() < handle.getX() - touchSlop) {
                    return false;
                }
                handle.setSelected(true);
                handle.setAlpha(1f);
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                setHandlePosition(event.getY());
                scrollListTo();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                handle.setAlpha(0.6f);
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Puts the handle at the list's scroll proportion, e.g. at the bottom when the list is scrolled
     * to its end.
     */
    private void updateHandlePosition() {
        int offset = recyclerView.computeVerticalScrollOffset();
        int extent = recyclerView.computeVerticalScrollExtent();
        int range = recyclerView.computeVerticalScrollRange();
        float proportion = range > extent ? (float) offset / (range - extent) : 0f;
        int handleHeight = handle.getHeight();
        handle.setY(Math.round(proportion * (getHeight() - handleHeight)));
    }

    /**
     * Centres the handle on y, kept inside the track.
     */
    private void setHandlePosition(float y) {
        int handleHeight = handle.getHeight();
        handle.setY(Math.max(0, Math.min(y - handleHeight / 2f, getHeight() - handleHeight)));
    }

    /**
     * Scrolls the list to the handle's proportion of the track, the same proportion the handle
     * shows while the list scrolls: at the top the first item, at the bottom the last ones.
     */
    private void scrollListTo() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int itemCount = adapter.getItemCount();
        float proportion = handle.getY() / Math.max(1, getHeight() - handle.getHeight());
        int position = Math.round(proportion * Math.max(0, itemCount - recyclerView.getChildCount()));
        position = Math.max(0, Math.min(position, itemCount - 1));
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }
}
