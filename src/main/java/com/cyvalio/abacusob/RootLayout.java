/*
 * A LinearLayout detects the soft keyboard appearing or disappearing by comparing its current
 * height with the height offered in each measure pass. It tells an optional listener once per
 * change, using a flag to remember the last state.
 */
package com.cyvalio.abacusob;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RootLayout extends LinearLayout {

	public interface SoftKeyboardListener {
		public void onShow();
		public void onHide();
	}
	
	/**
	 * When this is null, state is still tracked but no one is notified. It can be set later
	 * through setKeyboardEventListener.
	 */
	private SoftKeyboardListener mKeyboardCallback;
	private boolean mKeyboardShown;
	

	public RootLayout(Context context, AttributeSet attrs, SoftKeyboardListener kListener) {
		super(context, attrs);
		mKeyboardCallback = kListener;
		mKeyboardShown = false;
		
	}

	public RootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mKeyboardShown = false;
	}
	
	public RootLayout(Context context, SoftKeyboardListener kListener) {
		super(context);
		mKeyboardCallback = kListener;
		mKeyboardShown = false;
		
	}

	public RootLayout(Context context) {
		super(context);
		mKeyboardCallback = null;
		mKeyboardShown = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
		int actualHeight = getHeight();
		
		// A layout that is 1000 tall and offered 600 counts as shrinking, so the keyboard is
		// treated as shown. The flag stops repeat calls on later passes.
		if (!mKeyboardShown && actualHeight > proposedheight) {
			if (mKeyboardCallback != null) {
				mKeyboardCallback.onShow();
			}
			mKeyboardShown = true;
		}
		else if (mKeyboardShown && actualHeight <= proposedheight) {
			if (mKeyboardCallback != null) {
				mKeyboardCallback.onHide();
			}
			mKeyboardShown = false;
		}
		
		// The parent measurement still runs on every pass so the layout gets its measured size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setKeyboardEventListener(SoftKeyboardListener kListener) {
		mKeyboardCallback = kListener;
	}

}
