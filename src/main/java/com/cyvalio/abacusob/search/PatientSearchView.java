/*
 * Shows a focusable popup that lists the patients matching three search fields (id, last name,
 * first name) and tracks which row the user tapped. Each edit to a header field stores the text
 * and calls requeryPatients. That method asks the caller's SearchQueryHandler for a fresh cursor,
 * swaps it into the inner CursorAdapter and clears the selection. The adapter builds SearchItem
 * rows. Tapping a row records its PatientDescriptor and rebinds the rows so only that patient is
 * highlighted. Callers read the choice through getSelectedPatientPrimaryId or
 * getSelectedPatientName.
 */
package com.cyvalio.abacusob.search;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvalio.abacusob.R;
import com.cyvalio.abacusob.dialog.TextWatcherAdapter;
import com.cyvalio.abacusob.patient.PatientCursorAdapter;
import com.cyvalio.abacusob.patient.PatientDescriptor;

public class PatientSearchView extends PopupWindow
{
	/**
	 * Returned by getSelectedPatientPrimaryId when no row is selected.
	 */
	public static final int INVALID_ID = -1;
	
	private SearchCursorAdapter mAdapter;
	private SearchQueryHandler mQueryCallback;
	/**
	 * Patient from the last tapped row, reset to null by every requery.
	 */
	private PatientDescriptor mSelected;
	/**
	 * Header filter texts, null until their field is first edited, then passed unchanged to the
	 * query handler.
	 */
	private String mSearchId;
	private String mSearchLast;
	private String mSearchFirst;
	
	/**
	 * Field initializers run after the super constructor call, so the inflated content view
	 * already exists when this lookup runs.
	 */
	private ListView mList = (ListView)this.getContentView().findViewById(R.id.searchList);
	
	private class SearchCursorAdapter extends CursorAdapter
	{

		public SearchCursorAdapter(Context context, Cursor c, boolean autoRequery)
		{
			super(context, c, autoRequery);
		}

		/**
		 * Rows are matched to the selection by primary id rather than by object identity, so a
		 * descriptor read afresh from the cursor still counts as selected.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			//Set layout view data
			PatientDescriptor patient = PatientCursorAdapter.getDescriptor(cursor);
			((SearchItem)view).setPatientDescriptor(patient);
			
			//Selected Patient
			if (mSelected != null && (patient.getPrimaryId() == mSelected.getPrimaryId()))
			{
				//Checked
				view.setBackgroundResource(R.drawable.parameter_pressed);
			}
			else
			{
				//Unchecked
				view.setBackgroundResource(R.drawable.parameter_bg);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			//Create view
			View result = new SearchItem(context);

			//Add selection click listener
			result.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PatientSearchView.this.mSelected = ((SearchItem)v).getPatientDescriptor();
					// Rebinding the rows moves the highlight from the previously selected row to
					// this one.
					PatientSearchView.this.mAdapter.notifyDataSetChanged();
				}
			});

			return result;
		}
		
	}

	public interface SearchQueryHandler
	{
		public Cursor query(String id, String last, String first);
	}
	
	/**
	 * The true passed to the super call makes the popup focusable, so the header fields can take
	 * typed text.
	 */
	public PatientSearchView(Context context, int width, int height, OnDismissListener dismiss,
							 View.OnClickListener delete, View.OnClickListener load, SearchQueryHandler query)
	{
		//Create the popup and save the layout parameters
		super(LayoutInflater.from(context).inflate(R.layout.search_view, null, false), width, height, true);

		mQueryCallback = query;
		
		// Starts with no cursor, and rows appear once requeryPatients supplies one, at the latest
		// when the popup is shown.
		mAdapter = new SearchCursorAdapter(context, null, false);
		mList.setAdapter(mAdapter);
		
		mSelected = null;
		
		this.setOnDismissListener(dismiss);
		
		//Add cancel listener
		this.getContentView().findViewById(R.id.searchCancel).setOnClickListener(new View.OnClickListener()
		{
	
			@Override
			public void onClick(View v)
			{
				PatientSearchView.this.dismiss();
			}
		});
		
		//Add delete listener
		this.getContentView().findViewById(R.id.searchDelete).setOnClickListener(delete);
		
		//Add load listener
		this.getContentView().findViewById(R.id.searchLoad).setOnClickListener(load);

		//Set Search strings
		mSearchId = null;
		mSearchLast = null;
		mSearchFirst = null;
		
		//Add id header text changed watcher
		((TextView)this.getContentView().findViewById(R.id.searchIdHeaderView)).addTextChangedListener(new TextWatcherAdapter(){

			@Override
			public void afterTextChanged(Editable s)
			{
				mSearchId = s.toString();
				requeryPatients();
			}} );
			
		//Add last name header text changed watcher
		((TextView)this.getContentView().findViewById(R.id.searchLastNameHeaderView)).addTextChangedListener(new TextWatcherAdapter(){

			@Override
			public void afterTextChanged(Editable s)
			{
				mSearchLast = s.toString();
				requeryPatients();
			}} );
			
		//Add first name header text changed watcher
		((TextView)this.getContentView().findViewById(R.id.searchFirstNameHeaderView)).addTextChangedListener(new TextWatcherAdapter(){

			@Override
			public void afterTextChanged(Editable s)
			{
				mSearchFirst = s.toString();
				requeryPatients();
			}} );
		
		// A non-null background lets the popup react to touches outside it and to the back key by
		// dismissing.
		this.setBackgroundDrawable(new BitmapDrawable());
	}
	
	public void setPatientCursor(Cursor c)
	{
		// CursorAdapter.changeCursor closes the previous cursor, so a replaced cursor must not be
		// used afterwards.
		mAdapter.changeCursor(c);
	}
	
	public void requeryPatients()
	{
		this.setPatientCursor(mQueryCallback.query(mSearchId, mSearchLast, mSearchFirst));
		// The selection is cleared after the swap because the chosen patient may no longer appear
		// in the filtered list.
		mSelected = null;
	}
	
	public int getSelectedPatientPrimaryId()
	{
		return mSelected == null ? PatientSearchView.INVALID_ID : mSelected.getPrimaryId();
	}

	public String getSelectedPatientName()
	{
		// Builds the name as last name, comma, space, first name.
		return mSelected == null ? null : mSelected.getLastName() + ", " + mSelected.getFirstName();
	}
	
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y)
	{
		// Requerying before showing means each opening lists current data and starts with no
		// selection.
		this.requeryPatients();
		super.showAtLocation(parent, gravity, x, y);
	}
}
