package com.cyvalio.abacusob.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * A DatePickerDialog that keeps its title (the name of the field being set) while the date is changed.
 */
public class TitledDatePickerDialog extends DatePickerDialog
{
	private final String mTitle;

	public TitledDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, String title)
	{
		super(context, callBack, year, monthOfYear, dayOfMonth);
		mTitle = title;
		setTitle(title);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth)
	{
		super.onDateChanged(view, year, month, dayOfMonth);
		setTitle(mTitle);
	}
}
