/*
 * Keeps one in-memory patient record consistent with the screen and with stored records, and
 * recomputes derived obstetric values whenever an input changes. Each Field has a FieldInfo that
 * gives the TextViews mirroring it, the fields it is computed from and a runnable that recomputes
 * it. buildInverseDependencyGraph turns those inputs into a map from each field to the fields
 * computed from it. A user edit goes through an edit method into a private setter, which stores
 * the value in the Patient, refreshes that field's views and then walks its dependents, whose
 * runnables store their results through the same setters. Missing values travel as sentinels
 * (Integer.MIN_VALUE, Float.MIN_VALUE, FieldType.INVALID_DATE), and loading, saving and deleting
 * go through DatabaseManager while mSaved records whether the current record counts as saved.
 */
package com.cyvalio.abacusob.patient;

import android.app.Activity;
import android.database.Cursor;
import android.widget.TextView;

import com.cyvalio.abacusob.AbacusOB;
import com.cyvalio.abacusob.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.ListIterator;

public class PatientInfoManager {

	/**
	 * Maps a week count and a total to a bracket between two adjacent columns of AFI_TABLE. The
	 * PERCENTILE_* constants are column indices 0 to 6, and getPercentileFromIndex turns an index
	 * into the fraction it names.
	 */
	private static class AfiCalculator {
		public static final int PERCENTILE_0 = 0;
		public static final int PERCENTILE_2_5 = PERCENTILE_0 + 1;
		public static final int PERCENTILE_5 = PERCENTILE_2_5 + 1;
		public static final int PERCENTILE_50 = PERCENTILE_5 + 1;
		public static final int PERCENTILE_95 = PERCENTILE_50 + 1;
		public static final int PERCENTILE_97_5 = PERCENTILE_95 + 1;
		public static final int PERCENTILE_100 = PERCENTILE_97_5 + 1;
		
		/**
		 * Returned, as a float in the public methods, when the week or total is out of range or an
		 * index has no fraction. It equals Integer.MIN_VALUE, so callers compare results against
		 * it.
		 */
		public static final int UNKNOWN = Integer.MIN_VALUE;

		public static final int WEEK_MAX = 42;
		public static final int WEEK_MIN = 16;
		/**
		 * One row per whole week from WEEK_MIN to WEEK_MAX (27 rows, row = weeks - 16), and each
		 * row's seven entries are the lower bounds of the brackets named by the PERCENTILE_*
		 * constants. Column 0 is 0, so any non-negative total fits, and column 6 is
		 * Double.MAX_VALUE, so the search ends inside the row for any total below it.
		 */
		public static final double[][] AFI_TABLE = {
			{0.0, 73.0, 79.0, 121.0, 185.0, 201.0, Double.MAX_VALUE},
			{0.0, 77.0, 83.0, 127.0, 194.0, 211.0, Double.MAX_VALUE},
			{0.0, 80.0, 87.0, 133.0, 202.0, 220.0, Double.MAX_VALUE},
			{0.0, 83.0, 90.0, 137.0, 207.0, 225.0, Double.MAX_VALUE},
			{0.0, 86.0, 93.0, 141.0, 212.0, 230.0, Double.MAX_VALUE},
			{0.0, 88.0, 95.0, 143.0, 214.0, 233.0, Double.MAX_VALUE},
			{0.0, 89.0, 97.0, 145.0, 216.0, 235.0, Double.MAX_VALUE},
			{0.0, 90.0, 98.0, 146.0, 218.0, 237.0, Double.MAX_VALUE},
			{0.0, 90.0, 98.0, 147.0, 219.0, 238.0, Double.MAX_VALUE},
			{0.0, 89.0, 97.0, 147.0, 221.0, 240.0, Double.MAX_VALUE},
			{0.0, 89.0, 97.0, 147.0, 223.0, 242.0, Double.MAX_VALUE},
			{0.0, 85.0, 95.0, 146.0, 226.0, 245.0, Double.MAX_VALUE},
			{0.0, 86.0, 94.0, 146.0, 228.0, 249.0, Double.MAX_VALUE},
			{0.0, 84.0, 92.0, 145.0, 231.0, 254.0, Double.MAX_VALUE},
			{0.0, 82.0, 90.0, 145.0, 234.0, 258.0, Double.MAX_VALUE},
			{0.0, 79.0, 88.0, 144.0, 238.0, 263.0, Double.MAX_VALUE},
			{0.0, 77.0, 86.0, 144.0, 242.0, 269.0, Double.MAX_VALUE},
			{0.0, 74.0, 83.0, 143.0, 245.0, 274.0, Double.MAX_VALUE},
			{0.0, 72.0, 81.0, 142.0, 248.0, 278.0, Double.MAX_VALUE},
			{0.0, 70.0, 79.0, 140.0, 249.0, 279.0, Double.MAX_VALUE},
			{0.0, 68.0, 77.0, 138.0, 249.0, 279.0, Double.MAX_VALUE},
			{0.0, 66.0, 75.0, 135.0, 244.0, 275.0, Double.MAX_VALUE},
			{0.0, 65.0, 73.0, 132.0, 239.0, 269.0, Double.MAX_VALUE},
			{0.0, 64.0, 72.0, 127.0, 226.0, 255.0, Double.MAX_VALUE},
			{0.0, 63.0, 71.0, 123.0, 214.0, 240.0, Double.MAX_VALUE},
			{0.0, 63.0, 70.0, 116.0, 194.0, 216.0, Double.MAX_VALUE},
			{0.0, 63.0, 69.0, 110.0, 175.0, 192.0, Double.MAX_VALUE},
		};
		
		
		
		/**
		 * Returns the fraction at the bracket's lower bound, e.g. 0.05 for weeks 16 and a total of
		 * 100, or UNKNOWN when getPercentileIndex rejects the input. The index is computed twice,
		 * once for the check and once for the result.
		 */
		public static float getLowerPercentile(int weeks, double afiTotal) {
			if (getPercentileIndex(weeks, afiTotal) == Integer.MIN_VALUE)
				return UNKNOWN;
			return getPercentileFromIndex(getPercentileIndex(weeks, afiTotal));
		}

		/**
		 * Returns the fraction one column above the lower bound: for weeks 16 and total 100 the
		 * index is 2, so this gives index 3, 0.5. When the total reaches the last finite column,
		 * index 5 steps to 6 and the result is 1. An index of PERCENTILE_100 would step to 7 and
		 * fall to UNKNOWN.
		 */
		public static float getUpperPercentile(int weeks, double afiTotal) {
			if (getPercentileIndex(weeks, afiTotal) == Integer.MIN_VALUE)
				return UNKNOWN;
			return getPercentileFromIndex(getPercentileIndex(weeks, afiTotal) + 1);
		}
		
