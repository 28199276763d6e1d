package com.cyvalio.abacusob.dialog;

import android.content.Context;

import com.cyvalio.abacusob.R;
import com.cyvalio.abacusob.wheel.widget.WheelView;

/**
 * A dialog with four digit wheels (tens, units, tenths, hundredths) for a value from 0 to a maximum.
 */
public class FloatDialog extends WheelDialog
{
	private final float mMaxValue;
	private final WheelView[] mDigits;

	private FloatDialog(Builder builder)
	{
		super(builder, R.layout.float_spinner_layout, R.id.float_name);
		mMaxValue = builder.mMaxValue;
		mDigits = new WheelView[] { setUpWheel(R.id.fSpinNum1, (int) (mMaxValue / 10)), setUpWheel(R.id.fSpinNum2, 9),
				setUpWheel(R.id.fSpinNum3, 9), setUpWheel(R.id.fSpinNum4, 9) };
	}

	/**
	 * The value the digits make, never above the maximum.
	 */
	public float getCurrentValue()
	{
		int hundredths = 0;
		for (WheelView digit : mDigits)
		{
			hundredths = hundredths * 10 + digit.getCurrentItem();
		}
		return Math.min(hundredths / 100f, mMaxValue);
	}

	/**
	 * Sets the digits from the value; Float.MIN_VALUE (no value) sets them all to 0.
	 */
	public void setCurrentValue(float value)
	{
		int hundredths = value == Float.MIN_VALUE ? 0 : Math.round(value * 100);
		for (int i = mDigits.length - 1; i >= 0; i--)
		{
			mDigits[i].setCurrentItem(i == 0 ? hundredths : hundredths % 10);
			hundredths /= 10;
		}
	}

	public static class Builder extends WheelDialog.Builder<Builder>
	{
		private float mMaxValue;

		public Builder(Context context)
		{
			super(context);
		}

		public Builder setMaxValue(float maxValue)
		{
			mMaxValue = maxValue;
			return this;
		}

		public FloatDialog create()
		{
			return new FloatDialog(this);
		}
	}
}
