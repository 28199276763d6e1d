/*
 * Stores patients in two tables with identical columns, one per Field. patients holds saved
 * records keyed by PRIMARY_ID, and current_patient holds the patient being edited. toValues and
 * readPatient walk Field.values() to convert between Patient and rows, so adding a Field changes
 * both tables. Raising the version is what rebuilds them.
 */
package com.cyvalio.abacusob.patient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

/* Keeps the saved patients, and the patient being worked on, in the device's SQLite database.
 * Each Field is a column; a field with no value is NULL and dates are milliseconds. */
public class DatabaseManager extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "abacusob.db";
	/**
	 * Raising this makes onUpgrade drop both tables, losing every saved patient, and recreate them
	 * from the current Field list.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String PATIENTS_TABLE = "patients";
	private static final String CURRENT_TABLE = "current_patient";

	public DatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTable(PATIENTS_TABLE, true));
		db.execSQL(createTable(CURRENT_TABLE, false));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + PATIENTS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + CURRENT_TABLE);
		onCreate(db);
	}

	/**
	 * Inserts a patient without a PRIMARY_ID, giving it the new row's id, or replaces the row
	 * of the patient's PRIMARY_ID.
	 */
	public SaveStatus savePatient(Patient patient) {
		try {
			// With PRIMARY_ID NULL, SQLite assigns a new rowid; with one set, that row is
			// replaced. A missing record number, name or scan date breaks a NOT NULL column and
			// ends in CONSTRAINT_ERROR.
			long id = getWritableDatabase().replaceOrThrow(PATIENTS_TABLE, null, toValues(patient));
			patient.setIntegerField(Field.PRIMARY_ID, (int) id);
			return SaveStatus.SUCCESS;
		} catch (SQLiteConstraintException e) {
			return SaveStatus.CONSTRAINT_ERROR;
		} catch (SQLiteFullException e) {
			return SaveStatus.DB_FULL;
		} catch (SQLException e) {
			return SaveStatus.ERROR;
		}
	}

	public Patient loadPatient(int id) {
		// The int id goes straight into the clause; no matching row makes readPatient return null.
		return readPatient(PATIENTS_TABLE, Field.PRIMARY_ID.sqlColumn + " = " + id);
	}

	public DeleteStatus deletePatient(int id) {
		try {
			int rows = getWritableDatabase().delete(PATIENTS_TABLE, Field.PRIMARY_ID.sqlColumn + " = " + id, null);
			// Zero deleted rows means no patient had that id.
			return rows > 0 ? DeleteStatus.SUCCESS : DeleteStatus.NOT_FOUND;
		} catch (SQLException e) {
			return DeleteStatus.ERROR;
		}
	}

	/**
	 * The patients whose record number, last and first name start with the given texts (null or
	 * empty matches all, case does not matter), in PatientDescriptor's order.
	 */
	public Cursor findPatients(String id, String lastName, String firstName) {
		// The constant true clause "1" lets each filter append " AND ..."; with no filters every
		// row matches.
		StringBuilder where = new StringBuilder("1");
		ArrayList<String> args = new ArrayList<String>();
		startsWith(where, args, Field.PATIENT_ID, id);
		startsWith(where, args, Field.LAST_NAME, lastName);
		startsWith(where, args, Field.FIRST_NAME, firstName);

		// PRIMARY_ID's column is "_id", the name Android's CursorAdapter requires.
		String[] columns = { Field.PRIMARY_ID.sqlColumn, Field.PATIENT_ID.sqlColumn, Field.LAST_NAME.sqlColumn,
				Field.FIRST_NAME.sqlColumn, Field.SCAN_DATE.sqlColumn };
		// Scan dates are milliseconds, so the oldest scan comes first; ties fall to record number,
		// then names.
		String order = Field.SCAN_DATE.sqlColumn + ", " + Field.PATIENT_ID.sqlColumn + ", "
				+ Field.LAST_NAME.sqlColumn + ", " + Field.FIRST_NAME.sqlColumn;
		return getReadableDatabase().query(PATIENTS_TABLE, columns, where.toString(),
				args.toArray(new String[args.size()]), null, null, order);
	}

	public void saveCurrentPatient(Patient patient) {
		SQLiteDatabase db = getWritableDatabase();
		// Deleting first keeps current_patient at a single row.
		db.delete(CURRENT_TABLE, null, null);
		db.insert(CURRENT_TABLE, null, toValues(patient));
	}

	public Patient loadCurrentPatient() {
		Patient patient = readPatient(CURRENT_TABLE, null);
		// An empty table, as on first run, yields a blank Patient rather than null.
		return patient == null ? new Patient() : patient;
	}

	private static String createTable(String name, boolean patients) {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name).append(" (");
		for (Field field : Field.values()) {
			// Separators go before every column except the first. This gives "CREATE TABLE
			// patients (_id INTEGER PRIMARY KEY, date_accessed INTEGER, patient_id TEXT NOT NULL,
			// ...".
			if (field.ordinal() > 0)
				sql.append(", ");
			// DECIMAL and PERCENT become REAL, STRING becomes TEXT, and INTEGER and DATE become
			// INTEGER, with dates stored as milliseconds.
			sql.append(field.sqlColumn).append(field.type == FieldType.DECIMAL || field.type == FieldType.PERCENT
					? " REAL" : field.type == FieldType.STRING ? " TEXT" : " INTEGER");
			// Only the patients table gets the key and NOT NULL rules, so current_patient can hold
			// a half-filled record.
			if (patients && field == Field.PRIMARY_ID)
				sql.append(" PRIMARY KEY");
			// A saved patient needs what PatientInfoManager.patientSavable asks for.
			if (patients && (field == Field.PATIENT_ID || field == Field.LAST_NAME || field == Field.FIRST_NAME
					|| field == Field.SCAN_DATE))
				sql.append(" NOT NULL");
		}
		return sql.append(")").toString();
	}

	private static void startsWith(StringBuilder where, ArrayList<String> args, Field field, String text) {
		if (text != null && text.length() > 0) {
			where.append(" AND instr(lower(").append(field.sqlColumn).append("), lower(?)) = 1");
			args.add(text);
		}
	}

	private static ContentValues toValues(Patient patient) {
		ContentValues values = new ContentValues();
		for (Field field : Field.values()) {
			Object value = patient.getFieldValue(field);
			// An invalid field is stored as NULL whatever value it holds, which readPatient turns
			// back into an invalid field.
			if (!patient.getFieldValid(field))
				values.putNull(field.sqlColumn);
			else if (value instanceof Date)
				values.put(field.sqlColumn, ((Date) value).getTime());
			else if (value instanceof Integer)
				values.put(field.sqlColumn, (Integer) value);
			else if (value instanceof Float)
				values.put(field.sqlColumn, (Float) value);
			else
				values.put(field.sqlColumn, (String) value);
		}
		return values;
	}

	private Patient readPatient(String table, String where) {
		// Null columns selects every column, and getColumnIndexOrThrow throws if a Field has no
		// column in the table.
		Cursor c = getReadableDatabase().query(table, null, where, null, null, null, null);
		try {
			// The finally block closes the cursor even on this early return.
			if (!c.moveToFirst())
				return null;
			Patient patient = new Patient();
			for (Field field : Field.values()) {
				int i = c.getColumnIndexOrThrow(field.sqlColumn);
				// DATE is read as a long of milliseconds; DECIMAL and PERCENT fall through to the
				// float branch.
				if (c.isNull(i))
					patient.invalidateField(field);
				else if (field.type == FieldType.DATE)
					patient.setField(field, c.getLong(i));
				else if (field.type == FieldType.INTEGER)
					patient.setField(field, c.getInt(i));
				else if (field.type == FieldType.STRING)
					patient.setField(field, c.getString(i));
				else
					patient.setField(field, c.getFloat(i));
			}
			return patient;
		} finally {
			c.close();
		}
	}
}
