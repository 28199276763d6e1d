/*
 * Supplies WheelView with one centred TextView per whole number from mMinValue to mMaxValue, index
 * 0 being the minimum. It keeps no per-item state. Observers can be registered, but nothing here
 * notifies them.
 */
package com.cyvalio.abacusob.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter for the whole numbers from a minimum to a maximum.
 */
public class NumericWheelAdapter implements WheelViewAdapter
{
    private final Context mContext;
    private final int mMinValue;
    private final int mMaxValue;
    private final DataSetObservable mObservers = new DataSetObservable();

    public NumericWheelAdapter(Context context, int minValue, int maxValue)
    {
        mContext = context;
        mMinValue = minValue;
        mMaxValue = maxValue;
    }

    public int getItemsCount()
    {
        // The range is inclusive: 0 to 9 gives 10 items, and a maximum below the minimum gives a
        // count of zero or less.
        return mMaxValue - mMinValue + 1;
    }

    public View getItem(int index, View cachedView, ViewGroup parent)
    {
        TextView item = cachedView instanceof TextView ? (TextView) cachedView : new TextView(mContext);
        // With a minimum of 0 the text equals the index, which is why the dialogs read
        // getCurrentItem as the value.
        item.setText(String.valueOf(mMinValue + index));
        item.setGravity(Gravity.CENTER);
        // TextView.setTextSize(float) takes scaled pixels, so the size follows the user's font
        // scale.
        item.setTextSize(20);
        return item;
    }

    public View getEmptyItem(View cachedView, ViewGroup parent)
    {
        // Null makes WheelView fill rows past either end with a blank View.
        return null;
    }

    public void registerDataSetObserver(DataSetObserver observer)
    {
        mObservers.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        mObservers.unregisterObserver(observer);
    }
}