		/**
		 * Formats both bounds as locale percentages with at most one decimal, so weeks 16 and
		 * total 100 give "5% - 50%" in an English locale, and 0.025 prints as 2.5%. Rejected input
		 * yields an empty string rather than UNKNOWN.
		 */
		public static String getPercentileRangeString(int weeks, double afiTotal) {
			NumberFormat percentBuilder = DecimalFormat.getPercentInstance();
			percentBuilder.setMaximumFractionDigits(1);
			
			
			int minPercentileIndex = getPercentileIndex(weeks, afiTotal);
			if (minPercentileIndex == Integer.MIN_VALUE)
				return "";
			
			return new StringBuilder(percentBuilder.format(getPercentileFromIndex(minPercentileIndex)))
			.append(" - ")
			.append(percentBuilder.format(getPercentileFromIndex(minPercentileIndex + 1)))
			.toString();
		}
		
		/**
		 * Finds the first column from index 1 whose bound exceeds the total and returns the column
		 * before it. Trace for weeks 16 and total 100: row 0 starts 0, 73, 79, 121; neither 73 nor
		 * 79 is above 100, and 121 is at i = 3, so the result is 2 (PERCENTILE_5). Because the
		 * test is strictly greater, a total equal to a bound falls into the bracket that starts
		 * there.
		 */
		private static int getPercentileIndex(int weeks, double afiTotal) {
			// Weeks outside 16 to 42 would index past the table, and negative totals have no
			// bracket, so both return the sentinel instead.
			if ((weeks < WEEK_MIN) || (weeks > WEEK_MAX) || (afiTotal < 0))
				return Integer.MIN_VALUE;

			int weekIndex = weeks - WEEK_MIN;
			for (int i = 1; i < AFI_TABLE[weekIndex].length; i++) {
				if (AFI_TABLE[weekIndex][i] > afiTotal) {
					return i - 1;
				}
			}
			// Reached only when no column exceeds the total, which the Double.MAX_VALUE column
			// rules out for any total below it.
			return AfiCalculator.PERCENTILE_100;
		}

		/**
		 * Translates a column index to its fraction; any index outside 0 to 6 returns UNKNOWN.
		 */
		private static float getPercentileFromIndex(int index) {
			switch (index) {
			case AfiCalculator.PERCENTILE_0:
				return 0;
			case AfiCalculator.PERCENTILE_2_5:
				return 0.025f;
			case AfiCalculator.PERCENTILE_5:
				return 0.05f;
			case AfiCalculator.PERCENTILE_50:
				return 0.5f;
			case AfiCalculator.PERCENTILE_95:
				return 0.95f;
			case AfiCalculator.PERCENTILE_97_5:
				return 0.975f;
			case AfiCalculator.PERCENTILE_100:
				return 1;
			default:
				return UNKNOWN;
			}
		}
	}

	/**
	 * Per-field wiring: the TextView ids that show the value, the fields it is computed from, the
	 * runnable that recomputes it and an optional runnable run after a user edit. Input fields use
	 * the one-argument constructor, so they have no inputs and calculate does nothing.
	 */
	private class FieldInfo {
		public final int[] viewIds;
		/**
		 * Read only by buildInverseDependencyGraph. Listing a field here is what makes changes to
		 * it rerun calculate, so a formula that reads a field not listed here is not rerun by
		 * edits to that field alone.
		 */
		public final Field[] dependsOn;

		private Runnable calculate;
		/**
		 * Set through setOnEditListener, which returns this so the call can be chained onto the
		 * constructor in initializeFieldInfo.
		 */
		private Runnable onEdit;

		FieldInfo(int[] viewIds) {
			this(viewIds, new Field[0], null);
		}

		FieldInfo(int[] viewIds, Field[] dependsOn, Runnable calculate) {
			this.viewIds = viewIds;
			this.dependsOn = dependsOn;
			this.calculate = calculate;
		}

		public FieldInfo setOnEditListener(Runnable onEdit) {
			this.onEdit = onEdit;
			return this;
		}

		/**
		 * Called by the edit methods after the value and its dependents are updated; when no
		 * listener was set, nothing runs.
		 */
		public void onEdit() {
			if (onEdit != null)
				onEdit.run();
		}

