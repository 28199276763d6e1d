package com.cyvalio.abacusob.dialog;

import android.content.Context;

import com.cyvalio.abacusob.R;
import com.cyvalio.abacusob.wheel.widget.WheelView;

/**
 * A dialog with one wheel of the whole numbers 0 to a maximum.
 */
public class IntegerDialog extends WheelDialog
{
	private final WheelView mWheel;

	private IntegerDialog(Builder builder)
	{
		super(builder, R.layout.integer_spinner_layout, R.id.integer_name);
		mWheel = setUpWheel(R.id.iSpinNum1, builder.mMaxValue);
	}

	public int getCurrentValue()
	{
		return mWheel.getCurrentItem();
	}

	/**
	 * Turns the wheel to the value; Integer.MIN_VALUE (no value) shows 0.
	 */
	public void setCurrentValue(int value)
	{
		mWheel.setCurrentItem(value == Integer.MIN_VALUE ? 0 : value);
	}

	public static class Builder extends WheelDialog.Builder<Builder>
	{
		private int mMaxValue;

		public Builder(Context context)
		{
			super(context);
		}

		public Builder setMaxValue(int maxValue)
		{
			mMaxValue = maxValue;
			return this;
		}

		public IntegerDialog create()
		{
			return new IntegerDialog(this);
		}
	}
}
