/*
 * Wraps Robolectric calls so tests act on AbacusOB the way a user does. start builds and resumes
 * the activity, and each action (typing, tapping, setting a wheel or date, pressing a button) ends
 * with idle, so work posted to the main looper runs before the test reads the screen. pass moves
 * the paused clock forward for delayed work. Menu actions go through select, which reaches into
 * CustomMenu by reflection and runs its listener directly.
 */
package com.cyvalio.abacusob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvalio.abacusob.menu.CustomMenu;
import com.cyvalio.abacusob.menu.CustomMenuItem;
import com.cyvalio.abacusob.dialog.FloatDialog;
import com.cyvalio.abacusob.dialog.IntegerDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

/** Drives AbacusOB under Robolectric as a user would. */
final class App {
    /**
     * Menu item ids that select compares with each CustomMenuItem's getId.
     */
    static final int SAVE = android.view.Menu.FIRST, LOAD = android.view.Menu.FIRST + 1, NEW = android.view.Menu.FIRST + 2;

    static AbacusOB start() {
        // setup runs the activity through create, start and resume; idle then runs what those
        // steps posted.
        AbacusOB activity = Robolectric.buildActivity(AbacusOB.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pass(long ms) {
        // Runs the tasks that fall due within the given milliseconds on the paused main looper,
        // which timed transitions need.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Sets the text directly, so the view's text watchers fire as they would for typed text, with
     * no key events.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        idle();
    }

    static Dialog tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        // The newest dialog shown; if the click opened none, this is whatever dialog was shown
        // before it.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a number field, turns its wheels to the value (the dialog's own digit split) and presses Set. */
    static Dialog setNumber(Activity a, int id, double value) {
        Dialog d = tap(a, id);
        // An IntegerDialog gets the value truncated, so 6.5 becomes 6; any other field must open a
        // FloatDialog or the cast fails.
        if (d instanceof IntegerDialog)
            ((IntegerDialog) d).setCurrentValue((int) value);
        else
            ((FloatDialog) d).setCurrentValue((float) value);
        d.findViewById(R.id.btn_ok).performClick();
        idle();
        return d;
    }

    /** Taps a date field, sets the date in its picker and presses its positive button. */
    static DatePickerDialog setDate(Activity a, int id, Calendar date) {
        DatePickerDialog d = (DatePickerDialog) tap(a, id);
        // Months are Calendar's zero-based months, which updateDate also takes.
        d.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    static void fling(Activity a, boolean up) {
        long t = SystemClock.uptimeMillis();
        // Moves 200 pixels along y at x 100: up goes from 300 to 100, down from 100 to 300, with
        // one move at the midpoint 200.
        int from = up ? 300 : 100, to = up ? 100 : 300;
        // The three events go to the activity's onTouchEvent, not to a view, and span 20 ms.
        a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        a.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (from + to) / 2, 0));
        a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, to, 0));
    }

    /**
     * Runs the activity's menu listener with the item of that id from the CustomMenu the activity
     * built: what tapping the item runs when it is enabled.
     */
    @SuppressWarnings("unchecked")
    static void select(AbacusOB a, int itemId) throws ReflectiveOperationException {
        // Private fields of CustomMenu, read by reflection; renaming them breaks this at run time
        // with NoSuchFieldException.
        java.lang.reflect.Field items = CustomMenu.class.getDeclaredField("mMenuItems");
        java.lang.reflect.Field listener = CustomMenu.class.getDeclaredField("mListener");
        items.setAccessible(true);
        listener.setAccessible(true);
        // Each item whose id matches is passed to the listener, so a duplicate id runs it more
        // than once and no match runs nothing.
        for (CustomMenuItem item : (ArrayList<CustomMenuItem>) items.get(a.mMenu))
            if (item.getId() == itemId)
                ((CustomMenu.OnMenuItemSelectedListener) listener.get(a.mMenu)).MenuItemSelectedEvent(item);
        idle();
    }
}
