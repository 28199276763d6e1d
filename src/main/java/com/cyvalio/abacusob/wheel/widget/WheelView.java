/*
 * Draws a number wheel as a vertical LinearLayout that is rebuilt on every change. showItems
 * replaces all children with three equal rows: the current item plus one on either side, left
 * blank past the ends. A drag moves the current item through setCurrentItem, which clamps the
 * index and notifies change listeners. Lifting the finger either ends a scroll for scroll
 * listeners or reports the tapped row to click listeners. Both setCurrentItem and touches read the
 * adapter, so setViewAdapter must come first.
 */
package com.cyvalio.abacusob.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyvalio.abacusob.R;
import com.cyvalio.abacusob.wheel.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;

/**
 * A wheel of items: the current item in the middle, its neighbours above and below. Dragging
 * turns it one item per item height, never past the first or last item.
 */
public class WheelView extends LinearLayout
{
    /**
     * VISIBLE_ITEMS / 2, which is 1, is how many items show on each side of the current one.
     */
    private static final int VISIBLE_ITEMS = 3;

    private WheelViewAdapter mViewAdapter;
    private int mCurrentItem;
    private float mLastTouchY;
    private boolean mScrolling;

    private final ArrayList<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final ArrayList<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final ArrayList<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();

    public WheelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.wheel_bg);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter)
    {
        mViewAdapter = viewAdapter;
        // The reset to item 0 does not notify change listeners.
        mCurrentItem = 0;
        showItems();
    }

    public int getCurrentItem()
    {
        return mCurrentItem;
    }

    /**
     * Turns the wheel to the item, or to the first or last item when the index is outside them.
     */
    public void setCurrentItem(int index)
    {
        // With 12 items (0 to 11), 15 becomes 11 and -2 becomes 0.
        index = Math.max(0, Math.min(index, mViewAdapter.getItemsCount() - 1));
        // Re-setting the same index does nothing, so listeners hear only real changes, with old
        // and new index.
        if (index != mCurrentItem)
        {
            int old = mCurrentItem;
            mCurrentItem = index;
            showItems();
            for (OnWheelChangedListener listener : mChangingListeners)
            {
                listener.onChanged(this, old, index);
            }
        }
    }

    public void addChangingListener(OnWheelChangedListener listener)
    {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener)
    {
        mScrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener)
    {
        mClickingListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Before layout the height is 0, and the floor of 1 keeps the divisions below from
        // dividing by zero.
        int itemHeight = Math.max(1, getHeight() / VISIBLE_ITEMS);
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = event.getY();
                mScrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging down brings the items above into the middle.
                int steps = (int) ((event.getY() - mLastTouchY) / itemHeight);
                if (steps != 0)
                {
                    // Scroll start is reported once per gesture, at the first whole step.
                    if (!mScrolling)
                    {
                        mScrolling = true;
                        for (OnWheelScrollListener listener : mScrollingListeners)
                        {
                            listener.onScrollingStarted(this);
                        }
                    }
                    // Advancing by whole steps only keeps the leftover 20 px of the example toward
                    // the next step.
                    mLastTouchY += steps * itemHeight;
                    // Clamping stops the wheel at the first or last item even while the finger
                    // keeps moving.
                    setCurrentItem(mCurrentItem - steps);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mScrolling)
                {
                    for (OnWheelScrollListener listener : mScrollingListeners)
                    {
                        listener.onScrollingFinished(this);
                    }
                }
                else
                {
                    // y / itemHeight gives row 0, 1 or 2, and subtracting 1 makes it an offset
                    // from the middle, so tapping the top row at item 4 reports 3. Taps on blank
                    // rows past the ends fall out of range and are ignored, and a tap never
                    // changes the current item.
                    int clicked = mCurrentItem + (int) (event.getY() / itemHeight) - VISIBLE_ITEMS / 2;
                    if (clicked >= 0 && clicked < mViewAdapter.getItemsCount())
                    {
                        for (OnWheelClickedListener listener : mClickingListeners)
                        {
                            listener.onItemClicked(this, clicked);
                        }
                    }
                }
                break;
        }
        // Returning true claims the whole gesture, so the MOVE and UP events also reach this view.
        return true;
    }

    private void showItems()
    {
        removeAllViews();
        for (int i = mCurrentItem - VISIBLE_ITEMS / 2; i <= mCurrentItem + VISIBLE_ITEMS / 2; i++)
        {
            // No cached view is passed, so every rebuild makes new views.
            View item = (i >= 0 && i < mViewAdapter.getItemsCount()) ? mViewAdapter.getItem(i, null, this)
                    : mViewAdapter.getEmptyItem(null, this);
            // A null empty item is replaced by a blank View so every row still takes its share of
            // height.
            if (item == null)
            {
                item = new View(getContext());
            }
            if (i == mCurrentItem)
            {
                item.setBackgroundResource(R.drawable.wheel_val);
            }
            // Height 0 with weight 1 splits the wheel's height equally among the three rows.
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }
}
