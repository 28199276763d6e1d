/*
 * Holds an immutable summary of one patient, ordered by scan date, then patient id, last name and
 * first name. PatientComparator only delegates to compareTo and, being an inner class, needs an
 * existing descriptor to create it.
 */
package com.cyvalio.abacusob.patient;

import java.util.Comparator;
import java.util.Date;

public class PatientDescriptor implements Comparable<PatientDescriptor> {


	final int mPrimaryId;
	final String mFirstName;
    final String mLastName;
	final Date mScanDate;
	final String mPatientId;

	/**
	 * Argument order is primary id, patient id, last name, first name, date.
	 */
	public PatientDescriptor(int pid, String id, String last, String first, Date date) {
		mPrimaryId = pid;
		mFirstName = first;
		mLastName = last;
		mScanDate = date;
		mPatientId = id;
	}

	public final int getPrimaryId() {
		return mPrimaryId;
	}

	public final String getFirstName() {
		return mFirstName;
	}

	public final String getLastName() {
		return mLastName;
	}

	public final Date getScanDate() {
		return mScanDate;
	}

	public final String getId() {
		return mPatientId;
	}

	public class PatientComparator implements Comparator<PatientDescriptor> {

		@Override
		public int compare(PatientDescriptor lhs, PatientDescriptor rhs) {

			return lhs.compareTo(rhs);
		}

	}

	@Override
	public int compareTo(PatientDescriptor another) {

		// Each tie falls through to the next key. Two descriptors with the same date compare by
		// patient id. A null in any key reached throws NullPointerException.
		int comp = mScanDate.compareTo(another.mScanDate);

		if (comp == 0) {
			comp = mPatientId.compareTo(another.mPatientId);

			if (comp == 0) {
				comp = mLastName.compareTo(another.mLastName);

				if (comp == 0) {
					comp = mFirstName.compareTo(another.mFirstName);
				}
			}
		}

		return comp;
	}
}
