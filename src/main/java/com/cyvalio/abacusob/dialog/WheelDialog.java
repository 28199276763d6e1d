/*
 * Builds the shared body of the number-wheel dialogs. A subclass Builder collects the title,
 * button captions and listeners, and its create() hands itself to a subclass constructor. That
 * constructor calls this one, then setUpWheel once per wheel. Views are found only after
 * setContentView, so setUpWheel works only after this constructor has run.
 */
package com.cyvalio.abacusob.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cyvalio.abacusob.R;
import com.cyvalio.abacusob.wheel.widget.WheelView;
import com.cyvalio.abacusob.wheel.widget.adapters.NumericWheelAdapter;

/**
 * What IntegerDialog and FloatDialog share: a title, number wheels, and a positive and a negative
 * button that call their listeners with the dialog.
 */
abstract class WheelDialog extends Dialog
{
	WheelDialog(Builder<?> builder, int layoutId, int titleId)
	{
		super(builder.mContext);
		// Android rejects a window feature requested after content is set, so this must come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
		((TextView) findViewById(titleId)).setText(builder.mTitle);
		// Clicking either button only calls its listener; nothing here dismisses the dialog, so a
		// listener must dismiss it if needed. A null listener leaves the button inert.
		bindButton(R.id.btn_ok, builder.mPositiveText, builder.mPositiveListener, BUTTON_POSITIVE);
		bindButton(R.id.btn_cancel, builder.mNegativeText, builder.mNegativeListener, BUTTON_NEGATIVE);
	}

	/**
	 * Sets the wheel of the given id to the numbers 0 to maxValue.
	 */
	WheelView setUpWheel(int wheelId, int maxValue)
	{
		WheelView wheel = (WheelView) findViewById(wheelId);
		wheel.setViewAdapter(new NumericWheelAdapter(getContext(), 0, maxValue));
		return wheel;
	}

	private void bindButton(int buttonId, String caption, final OnClickListener listener, final int which)
	{
		Button button = (Button) findViewById(buttonId);
		button.setText(caption);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					// Passing the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE lets one listener
					// serve both buttons and tell them apart by which.
					listener.onClick(WheelDialog.this, which);
				}
			}
		});
	}

	/**
	 * B is the concrete builder type, so setters chained on a subclass builder keep returning that
	 * subclass and leave its setMaxValue and create reachable; the unchecked casts hold because
	 * each subclass names itself as B.
	 */
	abstract static class Builder<B extends Builder<B>>
	{
		final Context mContext;
		String mTitle;
		String mPositiveText;
		String mNegativeText;
		OnClickListener mPositiveListener;
		OnClickListener mNegativeListener;

		Builder(Context context)
		{
			mContext = context;
		}

		@SuppressWarnings("unchecked")
		public B setTitle(String title)
		{
			mTitle = title;
			return (B) this;
		}

		@SuppressWarnings("unchecked")
		public B setPositiveButton(String text, OnClickListener listener)
		{
			mPositiveText = text;
			mPositiveListener = listener;
			return (B) this;
		}

		@SuppressWarnings("unchecked")
		public B setNegativeButton(String text, OnClickListener listener)
		{
			mNegativeText = text;
			mNegativeListener = listener;
			return (B) this;
		}
	}
}
