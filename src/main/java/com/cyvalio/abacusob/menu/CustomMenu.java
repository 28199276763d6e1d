/*
 * Builds a fresh popup of menu items on every call to show. Items are laid out in TableRows, with
 * a per-orientation count per row, and each enabled item reports clicks to the listener given at
 * construction. Settings and items are read only when show runs, so set them first. hide dismisses
 * the popup made by the latest show.
 */
package com.cyvalio.abacusob.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyvalio.abacusob.R;

import java.util.ArrayList;

/**
 * A menu that pops up at the bottom of a view, with its items in rows of icon and caption.
 */
public class CustomMenu
{
	public interface OnMenuItemSelectedListener
	{
		void MenuItemSelectedEvent(CustomMenuItem selection);
	}

	private final Context mContext;
	private final OnMenuItemSelectedListener mListener;
	private final LayoutInflater mInflater;
	private ArrayList<CustomMenuItem> mMenuItems = new ArrayList<CustomMenuItem>();
	private PopupWindow mPopup;
	private boolean mHideOnSelect;
	/**
	 * Defaults are 3 items per row upright and 6 on their side.
	 */
	private int mItemsPerLinePortrait = 3;
	private int mItemsPerLineLandscape = 6;

	public CustomMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater inflater)
	{
		mContext = context;
		mListener = listener;
		mInflater = inflater;
	}

	public void setHideOnSelect(boolean hideOnSelect)
	{
		mHideOnSelect = hideOnSelect;
	}

	public void setItemsPerLineInPortraitOrientation(int count)
	{
		mItemsPerLinePortrait = count;
	}

	public void setItemsPerLineInLandscapeOrientation(int count)
	{
		mItemsPerLineLandscape = count;
	}

	public void setMenuItems(ArrayList<CustomMenuItem> items)
	{
		mMenuItems = items;
	}

	public boolean isShowing()
	{
		return mPopup != null && mPopup.isShowing();
	}

	public void show(View parent)
	{
		TableLayout table = (TableLayout) mInflater.inflate(R.layout.custom_menu, null).findViewById(R.id.custom_menu_table);
		boolean landscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		int perLine = landscape ? mItemsPerLineLandscape : mItemsPerLinePortrait;
		TableRow row = null;
		for (int i = 0; i < mMenuItems.size(); i++)
		{
			// A new row starts every perLine items, so 7 items at 3 per line give rows of 3, 3 and
			// 1; a perLine of 0 makes the modulo throw ArithmeticException.
			if (i % perLine == 0)
			{
				row = new TableRow(mContext);
				table.addView(row);
			}
			row.addView(createItemView(mMenuItems.get(i), row));
		}
		// Each show replaces mPopup, so isShowing and hide only see the latest popup.
		mPopup = new PopupWindow(table, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	public void hide()
	{
		if (isShowing())
		{
			mPopup.dismiss();
		}
	}

	private View createItemView(final CustomMenuItem item, ViewGroup row)
	{
		View view = mInflater.inflate(R.layout.custom_menu_item, row, false);
		((ImageView) view.findViewById(R.id.custom_menu_item_icon)).setImageResource(item.getImageResourceId());
		((TextView) view.findViewById(R.id.custom_menu_item_caption)).setText(item.getCaption());
		// Disabled items are drawn greyed and get no click listener, so they never reach
		// mListener.
		view.setEnabled(item.isEnabled());
		if (item.isEnabled())
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mListener.MenuItemSelectedEvent(item);
					// The listener runs before hide, so during the callback isShowing still
					// returns true.
					if (mHideOnSelect)
					{
						hide();
					}
				}
			});
		}
		return view;
	}
}