		public void calculate() {
			if (calculate != null) {
				calculate.run();
			}
		}
	}

	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000), used to turn a Date difference into whole
	 * days.
	 */
	public static final int MS_DAY = 86400000;
	
	private Activity mParentActivity;
	private Patient mPatient;
	/**
	 * Must hold an entry for every Field constant, because updateAllTextViews and
	 * buildInverseDependencyGraph look up each one without a null check.
	 */
	private EnumMap<Field, FieldInfo> mFieldInfo;
	private DatabaseManager mDatabase;
	
	/**
	 * For each field, the fields whose dependsOn lists it. It is built after mFieldInfo and walked
	 * by recalculateDependentFields.
	 */
	private EnumMap<Field, LinkedList<Field>> mInverseDependencyGraph;
	
	/**
	 * Becomes false after any edit except one to DATE_ACCESSED. It is set true by a successful
	 * commit, a load by id or a new patient.
	 */
	private boolean mSaved;

	/**
	 * mFieldInfo must exist before updateAllTextViews reads view ids and before
	 * buildInverseDependencyGraph reads inputs, and mPatient must exist before any view is filled;
	 * the call order meets both. The activity's layout must already contain every listed view id,
	 * since updateViews uses findViewById's result directly.
	 */
	public PatientInfoManager(Activity parentActivity) {
		mParentActivity = parentActivity;
		mDatabase = new DatabaseManager(mParentActivity);

		initializeFieldInfo();
		mPatient = new Patient();
		mSaved = true;
		updateAllTextViews();
		buildInverseDependencyGraph();
	}

	/**
	 * These getters read straight from the current Patient, so after a load or newPatient they
	 * reflect the replacement record.
	 */
	public final float getDecimalFieldValue(Field fieldID) {
		return mPatient.getDecimalFieldValue(fieldID);
	}

	public final String getStringFieldValue(Field fieldID) {
		return mPatient.getStringFieldValue(fieldID);
	}

	public final int getIntegerFieldValue(Field fieldID) {
		return mPatient.getIntegerFieldValue(fieldID);

	}

	public final Date getDateFieldValue(Field fieldID) {
		return mPatient.getDateFieldValue(fieldID);
	}

	public final float getPercentFieldValue(Field fieldID) {
		return mPatient.getPercentFieldValue(fieldID);
	}
	
	public final boolean getFieldValid(Field fieldID) {
		return mPatient.getFieldValid(fieldID);
	}
	
	public final String getFieldValueString(Field fieldID) {
		return mPatient.getFieldValueString(fieldID);
	}

	public final FieldType getFieldType(Field fieldID) {
		return fieldID.type;
	}

	/**
	 * True while PRIMARY_ID holds no valid value.
	 */
	public final boolean isNewPatient() {
		return !getFieldValid(Field.PRIMARY_ID);
	}
	
	public final boolean isSaved() {
		return mSaved;
	}
	
	/**
	 * The four fields a record needs before commitPatient will pass it to the database.
	 */
	public final boolean patientSavable() {
		return getFieldValid(Field.PATIENT_ID) 
				&& getFieldValid(Field.LAST_NAME) 
				&& getFieldValid(Field.FIRST_NAME) 
				&& getFieldValid(Field.SCAN_DATE);
	}

	/**
	 * Stores the value and recalculates its dependents first, then runs the field's edit listener,
	 * so a listener runs after the new value and its dependents' results are in place. Every Field
	 * passed in must have a FieldInfo entry.
	 */
	public void editStringField(Field fieldID, String contents) {
		setStringField(fieldID, contents, true);
		mFieldInfo.get(fieldID).onEdit();
		mSaved = false;
	}

	public void editIntegerField(Field fieldID, int contents) {
		setIntegerField(fieldID, contents, true);
		mFieldInfo.get(fieldID).onEdit();
		mSaved = false;
	}

	public void editDecimalField(Field fieldID, float contents) {
		setDecimalField(fieldID, contents, true);
		mFieldInfo.get(fieldID).onEdit();
		mSaved = false;
	}

	public void editPercentField(Field fieldID, float contents) {
		setPercentField(fieldID, contents, true);
		mFieldInfo.get(fieldID).onEdit();
		mSaved = false;
	}
	
	

	/**
	 * Follows the same order as the other edit methods, but an edit of DATE_ACCESSED leaves mSaved
	 * unchanged, so recording an access does not count as an unsaved change.
	 */
	public void editDateField(Field fieldID, Date contents) {
		setDateField(fieldID, contents, true);
		mFieldInfo.get(fieldID).onEdit();
		if (fieldID != Field.DATE_ACCESSED)
			mSaved = false;
	}
	
	public void setOnEditListener(Field fieldID, Runnable listener) {
		mFieldInfo.get(fieldID).setOnEditListener(listener);
	}

	public Cursor findPatients(String id, String lastName, String firstName) {
		return mDatabase.findPatients(id, lastName, firstName);
	}
	
	/**
	 * Replaces the record and redraws every view without recalculating, so derived fields show
	 * whatever the loaded record holds. Unlike loadPatient, it sets mSaved to false.
	 */
	public void loadCurrentPatient() {
		mPatient = mDatabase.loadCurrentPatient();
		mSaved = false;
		updateAllTextViews();
	}
	
	/**
	 * Hands the current record to the database without the patientSavable check and without
	 * touching mSaved.
	 */
	public void saveCurrentPatient() {
		mDatabase.saveCurrentPatient(mPatient);
	}
	
	/**
	 * Checks patientSavable before touching the database. INCOMPLETE_INFO means no save was tried,
	 * and only SUCCESS marks the record saved, so any other status leaves mSaved as it was.
	 */
	public SaveStatus commitPatient() {
		SaveStatus result;
		if (!patientSavable()) {
			result = SaveStatus.INCOMPLETE_INFO;
		} else {
			result = mDatabase.savePatient(mPatient);
			if (result == SaveStatus.SUCCESS) {
				mSaved = true;
			}
		}
		return result;
	}

	/**
	 * When the deleted row is the one on screen, the still-loaded record is marked unsaved;
	 * deleting another patient leaves mSaved alone.
	 */
	public DeleteStatus deletePatient(int pid) {
		DeleteStatus result = mDatabase.deletePatient(pid); 
		if (result == DeleteStatus.SUCCESS && pid == mPatient.getIntegerFieldValue(Field.PRIMARY_ID)) {
			mSaved = false;
		}
		return result;
	}

	/**
	 * A null from the database leaves the current record and mSaved untouched and returns false.
	 */
	public boolean loadPatient(int id) {
		Patient newPatient = mDatabase.loadPatient(id);
		if(newPatient == null) return false;
		mPatient = newPatient;
		updateAllTextViews();
		mSaved = true;
		return true;
	}

	/**
	 * DATE_ACCESSED is written straight into the new Patient, skipping view refresh and
	 * recalculation; updateAllTextViews then draws every field of the new record.
	 */
	public void newPatient() {
		mPatient = new Patient();
		mPatient.setDateField(Field.DATE_ACCESSED, new Date());
		updateAllTextViews();
		mSaved = true;
	}

	/**
	 * Registers a FieldInfo for each field. A derived field names its inputs and a runnable that
	 * reads them through the getters and stores its result with recalc true, so results cascade
	 * down the chain. Each runnable checks its inputs for the missing-value sentinel and stores a
	 * sentinel in turn.
	 */
	private void initializeFieldInfo() {
		mFieldInfo = new EnumMap<Field, FieldInfo>(Field.class);

		// Metadata
		mFieldInfo.put(Field.PRIMARY_ID, new FieldInfo(new int[] {}));
		mFieldInfo.put(Field.DATE_ACCESSED, new FieldInfo(new int[] {}));

		// Personal Info
		mFieldInfo.put(Field.PATIENT_ID, new FieldInfo(new int[] { R.id.Medical_Records_Number_Value }));
		mFieldInfo.put(Field.SCAN_DATE, new FieldInfo(new int[] { R.id.Scan_Date_Value, R.id.dateDisplay }));
		mFieldInfo.put(Field.LAST_NAME, new FieldInfo(new int[] { R.id.Last_Name_Value, R.id.lastNameDisplay }));
		mFieldInfo.put(Field.FIRST_NAME, new FieldInfo(new int[] { R.id.First_Name_Value, R.id.firstNameDisplay }));
		mFieldInfo.put(Field.MIDDLE_INITIAL, new FieldInfo(new int[] { R.id.Middle_Initial_Value, R.id.middleNameDisplay }));
		mFieldInfo.put(Field.BIRTH_DAY, new FieldInfo(new int[] { R.id.birthdayDisplay, R.id.Date_Of_Birth_Value }));

		// OB Info
		mFieldInfo.put(Field.LMP, new FieldInfo(new int[] { R.id.Last_Menstrual_Period_Value }));
		// Whole days from LMP to the scan: the millisecond difference divided by MS_DAY and
		// truncated, so dates 73 days apart give 73. A scan date before LMP gives a negative
		// count.
		mFieldInfo.put(Field.LMP_AGE, new FieldInfo(new int[] {}, new Field[] { Field.LMP, Field.SCAN_DATE },
				new Runnable() {
					@Override
					public void run() {
						Date lmpDate = getDateFieldValue(Field.LMP);
						Date scanDate = getDateFieldValue(Field.SCAN_DATE);
						if (lmpDate.equals(FieldType.INVALID_DATE) || scanDate.equals(FieldType.INVALID_DATE)) {
							setIntegerField(Field.LMP_AGE, Integer.MIN_VALUE, true);
						} else {
							setIntegerField(Field.LMP_AGE, (int) ((scanDate.getTime() - lmpDate.getTime()) / MS_DAY),
									true);
						}
					}
				}));

		// The weeks part of the age in days, e.g. 73 / 7 = 10, while LMP_AGE_DAYS keeps 73 % 7 =
		// 3. Every other *_WKS and *_DAYS pair splits its age the same way.
		mFieldInfo.put(Field.LMP_AGE_WKS, new FieldInfo(new int[] { R.id.lmpAgeWeeks },
				new Field[] { Field.LMP_AGE }, new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.LMP_AGE);
						setIntegerField(Field.LMP_AGE_WKS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age / 7, true);
					}
				}));

		mFieldInfo.put(Field.LMP_AGE_DAYS, new FieldInfo(new int[] { R.id.lmpAgeDays },
				new Field[] { Field.LMP_AGE }, new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.LMP_AGE);
						setIntegerField(Field.LMP_AGE_DAYS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age % 7, true);
					}
				}));

		mFieldInfo.put(Field.INDICATION, new FieldInfo(new int[] { R.id.Indication_Value }));
		mFieldInfo.put(Field.GRAVIDA, new FieldInfo(new int[] { R.id.Gravida_Value }));

		// Adds 280 days to LMP by calendar. The Calendar is filled before the validity check but
		// is read only when LMP is valid.
		mFieldInfo.put(Field.EDC_LMP, new FieldInfo(new int[] { R.id.EDC_By_LMP_Value1, R.id.EDC_By_LMP_Value2 },
				new Field[] { Field.LMP }, new Runnable() {
					@Override
					public void run() {
						Date lmpDate = getDateFieldValue(Field.LMP);
						Calendar tmp = Calendar.getInstance();
						tmp.setTime(lmpDate);

						if (lmpDate.equals(FieldType.INVALID_DATE)) {
							setDateField(Field.EDC_LMP, FieldType.INVALID_DATE, true);
						} else {
							tmp.add(Calendar.DAY_OF_MONTH, 280);
							setDateField(Field.EDC_LMP, tmp.getTime(), true);
						}
					}
				}));

		mFieldInfo.put(Field.PARA, new FieldInfo(new int[] { R.id.Para_Value }));

		// Biometry
		mFieldInfo.put(Field.BPD, new FieldInfo(new int[] { R.id.BPD_Value }));
		mFieldInfo.put(Field.OFD, new FieldInfo(new int[] { R.id.OFD_Value }));
		// The polynomial in bpd gives weeks, which are multiplied by 7 and truncated to store
		// days: bpd 5 gives (9.54 + 7.41 + 4.19) × 7 = 147.98, stored as 147 and shown as 21 weeks
		// 0 days.
		mFieldInfo.put(Field.BPD_AGE, new FieldInfo(new int[] {}, new Field[] { Field.BPD }, new Runnable() {
			@Override
			public void run() {
				float bpd = getDecimalFieldValue(Field.BPD);
				// Float.MIN_VALUE is the smallest positive float, not a negative number; equality
				// with it marks a missing measurement here and in every other decimal check.
				if (bpd == Float.MIN_VALUE) {
					setIntegerField(Field.BPD_AGE, Integer.MIN_VALUE, true);
				} else {
					setIntegerField(Field.BPD_AGE, (int) ((9.54 + 1.482 * bpd + 0.1676 * (bpd * bpd)) * 7), true);
				}
			}
		}));

		mFieldInfo.put(Field.BPD_AGE_WKS, new FieldInfo(new int[] { R.id.bpdAgeWeeks },
				new Field[] { Field.BPD_AGE }, new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.BPD_AGE);
						setIntegerField(Field.BPD_AGE_WKS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age / 7, true);
					}
				}));

		mFieldInfo.put(Field.BPD_AGE_DAYS, new FieldInfo(new int[] { R.id.bpdAgeDays },
				new Field[] { Field.BPD_AGE }, new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.BPD_AGE);
						setIntegerField(Field.BPD_AGE_DAYS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age % 7, true);
					}
				}));
		mFieldInfo.put(Field.ABD1, new FieldInfo(new int[] { R.id.ABD1_Value }));
		mFieldInfo.put(Field.ABD2, new FieldInfo(new int[] { R.id.ABD2_Value }));
		// HEAD_CIRC is both derived and editable. bpd 3 and ofd 4 give 2.2215 × sqrt(25) ≈ 11.11,
		// and either input missing gives the sentinel.
		mFieldInfo.put(Field.HEAD_CIRC, new FieldInfo(new int[] { R.id.HC_Value }, new Field[] { Field.BPD, Field.OFD },
				new Runnable() {
					@Override
					public void run() {
						float bpd = getDecimalFieldValue(Field.BPD);
						float ofd = getDecimalFieldValue(Field.OFD);
						if (bpd == Float.MIN_VALUE || ofd == Float.MIN_VALUE)
							setDecimalField(Field.HEAD_CIRC, Float.MIN_VALUE, true);
						else
							setDecimalField(Field.HEAD_CIRC, (float) (2.2215 * Math.sqrt(ofd * ofd + bpd * bpd)), true);
					}
				}).setOnEditListener(new Runnable() {
					@Override
					public void run() {
						// A direct edit of HEAD_CIRC clears BPD and OFD with recalc false. With
						// recalc true, HEAD_CIRC would be recomputed from the cleared inputs and
						// the typed value replaced by the sentinel. Fields computed from BPD, such
						// as BPD_AGE, are not rerun by this step.
						setDecimalField(Field.BPD, Float.MIN_VALUE, false);
						setDecimalField(Field.OFD, Float.MIN_VALUE, false);
					}
				}));
		// Same weeks-to-days pattern as BPD_AGE: hc 10 gives (8.8 + 5.5 + 0.28) × 7 = 102.06,
		// stored as 102 days.
		mFieldInfo.put(Field.HEAD_CIRC_AGE, new FieldInfo(new int[] {}, new Field[] { Field.HEAD_CIRC }, new Runnable() {
			@Override
			public void run() {
				float hc = getDecimalFieldValue(Field.HEAD_CIRC);
				if (hc == Float.MIN_VALUE) {
					setIntegerField(Field.HEAD_CIRC_AGE, Integer.MIN_VALUE, true);
				} else {
					setIntegerField(Field.HEAD_CIRC_AGE, (int) ((8.8 + 0.55 * hc + 0.00028 * (hc * hc * hc)) * 7), true);
				}
			}
		}));

		mFieldInfo.put(Field.HEAD_CIRC_AGE_WKS, new FieldInfo(new int[] { R.id.headCircAgeWeeks },
				new Field[] { Field.HEAD_CIRC_AGE }, new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.HEAD_CIRC_AGE);
						setIntegerField(Field.HEAD_CIRC_AGE_WKS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age / 7,
								true);
					}
				}));

		mFieldInfo.put(Field.HEAD_CIRC_AGE_DAYS, new FieldInfo(new int[] { R.id.headCircAgeDays },
				new Field[] { Field.HEAD_CIRC_AGE }, new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.HEAD_CIRC_AGE);
						setIntegerField(Field.HEAD_CIRC_AGE_DAYS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE
								: age % 7, true);
					}
				}));

		// Follows the same shape as HEAD_CIRC, with ABD1 and ABD2 feeding the same formula and
		// being cleared when the circumference is typed directly.
		mFieldInfo.put(Field.ABD_CIRC, new FieldInfo(new int[] { R.id.AC_Value }, new Field[] { Field.ABD1, Field.ABD2 },
				new Runnable() {
					@Override
					public void run() {
						float abd1 = getDecimalFieldValue(Field.ABD1);
						float abd2 = getDecimalFieldValue(Field.ABD2);
						if (abd1 == Float.MIN_VALUE || abd2 == Float.MIN_VALUE)
							setDecimalField(Field.ABD_CIRC, Float.MIN_VALUE, true);
						else
							setDecimalField(Field.ABD_CIRC, (float) (2.2215 * Math.sqrt(abd1 * abd1 + abd2 * abd2)),
									true);
					}
				}).setOnEditListener(new Runnable() {
					@Override
					public void run() {
						// recalc false keeps the typed ABD_CIRC from being recomputed from the
						// cleared inputs as missing.
						setDecimalField(Field.ABD1, Float.MIN_VALUE, false);
						setDecimalField(Field.ABD2, Float.MIN_VALUE, false);
					}
				}));

		mFieldInfo.put(Field.ABD_CIRC_AGE, new FieldInfo(new int[] {}, new Field[] { Field.ABD_CIRC }, new Runnable() {
			@Override
			public void run() {
				float ac = getDecimalFieldValue(Field.ABD_CIRC);
				if (ac == Float.MIN_VALUE) {
					setIntegerField(Field.ABD_CIRC_AGE, Integer.MIN_VALUE, true);
				} else {
					// ac 10 gives (7.607 + 7.645 + 0.393) × 7 = 109.515, stored as 109 days.
					setIntegerField(Field.ABD_CIRC_AGE, (int) ((7.607 + 0.7645 * ac + 0.00393 * ac * ac) * 7), true);
				}
			}
		}));

		mFieldInfo.put(Field.ABD_CIRC_AGE_WKS, new FieldInfo(new int[] { R.id.abdCircAgeWeeks },
				new Field[] { Field.ABD_CIRC_AGE }, new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.ABD_CIRC_AGE);
						setIntegerField(Field.ABD_CIRC_AGE_WKS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age / 7, true);
					}
				}));

		mFieldInfo.put(Field.ABD_CIRC_AGE_DAYS, new FieldInfo(new int[] { R.id.abdCircAgeDays }, 
				new Field[] { Field.ABD_CIRC_AGE }, new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.ABD_CIRC_AGE);
						setIntegerField(Field.ABD_CIRC_AGE_DAYS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age % 7, true);
					}
				}));

		// Integer mean of whichever of the four ages are present, truncated: 140 and 147 with the
		// others missing give 287 / 2 = 143. Its inputs are the age fields, so a changed
		// measurement reaches this through its age.
		mFieldInfo.put(Field.COMPOSITE_AGE, new FieldInfo(new int[] {}, new Field[] {  Field.BPD_AGE, 
				Field.HEAD_CIRC_AGE, Field.ABD_CIRC_AGE, Field.FL_AGE }, new Runnable() {
			@Override
			public void run() {
				int total = 0, count = 0;

				// Average together available age values.
				int tmp;

				tmp = getIntegerFieldValue(Field.HEAD_CIRC_AGE);
				if (tmp != Integer.MIN_VALUE) {
					total += tmp;
					count++;
				}

				tmp = getIntegerFieldValue(Field.FL_AGE);
				if (tmp != Integer.MIN_VALUE) {
					total += tmp;
					count++;
				}

				tmp = getIntegerFieldValue(Field.BPD_AGE);
				if (tmp != Integer.MIN_VALUE) {
					total += tmp;
					count++;
				}

				tmp = getIntegerFieldValue(Field.ABD_CIRC_AGE);
				if (tmp != Integer.MIN_VALUE) {
					total += tmp;
					count++;
				}

				if (count == 0)
					setIntegerField(Field.COMPOSITE_AGE, Integer.MIN_VALUE, true);
				else
					setIntegerField(Field.COMPOSITE_AGE, total / count, true);
			}
		}));

		// COMPOSITE_AGE_WKS also serves as the week number for both AFI percentile lookups.
		mFieldInfo.put(Field.COMPOSITE_AGE_WKS, new FieldInfo(new int[] { R.id.compositeAgeWeeks, R.id.afiWeeksDisplay },
				new Field[] { Field.COMPOSITE_AGE }, new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.COMPOSITE_AGE);
						setIntegerField(Field.COMPOSITE_AGE_WKS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age / 7,
								true);
					}
				}));

		mFieldInfo.put(Field.COMPOSITE_AGE_DAYS, new FieldInfo(new int[] { R.id.compositeAgeDays },
				new Field[] { Field.COMPOSITE_AGE }, new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.COMPOSITE_AGE);
						setIntegerField(Field.COMPOSITE_AGE_DAYS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age % 7,
								true);
					}
				}));

		mFieldInfo.put(Field.FL, new FieldInfo(new int[] { R.id.FL_Value }));

		// fl 2 gives (9.18 + 5.34 + 0.64) × 7 = 106.12, stored as 106 days.
		mFieldInfo.put(Field.FL_AGE, new FieldInfo(new int[] {}, new Field[] { Field.FL }, new Runnable() {
			@Override
			public void run() {
				float fl = getDecimalFieldValue(Field.FL);
				if (fl == Float.MIN_VALUE) {
					setIntegerField(Field.FL_AGE, Integer.MIN_VALUE, true);
				} else {
					setIntegerField(Field.FL_AGE, (int) ((9.18 + 2.67 * fl + 0.16 * fl * fl) * 7), true);
				}
			}
		}));

		mFieldInfo.put(Field.FL_AGE_WKS, new FieldInfo(new int[] { R.id.flAgeWeeks }, new Field[] { Field.FL_AGE },
				new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.FL_AGE);
						setIntegerField(Field.FL_AGE_WKS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age / 7, true);
					}
				}));

		mFieldInfo.put(Field.FL_AGE_DAYS, new FieldInfo(new int[] { R.id.flAgeDays }, new Field[] { Field.FL_AGE },
				new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.FL_AGE);
						setIntegerField(Field.FL_AGE_DAYS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age % 7, true);
					}
				}));

		mFieldInfo.put(Field.CRL, new FieldInfo(new int[] { R.id.CRL_Value }));

		// Unlike the other ages, this formula's result is used as days with no × 7: crl 1 gives
		// 23.73 + 8.052 × sqrt(10) ≈ 49.19, stored as 49, which is 7 weeks 0 days.
		mFieldInfo.put(Field.CRL_AGE, new FieldInfo(new int[] {}, new Field[] { Field.CRL }, new Runnable() {
			@Override
			public void run() {
				float crl = getDecimalFieldValue(Field.CRL);
				if (crl == Float.MIN_VALUE) {
					setIntegerField(Field.CRL_AGE, Integer.MIN_VALUE, true);
				} else {
					setIntegerField(Field.CRL_AGE, (int) (23.73 + 8.052 * Math.sqrt(10 * crl)), true);
				}
			}
		}));

		mFieldInfo.put(Field.CRL_AGE_WKS, new FieldInfo(new int[] { R.id.crlAgeWeeks }, new Field[] { Field.CRL_AGE },
				new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.CRL_AGE);
						setIntegerField(Field.CRL_AGE_WKS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age / 7, true);

					}
				}));

		mFieldInfo.put(Field.CRL_AGE_DAYS, new FieldInfo(new int[] { R.id.crlAgeDays }, new Field[] { Field.CRL_AGE },
				new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.CRL_AGE);
						setIntegerField(Field.CRL_AGE_DAYS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age % 7, true);
					}
				}));

		// The due date is the scan date plus the days left of 280, so CRL_AGE 49 gives the scan
		// date + 231 days. EDC_SAC and EDC_COMPOSITE follow the same rule with their own ages.
		mFieldInfo.put(Field.EDC_CRL, new FieldInfo(new int[] { R.id.EDC_CRL }, new Field[] { Field.CRL_AGE,
				Field.SCAN_DATE }, new Runnable() {
			@Override
			public void run() {
				int age = getIntegerFieldValue(Field.CRL_AGE);
				Date scanDate = getDateFieldValue(Field.SCAN_DATE);

				if (age == Integer.MIN_VALUE || scanDate.equals(FieldType.INVALID_DATE)) {
					setDateField(Field.EDC_CRL, FieldType.INVALID_DATE, true);
				} else {
					Calendar tmp = Calendar.getInstance();
					tmp.setTime(scanDate);
					tmp.add(Calendar.DATE, 280 - age);
					setDateField(Field.EDC_CRL, tmp.getTime(), true);
				}
			}
		}));

		// Sac
		mFieldInfo.put(Field.SAC_HEIGHT, new FieldInfo(new int[] { R.id.Height_Value }));
		mFieldInfo.put(Field.SAC_WIDTH, new FieldInfo(new int[] { R.id.Width_Value }));
		mFieldInfo.put(Field.SAC_LENGTH, new FieldInfo(new int[] { R.id.Length_Value }));
		// Mean of whichever sac dimensions are present, e.g. 2 and 4 with length missing give 3;
		// if all three are missing the result is the sentinel.
		mFieldInfo.put(Field.SAC, new FieldInfo(new int[] {}, new Field[] { Field.SAC_HEIGHT, Field.SAC_WIDTH,
				Field.SAC_LENGTH }, new Runnable() {
			@Override
			public void run() {
				float count = 0, total = 0, tmp;

				// Average together values for the three sac measurements that are available
				tmp = getDecimalFieldValue(Field.SAC_HEIGHT);
				if (tmp != Float.MIN_VALUE) {
					total += tmp;
					count++;
				}

				tmp = getDecimalFieldValue(Field.SAC_WIDTH);
				if (tmp != Float.MIN_VALUE) {
					total += tmp;
					count++;
				}

				tmp = getDecimalFieldValue(Field.SAC_LENGTH);
				if (tmp != Float.MIN_VALUE) {
					total += tmp;
					count++;
				}

				if (count == 0)
					setDecimalField(Field.SAC, Float.MIN_VALUE, true);
				else
					setDecimalField(Field.SAC, total / count, true);
			}
		}));

		// sac 2 gives (4.543 / 0.702) × 7 ≈ 45.30, stored as 45 days, which is 6 weeks 3 days.
		mFieldInfo.put(Field.SAC_AGE, new FieldInfo(new int[] {}, new Field[] { Field.SAC }, new Runnable() {
			@Override
			public void run() {
				float sac = getDecimalFieldValue(Field.SAC);
				if (sac == Float.MIN_VALUE) {
					setIntegerField(Field.SAC_AGE, Integer.MIN_VALUE, true);
				} else {
					setIntegerField(Field.SAC_AGE, (int) (((sac + 2.543) / 0.702) * 7), true);
				}
			}
		}));

		mFieldInfo.put(Field.SAC_AGE_WKS, new FieldInfo(new int[] { R.id.sacAgeWeeks }, new Field[] { Field.SAC_AGE },
				new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.SAC_AGE);
						setIntegerField(Field.SAC_AGE_WKS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age / 7, true);
					}
				}));

		mFieldInfo.put(Field.SAC_AGE_DAYS, new FieldInfo(new int[] { R.id.sacAgeDays }, new Field[] { Field.SAC_AGE },
				new Runnable() {
					@Override
					public void run() {
						int age = getIntegerFieldValue(Field.SAC_AGE);
						setIntegerField(Field.SAC_AGE_DAYS, age == Integer.MIN_VALUE ? Integer.MIN_VALUE : age % 7, true);
					}
				}));

		mFieldInfo.put(Field.EDC_SAC, new FieldInfo(new int[] { R.id.EDC_Sac }, new Field[] { Field.SAC_AGE,
				Field.SCAN_DATE }, new Runnable() {
			@Override
			public void run() {
				int age = getIntegerFieldValue(Field.SAC_AGE);
				Date scanDate = getDateFieldValue(Field.SCAN_DATE);

				if (age == Integer.MIN_VALUE || scanDate.equals(FieldType.INVALID_DATE)) {
					setDateField(Field.EDC_SAC, FieldType.INVALID_DATE, true);
				} else {
					Calendar tmp = Calendar.getInstance();
					tmp.setTime(scanDate);
					tmp.add(Calendar.DATE, 280 - age);
					setDateField(Field.EDC_SAC, tmp.getTime(), true);
				}

			}
		}));

		mFieldInfo.put(Field.EDC_COMPOSITE, new FieldInfo(new int[] { R.id.EDC_Sono }, new Field[] { Field.COMPOSITE_AGE,
				Field.SCAN_DATE }, new Runnable() {
			@Override
			public void run() {
				int age = getIntegerFieldValue(Field.COMPOSITE_AGE);
				Date scanDate = getDateFieldValue(Field.SCAN_DATE);

				if (age == Integer.MIN_VALUE || scanDate.equals(FieldType.INVALID_DATE)) {
					setDateField(Field.EDC_COMPOSITE, FieldType.INVALID_DATE, true);
				} else {
					Calendar tmp = Calendar.getInstance();
					tmp.setTime(scanDate);
					tmp.add(Calendar.DATE, 280 - age);
					setDateField(Field.EDC_COMPOSITE, tmp.getTime(), true);
				}
			}
		}));

		// Ultrasound weight estimation
		mFieldInfo.put(Field.WEIGHT_GRAMS, new FieldInfo(new int[] { R.id.weightGrams }, new Field[] {
				Field.HEAD_CIRC, Field.ABD_CIRC, Field.FL, Field.BPD }, new Runnable() {
			@Override
			public void run() {
				// Its inputs list HEAD_CIRC, ABD_CIRC, FL and BPD, so an edit to any of them
				// reruns this. The first branch takes 10^exponent as grams, the second scales its
				// power by 1000, and when neither set of inputs is complete the weight is missing.
				float bpd = getDecimalFieldValue(Field.BPD);
				float ac = getDecimalFieldValue(Field.ABD_CIRC);
				float hc = getDecimalFieldValue(Field.HEAD_CIRC);
				float fl = getDecimalFieldValue(Field.FL);

				// Prefer the HC/AC/FL formula, fall back to BPD/AC when those are missing
				if (fl != Float.MIN_VALUE && hc != Float.MIN_VALUE && ac != Float.MIN_VALUE) {
					double exponent = 1.5662 - 0.01080 * hc + 0.04680 * ac + 0.17100 * fl - 0.003685 * ac * fl + 0.00034
							* (hc * hc);
					setIntegerField(Field.WEIGHT_GRAMS, (int) Math.pow(10, exponent), true);
				} else if (bpd != Float.MIN_VALUE && ac != Float.MIN_VALUE) {
					double exponent = -1.7492 + 0.166 * bpd + 0.046 * ac - (2.646 * (ac * bpd)) / 1000;
					setIntegerField(Field.WEIGHT_GRAMS, (int) (Math.pow(10, exponent) * 1000), true);
				} else {
					setIntegerField(Field.WEIGHT_GRAMS, Integer.MIN_VALUE, true);
				}
			}
		}));

		mFieldInfo.put(Field.WEIGHT_LBS, new FieldInfo(new int[] { R.id.weightLbs }, 
				new Field[] { Field.WEIGHT_GRAMS }, new Runnable() {
					@Override
					public void run() {
						// The gram count is read into a float. Integer.MIN_VALUE converts exactly,
						// so the sentinel check still matches. 3000 g × 0.0352739619 ≈ 105.82 oz
						// gives 6 pounds here, and WEIGHT_OZ keeps 105.82 % 16 ≈ 9.82, stored as
						// 9.
						float weight = getIntegerFieldValue(Field.WEIGHT_GRAMS);
						if (weight == Integer.MIN_VALUE) {
							setIntegerField(Field.WEIGHT_LBS, Integer.MIN_VALUE, true);
						} else {
							setIntegerField(Field.WEIGHT_LBS, (int) ((weight * 0.0352739619) / 16), true);
						}
					}
				}));

		mFieldInfo.put(Field.WEIGHT_OZ, new FieldInfo(new int[] { R.id.weightOz }, 
				new Field[] { Field.WEIGHT_GRAMS }, new Runnable() {
					@Override
					public void run() {
						float weight = getIntegerFieldValue(Field.WEIGHT_GRAMS);
						if (weight == Integer.MIN_VALUE) {
							setIntegerField(Field.WEIGHT_OZ, Integer.MIN_VALUE, true);
						} else {
							setIntegerField(Field.WEIGHT_OZ, (int) ((weight * 0.0352739619) % 16), true);
						}
					}
				}));
		
		// Percentile of the weight for the age by LMP, against Hadlock's in-utero weight standard
		// (Radiology 1991;181:129): mean exp(0.578 + 0.332 t - 0.00354 t^2) g, SD 12.7% of the mean.
		mFieldInfo.put(Field.WEIGHT_PERCENTILE, new FieldInfo(new int[] {R.id.Percentile},
				new Field[] {Field.WEIGHT_GRAMS, Field.LMP_AGE}, new Runnable() {
					@Override
					public void run() {
						int weight = getIntegerFieldValue(Field.WEIGHT_GRAMS);
						int age = getIntegerFieldValue(Field.LMP_AGE);
						double weeks = age / 7.0;
						// Ages outside 10 to 40 weeks give no percentile. A weight equal to the
						// expected mean gives z = 0 and t = 1, so tail ≈ 0.3989 × 1.2533 ≈ 0.5 and
						// the stored fraction is 0.5.
						if (weight == Integer.MIN_VALUE || age == Integer.MIN_VALUE || weeks < 10 || weeks > 40) {
							setPercentField(Field.WEIGHT_PERCENTILE, Float.MIN_VALUE, true);
						} else {
							double mean = Math.exp(0.578 + 0.332 * weeks - 0.00354 * weeks * weeks);
							double z = (weight - mean) / (0.127 * mean);
							// Standard normal distribution (Abramowitz and Stegun 26.2.17)
							double t = 1 / (1 + 0.2316419 * Math.abs(z));
							double tail = Math.exp(-z * z / 2) / Math.sqrt(2 * Math.PI) * t * (0.319381530 + t
									* (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
							// tail is the upper-tail probability for |z|. A positive z takes its
							// complement and a negative z keeps it, so both give the share of the
							// distribution below the weight.
							setPercentField(Field.WEIGHT_PERCENTILE, (float) (z >= 0 ? 1 - tail : tail), true);
						}
					}
				}));
		
		// AFI
		mFieldInfo.put(Field.AFI_QUADRANT1, new FieldInfo(new int[] {R.id.afiQuadrant1Value}));
		mFieldInfo.put(Field.AFI_QUADRANT2, new FieldInfo(new int[] {R.id.afiQuadrant2Value}));
		mFieldInfo.put(Field.AFI_QUADRANT3, new FieldInfo(new int[] {R.id.afiQuadrant3Value}));
		mFieldInfo.put(Field.AFI_QUADRANT4, new FieldInfo(new int[] {R.id.afiQuadrant4Value}));
		mFieldInfo.put(Field.AFI_TOTAL, new FieldInfo(new int[] {R.id.afiTotalDisplay},
				new Field[] {Field.AFI_QUADRANT1, Field.AFI_QUADRANT2, Field.AFI_QUADRANT3, Field.AFI_QUADRANT4}, 
				new Runnable() {
					@Override
					public void run() {
						float total = 0;
						
						if (getFieldValid(Field.AFI_QUADRANT1))
							total += getDecimalFieldValue(Field.AFI_QUADRANT1);
						if (getFieldValid(Field.AFI_QUADRANT2))
							total += getDecimalFieldValue(Field.AFI_QUADRANT2);
						if (getFieldValid(Field.AFI_QUADRANT3))
							total += getDecimalFieldValue(Field.AFI_QUADRANT3);
						if (getFieldValid(Field.AFI_QUADRANT4))
							total += getDecimalFieldValue(Field.AFI_QUADRANT4);
							
						// Only valid quadrants are summed. A total of exactly 0, whether from no
						// valid quadrant or from all zeros, is stored as missing.
						if (total != 0)
							setDecimalField(Field.AFI_TOTAL, total, true);
						else
							setDecimalField(Field.AFI_TOTAL, Float.MIN_VALUE, true);
					}
		}));
		
		// Depends on AFI_TOTAL, which lists all four quadrants, so a quadrant edit reaches this
		// through the total. A percentile is produced only when all four quadrants are valid, even
		// though the total also sums partial sets.
		mFieldInfo.put(Field.AFI_PERCENTILE_LOW, new FieldInfo(new int[] {R.id.afiLowPercentileDisplay},
				new Field[] {Field.AFI_TOTAL, Field.COMPOSITE_AGE_WKS},
				new Runnable() {
					@Override
					public void run() {

						if (getFieldValid(Field.AFI_TOTAL) && getFieldValid(Field.COMPOSITE_AGE_WKS) 
								&& getFieldValid(Field.AFI_QUADRANT1) && getFieldValid(Field.AFI_QUADRANT2) 
								&& getFieldValid(Field.AFI_QUADRANT3) && getFieldValid(Field.AFI_QUADRANT4)) {
							// The total is multiplied by 10 before the table lookup, so a total of
							// 7.0 at 16 weeks is looked up as 70, below 73, which gives a lower
							// bound of 0.
							float result = AfiCalculator.getLowerPercentile(getIntegerFieldValue(Field.COMPOSITE_AGE_WKS),
									getDecimalFieldValue(Field.AFI_TOTAL) * 10);
							// Compares against the value stored by the previous run, so the alert
							// plays when the bound first becomes 0, not on each recalculation that
							// keeps it there. The cast requires the parent activity to be an
							// AbacusOB.
							if (result == 0 && getPercentFieldValue(Field.AFI_PERCENTILE_LOW) != 0) {
								((AbacusOB) mParentActivity).playSound(R.raw.afi_alert);
							}
							// UNKNOWN here means the composite week lies outside 16 to 42. It is
							// stored as Float.MIN_VALUE, the sentinel the percent fields use.
							if (result != PatientInfoManager.AfiCalculator.UNKNOWN)
								setPercentField(Field.AFI_PERCENTILE_LOW, result, true);
							else 
								setPercentField(Field.AFI_PERCENTILE_LOW, Float.MIN_VALUE, true);
						} else {
							setPercentField(Field.AFI_PERCENTILE_LOW, Float.MIN_VALUE, true);
						}
						
						
					}				
		}));
		
		mFieldInfo.put(Field.AFI_PERCENTILE_HIGH, new FieldInfo(new int[] {R.id.afiUpperPercentileDisplay},
				new Field[] {Field.AFI_TOTAL, Field.COMPOSITE_AGE_WKS},
				new Runnable() {
					@Override
					public void run() {
						if (getFieldValid(Field.AFI_TOTAL) && getFieldValid(Field.COMPOSITE_AGE_WKS)
								&& getFieldValid(Field.AFI_QUADRANT1) && getFieldValid(Field.AFI_QUADRANT2) 
								&& getFieldValid(Field.AFI_QUADRANT3) && getFieldValid(Field.AFI_QUADRANT4)) {
							float result = AfiCalculator.getUpperPercentile(getIntegerFieldValue(Field.COMPOSITE_AGE_WKS),
									getDecimalFieldValue(Field.AFI_TOTAL) * 10);
							// Mirrors the lower bound: at 16 weeks a total of 21.0 is looked up as
							// 210, which is at or above 201 and gives index 5 and upper bound 1,
							// so the alert plays on the change to 1.
							if (result == 1 && getPercentFieldValue(Field.AFI_PERCENTILE_HIGH) != 1) {
								((AbacusOB) mParentActivity).playSound(R.raw.afi_alert);
							}
							if (result != PatientInfoManager.AfiCalculator.UNKNOWN)
								setPercentField(Field.AFI_PERCENTILE_HIGH, result, true);
							else
								setPercentField(Field.AFI_PERCENTILE_HIGH, Float.MIN_VALUE, true);
						} else {
							setPercentField(Field.AFI_PERCENTILE_HIGH, Float.MIN_VALUE, true);
						}
						
					}				
		}));
	}

	/**
	 * Draws every field from the current record without recalculating anything.
	 */
	private void updateAllTextViews() {
		for (Field field : Field.values()) {
			updateViews(field);
		}
	}
	
	/**
	 * First gives every field an empty list, so the lookup in the second loop never meets null,
	 * then adds each field to the list of each of its inputs. A field that listed the same input
	 * twice would appear twice in that input's list.
	 */
	private void buildInverseDependencyGraph() {
		mInverseDependencyGraph = new EnumMap<Field, LinkedList<Field>>(Field.class);
		for (Field field : Field.values()) {
			mInverseDependencyGraph.put(field, new LinkedList<Field>());
		}
		
		for (Field field : Field.values()) {
			for (Field depends : mFieldInfo.get(field).dependsOn) {
				mInverseDependencyGraph.get(depends).add(field);
			}
		}
	}

	/**
	 * findViewById gives null when the id is not in the activity's current layout, and updateViews
	 * would then fail on it.
	 */
	private TextView getTextView(int viewID) {
		return (TextView) mParentActivity.findViewById(viewID);
	}

	/**
	 * Depth-first walk over dependents in registration order. Each calculate stores its result
	 * with recalc true, which re-enters this method for nextField, so the explicit recursive call
	 * walks nextField's dependents again. A field can therefore be recomputed several times per
	 * edit, each time from current values. The dependsOn links must form no cycle, or this
	 * recursion never ends.
	 */
	private void recalculateDependentFields(Field fieldID) {
		ListIterator<Field> it = mInverseDependencyGraph.get(fieldID).listIterator();
		while (it.hasNext()) {
			Field nextField = it.next();
			mFieldInfo.get(nextField).calculate();
			recalculateDependentFields(nextField);
		}
	}

	/**
	 * Writes the formatted value into each mirrored TextView only when its text differs, leaving
	 * unchanged views untouched.
	 */
	private void updateViews(Field fieldID) {
		for (int i = 0; i < mFieldInfo.get(fieldID).viewIds.length; i++) {
			TextView t = getTextView(mFieldInfo.get(fieldID).viewIds[i]);
			if (!t.getText().toString().equals(getFieldValueString(fieldID))) {
				t.setText(getFieldValueString(fieldID));
			}
		}	
	}

	/**
	 * All five setters follow this pattern: store in the Patient, refresh this field's views,
	 * then, if recalc is true, recompute everything derived from it. recalc false is used where a
	 * cascade would overwrite a value just typed.
	 */
	private void setDecimalField(Field fieldID, float data, boolean recalc) {
		mPatient.setDecimalField(fieldID, data);
		updateViews(fieldID);
		if (recalc)
			recalculateDependentFields(fieldID);
	}

	private void setStringField(Field fieldID, String data, boolean recalc) {
		mPatient.setStringField(fieldID, data);
		updateViews(fieldID);
		if (recalc)
			recalculateDependentFields(fieldID);
	}

	private void setIntegerField(Field fieldID, int data, boolean recalc) {
		mPatient.setIntegerField(fieldID, data);
		updateViews(fieldID);
		if (recalc)
			recalculateDependentFields(fieldID);
	}

	private void setPercentField(Field fieldID, float data, boolean recalc) {
		mPatient.setPercentField(fieldID, data);
		updateViews(fieldID);
		if (recalc)
			recalculateDependentFields(fieldID);
	}

	private void setDateField(Field fieldID, Date data, boolean recalc) {
		mPatient.setDateField(fieldID, data);
		updateViews(fieldID);
		if (recalc)
			recalculateDependentFields(fieldID);
	}
}
