/*
 * Displays one patient row in the search popup's list. It holds a PatientDescriptor and copies
 * that patient's last name, first name, scan date and id into the inflated layout's text views.
 * The accessors read straight from the held descriptor, and PatientSearchView reads it back
 * through getPatientDescriptor when the row is tapped.
 */
package com.cyvalio.abacusob.search;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.cyvalio.abacusob.R;
import com.cyvalio.abacusob.animations.TransitionalFrameLayout;
import com.cyvalio.abacusob.patient.PatientDescriptor;

import java.util.Date;

public class SearchItem extends TransitionalFrameLayout
{
	private View mContents;
	private PatientDescriptor mPatient;

	public SearchItem(Context context)
	{
		super(context);

		// Inflating with this as the root attaches the layout to the item and returns the item
		// itself, so later lookups search this view's children.
		this.mContents = View.inflate(context, R.layout.search_item, this);
		// Placeholder with id 0 and null fields until setPatientDescriptor is called.
		mPatient = new PatientDescriptor(0, null, null, null, null);
		
	}

	public int getPrimaryId()
	{
		return mPatient.getPrimaryId();
	}

	public String getLastName()
	{
		return mPatient.getLastName();
	}

	public String getFirstName()
	{
		return mPatient.getFirstName();
	}

	public Date getScanDate()
	{
		return mPatient.getScanDate();
	}

	public String getPatientId()
	{
		return mPatient.getId();
	}

	public PatientDescriptor getPatientDescriptor()
	{
		return mPatient;
	}
	
	/**
	 * The last name gets a trailing comma so the row reads as last, first, and the scan date uses
	 * the device's locale date format.
	 */
	public void setPatientDescriptor(PatientDescriptor descriptor)
	{
		//Set member data
		mPatient = descriptor;
		
		//Set layout data
		((TextView)mContents.findViewById(R.id.searchLastNameView)).setText(this.getLastName() + ",");
		((TextView)mContents.findViewById(R.id.searchFirstNameView)).setText(this.getFirstName());
		((TextView)mContents.findViewById(R.id.searchDateView)).setText(DateFormat.getDateFormat(this.getContext()).format(this.getScanDate()));
		((TextView)mContents.findViewById(R.id.searchIdView)).setText(this.getPatientId());
	}
}
