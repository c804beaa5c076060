/*
 * Draws rows around the current index by building a LinearLayout of item views on every onDraw and
 * painting it shifted by scrollOffset; that layout is never attached as a child. Drags call
 * scrollBy directly, while flings and the closing settle run a Scroller whose steps the motion
 * runnable feeds to scrollBy once per animation frame. scrollBy hands the current index on each
 * time the offset passes a full row, and settle then glides to the nearer row. Every row takes the
 * height measured from item 0.
 */
package com.ralvivo.pad.android.timepop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import wheel.OnWheelChangeListener;
import wheel.OnWheelScrollListener;
import wheel.WheelArrayAdapter;

/**
 * A vertical picker wheel: the adapter's items in a column, visibleItems of them in view, the
 * current one in the middle between two lines. Dragging or flinging turns it; on release it
 * comes to rest on the nearest item. Changing listeners hear every change of the current item,
 * scrolling listeners hear when a turn starts and when it has come to rest.
 */
public class WheelView extends View {

    /**
     * Length in ms of the glide that settle starts.
     */
    private static final int SETTLE_MS = 300;

    private WheelArrayAdapter adapter;
    private int currentItem;
    private int visibleItems = 5;
    /**
     * Height in pixels of every row, taken from item 0; 0 means not measured yet.
     */
    private int itemHeight;
    /** Pixels the items are moved down from the rest position, less than one item. */
    private int scrollOffset;
    /**
     * True from the first drag or fling until finishScrolling, so listeners hear each start and
     * finish once per turn.
     */
    private boolean scrolling;
    /**
     * True while the Scroller runs a settle glide rather than a fling, which tells the motion
     * runnable how to end.
     */
    private boolean settling;
    private float lastTouchY;
    /**
     * Scroller y at the previous frame; each Scroller run starts from 0, so the difference is the
     * step to apply.
     */
    private int lastScrollerY;

