/*
 * Reads the five columns a patient list needs from the cursor's current row, finding each column
 * by the matching Field's sqlColumn, and packs them into a PatientDescriptor. The cursor must
 * already be positioned on a row.
 */
package com.cyvalio.abacusob.patient;

import android.database.Cursor;

import java.util.Date;

public class PatientCursorAdapter {
	public static PatientDescriptor getDescriptor(Cursor c) {
		PatientDescriptor result = new PatientDescriptor(

				getPrimaryId(c),
				getPatientId(c),				
				getLastName(c),
				getFirstName(c),
				getScanDate(c)

		);
		
		return result;
	}

	public static int getPrimaryId(Cursor c) {
		return c.getInt(c.getColumnIndex(Field.PRIMARY_ID.sqlColumn));
	}
	public static String getPatientId(Cursor c) {
		return c.getString(c.getColumnIndex(Field.PATIENT_ID.sqlColumn));
	}
	public static String getLastName(Cursor c) {
		return c.getString(c.getColumnIndex(Field.LAST_NAME.sqlColumn));
	}

	public static String getFirstName(Cursor c) {
		return c.getString(c.getColumnIndex(Field.FIRST_NAME.sqlColumn));
	}

	public static Date getScanDate(Cursor c) {
		// The scan date column holds epoch milliseconds.
		return new Date(c.getLong(c.getColumnIndex(Field.SCAN_DATE.sqlColumn)));
	}
}
