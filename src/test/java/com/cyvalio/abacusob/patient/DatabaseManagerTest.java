/*
 * Exercises DatabaseManager against the Robolectric application. It checks that saving again
 * updates one row and that a missing row loads as null and deletes as NOT_FOUND. It also covers
 * findPatients filtering and order, and that each field survives a round trip, with unset fields
 * stored as null. Finally it checks the current patient store and the error statuses for a
 * constraint breach, a full database and a missing table. JUnit builds a new instance for each
 * test, so each test gets its own manager, closed by close.
 */
package com.cyvalio.abacusob.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The patient store's rules and error paths. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private final DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        db.close();
    }

    private static Patient patient(String id, String last, String first, long scanDate) {
        Patient p = new Patient();
        p.setStringField(Field.PATIENT_ID, id);
        p.setStringField(Field.LAST_NAME, last);
        p.setStringField(Field.FIRST_NAME, first);
        p.setDateField(Field.SCAN_DATE, new Date(scanDate));
        return p;
    }

    /**
     * Joins the patient ids from findPatients in cursor order, separated by spaces; trim drops the
     * trailing space, and no matches give "".
     */
    private String found(String id, String last, String first) {
        StringBuilder ids = new StringBuilder();
        try (Cursor c = db.findPatients(id, last, first)) {
            while (c.moveToNext())
                ids.append(PatientCursorAdapter.getPatientId(c)).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void savingAgainUpdatesTheSameRow() {
        Patient p = patient("7", "DOE", "JANE", 1000);
        // The first save writes the new row's key into p's PRIMARY_ID. The second save, with that
        // key set, updates the same row, so only one patient is found.
        assertEquals(SaveStatus.SUCCESS, db.savePatient(p));
        int id = p.getIntegerFieldValue(Field.PRIMARY_ID);
        p.setStringField(Field.LAST_NAME, "ROE");
        assertEquals(SaveStatus.SUCCESS, db.savePatient(p));
        assertEquals(id, p.getIntegerFieldValue(Field.PRIMARY_ID));
        assertEquals("7", found(null, null, null));
        assertEquals("ROE", db.loadPatient(id).getStringFieldValue(Field.LAST_NAME));
    }

    @Test
    public void aMissingRowLoadsAsNullAndIsNotFoundToDelete() {
        Patient p = patient("7", "DOE", "JANE", 1000);
        db.savePatient(p);
        int id = p.getIntegerFieldValue(Field.PRIMARY_ID);
        // id + 1 was never saved, so it loads as null and cannot be deleted. A deleted id becomes
        // NOT_FOUND as well.
        assertNull(db.loadPatient(id + 1));
        assertEquals(DeleteStatus.NOT_FOUND, db.deletePatient(id + 1));
        assertEquals(DeleteStatus.SUCCESS, db.deletePatient(id));
        assertNull(db.loadPatient(id));
        assertEquals(DeleteStatus.NOT_FOUND, db.deletePatient(id));
    }

    @Test
    public void findFiltersByTheStartOfEachTextInAnyCaseAndSorts() {
        db.savePatient(patient("20", "SMITH", "ANN", 2000));
        db.savePatient(patient("10", "SMALL", "BOB", 2000));
        db.savePatient(patient("30", "JONES", "ANNE", 1000));
        // The patient with the earlier scan date comes first; among equal dates, "10" sorts before
        // "20". Null filters and empty filters both match every row.
        assertEquals("30 10 20", found(null, null, null));
        assertEquals("30 10 20", found("", "", ""));
        // "sm" matches SMITH and SMALL in any case, while "MITH" finds nothing, so each filter
        // matches only at the start of the text.
        assertEquals("10 20", found(null, "sm", null));
        assertEquals("30 20", found(null, null, "Ann"));
        // All given filters must match together: only patient 20 has an id starting with 2, a last
        // name starting with S, and a first name starting with a.
        assertEquals("20", found("2", "S", "a"));
        assertEquals("", found(null, "MITH", null));
    }

    @Test
    public void fieldsWithoutValueAreNullAndValuesComeBackAsSaved() {
        Patient p = patient("7", "DOE", "JANE", 1000);
        p.setDateField(Field.LMP, new Date(123456789L));
        p.setDecimalField(Field.BPD, 5.25f);
        p.setIntegerField(Field.GRAVIDA, 0);
        p.setPercentField(Field.WEIGHT_PERCENTILE, 0.5f);
        db.savePatient(p);
        int id = p.getIntegerFieldValue(Field.PRIMARY_ID);

        // para and the birth day were never set, so their columns hold SQL null, while bpd holds
        // its value.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT para, birth_day, bpd FROM patients", null)) {
            c.moveToFirst();
            assertTrue(c.isNull(0));
            assertTrue(c.isNull(1));
            assertFalse(c.isNull(2));
        }
        Patient loaded = db.loadPatient(id);
        // Each Field's valid flag and value must match between the saved patient and the loaded
        // one.
        for (Field field : Field.values()) {
            assertEquals(field.name(), p.getFieldValid(field), loaded.getFieldValid(field));
            assertEquals(field.name(), p.getFieldValue(field), loaded.getFieldValue(field));
        }
    }

    @Test
    public void theCurrentPatientKeepsItsIdOrLackOfOne() {
        assertFalse(db.loadCurrentPatient().getFieldValid(Field.PRIMARY_ID)); // none saved: a new patient
        Patient p = patient("7", "DOE", "JANE", 1000);
        // The scan date, once invalidated, stays invalid through the current-patient store, just
        // as a missing PRIMARY_ID stays missing.
        p.invalidateField(Field.SCAN_DATE);
        db.saveCurrentPatient(p);
        Patient current = db.loadCurrentPatient();
        assertFalse(current.getFieldValid(Field.PRIMARY_ID));
        assertFalse(current.getFieldValid(Field.SCAN_DATE));
        assertEquals("DOE", current.getStringFieldValue(Field.LAST_NAME));
        p.setIntegerField(Field.PRIMARY_ID, 42);
        db.saveCurrentPatient(p);
        assertEquals(42, db.loadCurrentPatient().getIntegerFieldValue(Field.PRIMARY_ID));
    }

    @Test
    public void saveAndDeleteReportTheirErrors() {
        Patient noId = patient("", "DOE", "JANE", 1000);
        // An empty patient id is rejected as CONSTRAINT_ERROR.
        assertEquals(SaveStatus.CONSTRAINT_ERROR, db.savePatient(noId));

        SQLiteDatabase sql = db.getWritableDatabase();
        sql.setMaximumSize(sql.getPageSize()); // no room beyond what it holds
        Patient big = patient("8", "DOE", "JANE", 1000);
        big.setStringField(Field.INDICATION, "X".repeat(100000));
        // The 100000-character indication cannot fit within the one-page limit, so the save
        // reports DB_FULL.
        assertEquals(SaveStatus.DB_FULL, db.savePatient(big));

        // With the patients table dropped, both save and delete report ERROR.
        sql.execSQL("DROP TABLE patients");
        assertEquals(SaveStatus.ERROR, db.savePatient(patient("9", "DOE", "JANE", 1000)));
        assertEquals(DeleteStatus.ERROR, db.deletePatient(1));
    }
}