    /**
     * Row views by index, built once and kept until the adapter changes.
     */
    private final SparseArray<View> itemViews = new SparseArray<View>();
    private final LinearLayout itemsLayout;
    private final Scroller scroller;
    private final GestureDetector gestures;
    private final Paint linePaint = new Paint();
    private final List<OnWheelChangeListener> changingListeners = new ArrayList<OnWheelChangeListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    /**
     * A fling that runs out or reaches an end (atEnd) is stopped and handed to settle; a settle
     * that runs out ends the turn through finishScrolling.
     */
    private final Runnable motion = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int dy = y - lastScrollerY;
            lastScrollerY = y;
            if (dy != 0) {
                scrollBy(dy);
            }
            // A settle may go on past atEnd, since its delta is what brings the offset back
            // inside.
            if (more && !scroller.isFinished() && (settling || !atEnd())) {
                postOnAnimation(this);
            } else if (settling) {
                settling = false;
                finishScrolling();
            } else {
                scroller.forceFinished(true);
                settle();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        scroller = new Scroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                fling(velocityY);
                return true;
            }
        });
        linePaint.setColor(0x80888888);
        // The lines are 2 dp thick, turned into pixels by the screen density.
        linePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setVisibleItems(int count) {
        // At least one row, so onDraw's getHeight() / visibleItems never divides by zero.
        visibleItems = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    /**
     * A new adapter keeps the current index, cut back to its last item if it has fewer.
     */
    public void setViewAdapter(WheelArrayAdapter adapter) {
        this.adapter = adapter;
        itemViews.clear();
        // 0 makes the next measure or draw measure item 0 of the new adapter.
        itemHeight = 0;
        scrollOffset = 0;
        // With an empty adapter the index becomes 0; changing listeners are not told.
        currentItem = Math.max(0, Math.min(currentItem, itemsCount() - 1));
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves straight to item index (cut to the items there are); listeners hear it only when the
     * index changes.
     */
    public void setCurrentItem(int index) {
        // Stops any fling or settle first, so a pending motion frame cannot scroll away from the
        // new item.
        scroller.forceFinished(true);
        removeCallbacks(motion);
        settling = false;
        scrollOffset = 0;
        select(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangeListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void select(int index) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        // Out-of-range indices are cut to the ends, e.g. 9 with 5 items selects 4.
        index = Math.max(0, Math.min(index, count - 1));
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        // Iterates over a copy, so a listener may add listeners during the call without a
        // ConcurrentModificationException.
        for (OnWheelChangeListener listener : new ArrayList<OnWheelChangeListener>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    /**
     * Moves the items dy pixels down (up when negative), passing the current item on to the
     * neighbours that reach the middle; at either end they go at most half an item further.
     */
    private void scrollBy(int dy) {
        int height = itemHeight;
        if (height == 0) {
            return;
        }
        scrollOffset += dy;
        // Integer division truncates toward zero, so the index passes on only after a full row:
        // with 40 px rows, item 5 and offset 50, target is 4 and the offset drops to 10; offset
        // -50 gives item 6 and -10.
        int target = currentItem - scrollOffset / height;
        int last = itemsCount() - 1;
        target = Math.max(0, Math.min(target, last));
        scrollOffset -= (currentItem - target) * height;
        // The half-row cap at each end is the same point atEnd checks.
        if (target == 0) {
            scrollOffset = Math.min(scrollOffset, height / 2);
        }
        if (target == last) {
            scrollOffset = Math.max(scrollOffset, -height / 2);
        }
        select(target);
        invalidate();
    }

    private boolean atEnd() {
        return (currentItem == 0 && scrollOffset >= itemHeight / 2)
                || (currentItem == itemsCount() - 1 && scrollOffset <= -itemHeight / 2);
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        invalidate();
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }

    private void fling(float velocityY) {
        startScrolling();
        settling = false;
        lastScrollerY = 0;
        // Bounds this wide never stop the fling; the wheel's ends come from scrollBy and atEnd
        // instead. A downward fling gives positive y, moving rows down and lowering the index.
        scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
        removeCallbacks(motion);
        postOnAnimation(motion);
    }

    /**
     * Glides to rest on the item nearest the middle.
     */
    private void settle() {
        // Past half a row it glides on to the neighbour: with 40 px rows, offset 30 gives delta
        // 10, and the offset reaching 40 makes scrollBy pass to the item above with offset 0.
        // Exactly half goes back.
        int delta = -scrollOffset;
        boolean pastHalf = Math.abs(scrollOffset) > itemHeight / 2;
        if (pastHalf && scrollOffset > 0 && currentItem > 0) {
            delta = itemHeight - scrollOffset;
        } else if (pastHalf && scrollOffset < 0 && currentItem < itemsCount() - 1) {
            delta = -itemHeight - scrollOffset;
        }
        // A tap leaves the offset at 0, so nothing glides; finishScrolling reports only if a drag
        // or fling had started a turn.
        if (delta == 0) {
            finishScrolling();
            return;
        }
        settling = true;
        lastScrollerY = 0;
        scroller.startScroll(0, 0, 0, delta, SETTLE_MS);
        removeCallbacks(motion);
        postOnAnimation(motion);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (getParent() != null) {
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // A new touch catches the wheel where it is, stopping any fling or settle.
            scroller.forceFinished(true);
            removeCallbacks(motion);
            settling = false;
            lastTouchY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            int dy = (int) (event.getY() - lastTouchY);
            if (dy != 0) {
                startScrolling();
                scrollBy(dy);
                // Adds only the whole pixels used, so the leftover fraction carries into the next
                // move.
                lastTouchY += dy;
            }
        }
        // The detector sees every event after the drag step; a release counts as a fling when the
        // detector handled it and the Scroller runs, otherwise release or cancel settles on the
        // nearest row.
        boolean flung = gestures.onTouchEvent(event) && action == MotionEvent.ACTION_UP && !scroller.isFinished();
        if (!flung && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            settle();
        }
        return true;
    }

    private View itemView(int index) {
        View view = itemViews.get(index);
        if (view == null) {
            view = adapter == null ? null : adapter.getItem(index, null, itemsLayout);
            if (view == null) {
                // blank slot above the first item and below the last
                view = new View(getContext());
            }
            itemViews.put(index, view);
        }
        // A view can have only one parent, and it may still be in itemsLayout from the previous
        // draw.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    private void measureItemHeight(int width) {
        if (itemHeight == 0 && itemsCount() > 0) {
            // Only item 0 is measured; its height is used for every row.
            View probe = itemView(0);
            probe.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = probe.getMeasuredHeight();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            measureItemHeight(0);
            // With no width limit the wheel takes item 0's measured width.
            width = itemsCount() > 0 ? itemView(0).getMeasuredWidth() : 0;
        } else {
            measureItemHeight(width);
        }
        // Asks for visibleItems rows, e.g. 5 rows of 40 px ask for 200 px, within what the parent
        // allows.
        setMeasuredDimension(width, resolveSize(itemHeight * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (itemsCount() == 0) {
            return;
        }
        measureItemHeight(getWidth());
        if (itemHeight == 0) {
            // If item 0 measures 0 high, rows share the view's height instead, at least 1 px so
            // scrollBy still moves.
            itemHeight = Math.max(1, getHeight() / visibleItems);
        }
        // One spare row on each side keeps rows sliding in drawn: 5 visible gives half 3, drawing
        // items current-3 to current+3.
        int half = visibleItems / 2 + 1;
        itemsLayout.removeAllViews();
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            itemsLayout.addView(itemView(i),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        }
        // itemsLayout is no child of this view, so it is measured and laid out here by hand.
        itemsLayout.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemsLayout.layout(0, 0, getWidth(), itemsLayout.getMeasuredHeight());

        int middleTop = (getHeight() - itemHeight) / 2;
        canvas.save();
        // Puts the current row, half rows down the layout, at middleTop plus the offset: a 200 px
        // view with 40 px rows has middleTop 80 and shifts by offset - 40.
        canvas.translate(0, middleTop + scrollOffset - half * itemHeight);
        itemsLayout.draw(canvas);
        canvas.restore();
        canvas.drawLine(0, middleTop, getWidth(), middleTop, linePaint);
        canvas.drawLine(0, middleTop + itemHeight, getWidth(), middleTop + itemHeight, linePaint);
    }
}
