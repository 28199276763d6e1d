/*
 * Works through the patient record flows, on a new activity for each test: New with its
 * confirmation, Save with its required fields, Load through the search popup with its filter,
 * list, load and delete buttons, and keeping the current patient across pause and resume. Save and
 * Load are started through App.select, which runs the menu listener directly; New is either
 * selected the same way or tapped in the menu popup. Results are read from the screen, the latest
 * toast or dialog, and mPatientInfo, which also answers the database query.
 */
package com.cyvalio.abacusob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cyvalio.abacusob.animations.TouchAnimationView;
import com.cyvalio.abacusob.dialog.FloatDialog;
import com.cyvalio.abacusob.patient.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * New, save, load, delete and the current patient. Save and Load are disabled in this
 * free edition; their tests start behind that check, from what the enabled menu item would run.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * Kept so a test can pause, stop and resume the same activity.
     */
    private ActivityController<AbacusOB> controller;
    private AbacusOB a;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(AbacusOB.class).setup();
        a = controller.get();
        App.idle();
    }

    /**
     * Fills the record number, both names and BPD; the scan date Save also needs is already
     * today's.
     */
    private void enter(String id, String last, String first, double bpd) {
        App.type(a, R.id.Medical_Records_Number_Value, id);
        App.type(a, R.id.Last_Name_Value, last);
        App.type(a, R.id.First_Name_Value, first);
        App.setNumber(a, R.id.BPD_Value, bpd);
    }

    private void save(String id, String last, String first, double bpd) throws Exception {
        enter(id, last, first, bpd);
        App.select(a, App.SAVE);
        // The toast is checked here, so a save that fails stops the test at this point.
        assertEquals("Patient saved.", ShadowToast.getTextOfLatestToast());
    }

    private static PopupWindow popup() {
        // The search is a PopupWindow, found through the application's shadow rather than as a
        // dialog.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static ListView list(PopupWindow search) {
        ListView list = (ListView) search.getContentView().findViewById(R.id.searchList);
        // A ListView makes its row views only when laid out, so without this getChildAt finds no
        // row.
        list.layout(0, 0, 300, 400);
        return list;
    }

    private static void tap(PopupWindow search, int id) {
        search.getContentView().findViewById(id).performClick();
        App.idle();
    }

    private static void pressContinue() {
        App.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void newAsksFirstThenClearsEveryField() {
        enter("12", "smith", "jane", 5);
        // Lets the name bar's transition end before it is checked.
        App.pass(AbacusOB.TRANSITION_LENGTH + 50);
        assertTrue(App.shown(a, R.id.nameLayout));

        // The menu key opens the CustomMenu popup; New is the first view in its first row, so this
        // line depends on the menu's layout.
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        App.idle();
        ((ViewGroup) ((ViewGroup) popup().getContentView()).getChildAt(0)).getChildAt(0).performClick(); // New
        App.idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Continue?", shadowOf(ask).getTitle().toString());
        // Until Continue is pressed the record number is still there.
        assertEquals("12", App.text(a, R.id.Medical_Records_Number_Value)); // nothing cleared yet
        pressContinue();
        App.pass(AbacusOB.TRANSITION_LENGTH + 50);

        for (int id : new int[] { R.id.Medical_Records_Number_Value, R.id.Last_Name_Value, R.id.First_Name_Value })
            assertEquals("", App.text(a, id));
        assertEquals("--", App.text(a, R.id.BPD_Value));
        assertEquals("--", App.text(a, R.id.bpdAgeWeeks));
        // The scan date is reset to today.
        assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(new java.util.Date()),
                App.text(a, R.id.Scan_Date_Value));
        assertTrue(App.shown(a, R.id.copyright));
        assertFalse(App.shown(a, R.id.nameLayout));
        // A field's dialog opens on the new patient's value, not the last one set.
        assertEquals(0f, ((FloatDialog) App.tap(a, R.id.BPD_Value)).getCurrentValue(), 0f);
    }

    @Test
    public void saveNeedsTheRecordNumberNamesAndScanDate() throws Exception {
        App.type(a, R.id.Last_Name_Value, "smith");
        App.type(a, R.id.First_Name_Value, "jane");
        App.select(a, App.SAVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please ensure"));
        // Without a record number the save is refused with a toast, and the patient stays new and
        // unsaved.
        assertFalse(a.mPatientInfo.isSaved());
        assertTrue(a.mPatientInfo.isNewPatient());

        save("12", "smith", "jane", 5);
        assertTrue(a.mPatientInfo.isSaved());
        assertFalse(a.mPatientInfo.isNewPatient());
        // The cursor is closed by try-with-resources; null filters list every saved patient.
        try (Cursor c = a.mPatientInfo.findPatients(null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void loadListsFiltersAndFillsEveryField() throws Exception {
        save("12", "smith", "jane", 5);
        // New starts a second patient, so the next save adds a second row.
        App.select(a, App.NEW);
        save("34", "jones", "ann", 6); // saved: Load asks nothing first

        App.select(a, App.LOAD);
        PopupWindow search = popup();
        assertTrue(search.isShowing());
        // While the search is open the fetus animation is stopped.
        assertFalse(((TouchAnimationView) a.findViewById(R.id.fetusAnimation)).isPlaying());
        ListView list = list(search);
        assertEquals(2, list.getCount());

        // Load with no row selected only shows a toast.
        tap(search, R.id.searchLoad);
        assertEquals("You must select a patient to load.", ShadowToast.getTextOfLatestToast());

        ((android.widget.TextView) search.getContentView().findViewById(R.id.searchLastNameHeaderView)).setText("sm");
        App.idle();
        // Laid out again so the filtered rows are made.
        list = list(search);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        // The row shows the last name in capitals with a trailing comma.
        assertEquals("SMITH,", ((android.widget.TextView) row.findViewById(R.id.searchLastNameView)).getText().toString());
        assertEquals("12", ((android.widget.TextView) row.findViewById(R.id.searchIdView)).getText().toString());
        // Clicking a row selects it for Load and Delete.
        row.performClick();
        tap(search, R.id.searchLoad);

        assertFalse(search.isShowing());
        assertEquals("SMITH", App.text(a, R.id.Last_Name_Value));
        assertEquals("JANE", App.text(a, R.id.First_Name_Value));
        assertEquals("12", App.text(a, R.id.Medical_Records_Number_Value));
        assertEquals("5", App.text(a, R.id.BPD_Value));
        // The loaded BPD of 5 gives its age again and, as the only age, also the composite.
        assertEquals("21", App.text(a, R.id.bpdAgeWeeks));
        assertEquals("21", App.text(a, R.id.compositeAgeWeeks));
    }

    @Test
    public void loadingOverUnsavedChangesAsksFirst() throws Exception {
        save("12", "smith", "jane", 5);
        // Changing a name after saving leaves unsaved changes.
        App.type(a, R.id.Last_Name_Value, "smyth");
        App.select(a, App.LOAD);
        PopupWindow search = popup();
        list(search).getChildAt(0).performClick();
        // Load asks first, so the edited patient is not replaced yet.
        tap(search, R.id.searchLoad);
        assertEquals("SMYTH", a.mPatientInfo.getStringFieldValue(Field.LAST_NAME));
        pressContinue();
        // Continue replaces the edited patient with the saved one.
        assertEquals("SMITH", App.text(a, R.id.Last_Name_Value));
    }

    @Test
    public void cancelAndBackCloseTheSearch() throws Exception {
        App.select(a, App.LOAD);
        PopupWindow search = popup();
        tap(search, R.id.searchCancel);
        assertFalse(search.isShowing());
        // Closing the search starts the animation again.
        assertTrue(((TouchAnimationView) a.findViewById(R.id.fetusAnimation)).isPlaying());

        App.select(a, App.LOAD);
        // Load shows the same popup object again.
        assertTrue(search.isShowing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(search.isShowing());
    }

    @Test
    public void deleteAsksThenTheRowIsGone() throws Exception {
        save("12", "smith", "jane", 5);
        App.select(a, App.LOAD);
        PopupWindow search = popup();
        tap(search, R.id.searchDelete);
        assertEquals("You must select a patient to delete.", ShadowToast.getTextOfLatestToast());

        list(search).getChildAt(0).performClick();
        tap(search, R.id.searchDelete);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The question names the patient as last name, first name, in capitals.
        assertEquals("Are you sure you wish to delete SMITH, JANE?", shadowOf(ask).getMessage().toString());
        pressContinue();
        // After Continue the list has no rows left.
        assertEquals(0, list(search).getCount());
        assertFalse(a.mPatientInfo.isSaved()); // the patient on screen is no longer saved
    }

    @Test
    public void theCurrentPatientIsKeptWhenTheAppIsLeftAndResumed() {
        enter("12", "smith", "jane", 5);
        App.setNumber(a, R.id.Para_Value, 2);
        // Pausing and stopping, then starting and resuming the same activity must bring back every
        // field, including the ages derived from them.
        controller.pause().stop();
        controller.start().resume();
        App.idle();
        assertEquals("SMITH", App.text(a, R.id.Last_Name_Value));
        assertEquals("12", App.text(a, R.id.Medical_Records_Number_Value));
        assertEquals("2", App.text(a, R.id.Para_Value));
        assertEquals("5", App.text(a, R.id.BPD_Value));
        assertEquals("21", App.text(a, R.id.bpdAgeWeeks));
    }
}
