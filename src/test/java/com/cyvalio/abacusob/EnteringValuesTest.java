/*
 * Checks, through the screen, how each kind of field takes its value: text typed into edit fields,
 * whole numbers and measurements set on wheel dialogs, and dates set in pickers. Each test starts
 * a fresh activity. It then compares the shown text, or the values held in mPatientInfo, with what
 * Formula computes for the same inputs, so the tests follow Formula rather than repeat its
 * constants. Some tests check the dialogs and wheels themselves: the float dialog's cap at its
 * maximum and how a wheel turns under a drag.
 */
package com.cyvalio.abacusob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cyvalio.abacusob.dialog.FloatDialog;
import com.cyvalio.abacusob.dialog.IntegerDialog;
import com.cyvalio.abacusob.patient.Field;
import com.cyvalio.abacusob.wheel.widget.OnWheelChangedListener;
import com.cyvalio.abacusob.wheel.widget.OnWheelScrollListener;
import com.cyvalio.abacusob.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Text, whole numbers, measurements and dates, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EnteringValuesTest {
    /**
     * The activity under test, new for each test.
     */
    private AbacusOB a;

    @Before
    public void start() {
        a = App.start();
    }

    @Test
    public void patientTextIsKeptAndShownInTheNameBar() {
        App.type(a, R.id.Last_Name_Value, "smith");
        App.type(a, R.id.First_Name_Value, "jane");
        App.type(a, R.id.Middle_Initial_Value, "q");
        App.type(a, R.id.Medical_Records_Number_Value, "ab12");
        App.type(a, R.id.Indication_Value, "growth");
        App.pass(AbacusOB.TRANSITION_LENGTH + 50);

        // Names are shown in capitals whatever case was typed.
        assertEquals("SMITH", App.text(a, R.id.lastNameDisplay));
        assertEquals("JANE", App.text(a, R.id.firstNameDisplay));
        assertEquals("Q", App.text(a, R.id.middleNameDisplay));
        // The record number is kept as typed, while the indication is stored in capitals.
        assertEquals("ab12", a.mPatientInfo.getStringFieldValue(Field.PATIENT_ID));
        assertEquals("GROWTH", a.mPatientInfo.getStringFieldValue(Field.INDICATION));
        assertTrue(App.shown(a, R.id.nameLayout));
        assertFalse(App.shown(a, R.id.copyright));
    }

    @Test
    public void textOverItsLimitIsNotTaken() {
        // views, limits and fields are parallel arrays: index i pairs an edit field, the resource
        // holding its length limit, and the Field it fills.
        int[] views = { R.id.Medical_Records_Number_Value, R.id.Last_Name_Value, R.id.First_Name_Value,
                R.id.Middle_Initial_Value, R.id.Indication_Value };
        int[] limits = { R.integer.max_char_id, R.integer.max_char_last, R.integer.max_char_first,
                R.integer.max_char_mid, R.integer.max_char_indication };
        Field[] fields = { Field.PATIENT_ID, Field.LAST_NAME, Field.FIRST_NAME, Field.MIDDLE_INITIAL, Field.INDICATION };
        for (int i = 0; i < views.length; i++) {
            String longest = "X".repeat(a.getResources().getInteger(limits[i]));
            // Typing the longest allowed text and then one character more must leave the stored
            // value at the longest text.
            App.type(a, views[i], longest);
            App.type(a, views[i], longest + "X");
            assertEquals(fields[i].name(), longest, a.mPatientInfo.getStringFieldValue(fields[i]));
        }
    }

    @Test
    public void wholeNumbersAreSetWithTheWheelOrLeftByCancel() {
        Dialog gravida = App.setNumber(a, R.id.Gravida_Value, 3);
        assertTrue(gravida instanceof IntegerDialog);
        // The dialog's title is the field's name.
        assertEquals("Gravida", ((android.widget.TextView) gravida.findViewById(R.id.integer_name)).getText().toString());
        assertEquals("3", App.text(a, R.id.Gravida_Value));

        Dialog para = App.tap(a, R.id.Para_Value);
        ((WheelView) para.findViewById(R.id.iSpinNum1)).setCurrentItem(5);
        para.findViewById(R.id.btn_cancel).performClick();
        App.idle();
        assertFalse(para.isShowing());
        assertEquals("--", App.text(a, R.id.Para_Value));
    }

    @Test
    public void measurementsGiveAgesDatesAndWeight() {
        App.setNumber(a, R.id.BPD_Value, 5);
        App.setNumber(a, R.id.OFD_Value, 6.5);
        App.setNumber(a, R.id.ABD1_Value, 5.5);
        App.setNumber(a, R.id.ABD2_Value, 6);
        App.setNumber(a, R.id.FL_Value, 3.5);

        // BPD 5.00 cm: (9.54 + 1.482 * 5 + 0.1676 * 25) weeks = 147 days
        assertEquals("5", App.text(a, R.id.BPD_Value));
        assertEquals("21", App.text(a, R.id.bpdAgeWeeks));
        assertEquals("0", App.text(a, R.id.bpdAgeDays));
        // HC comes from OFD and BPD, AC from the two abdominal diameters; the test computes them
        // with Formula and compares the stored values within 0.001.
        double hc = Formula.Calc_HC2(6.5f, 5f), ac = Formula.Calc_AC2(5.5f, 6f);
        assertEquals(hc, a.mPatientInfo.getDecimalFieldValue(Field.HEAD_CIRC), 0.001);
        assertEquals(ac, a.mPatientInfo.getDecimalFieldValue(Field.ABD_CIRC), 0.001);
        // Each age, in weeks, times 7 and truncated to whole days.
        int[] ages = { (int) (Formula.Calc_BPD(5) * 7), (int) (Formula.Calc_HC1((float) hc) * 7),
                (int) (Formula.Calc_AC1((float) ac) * 7), (int) (Formula.Calc_FL(3.5) * 7) };
        // The composite age is the integer mean of the four ages in days, so any remainder is
        // dropped; it is shown as weeks and leftover days.
        int composite = (ages[0] + ages[1] + ages[2] + ages[3]) / 4;
        assertEquals(String.valueOf(composite / 7), App.text(a, R.id.compositeAgeWeeks));
        assertEquals(String.valueOf(composite % 7), App.text(a, R.id.compositeAgeDays));
        Calendar edc = Calendar.getInstance();
        // The sonographic EDC is today plus the days left to 280, formatted as a short date in the
        // default locale.
        edc.add(Calendar.DATE, 280 - composite);
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(edc.getTime()), App.text(a, R.id.EDC_Sono));

        int grams = (int) Formula.Calc_Weight3((float) hc, (float) ac, 3.5f);
        // Any grouping comma the screen adds to the grams is removed before comparing.
        assertEquals(String.valueOf(grams), App.text(a, R.id.weightGrams).replace(",", ""));
        // Grams times ounces per gram gives ounces; dividing by 16 and truncating gives whole
        // pounds, and the remainder modulo 16, truncated, gives whole ounces.
        assertEquals(String.valueOf((int) (grams * 0.0352739619 / 16)), App.text(a, R.id.weightLbs));
        assertEquals(String.valueOf((int) (grams * 0.0352739619 % 16)), App.text(a, R.id.weightOz));
    }

    @Test
    public void embryoMeasurementsGiveSacAndCrlAges() {
        App.setNumber(a, R.id.Height_Value, 2);
        // One set measurement already gives the sac age: Calc_MSD in weeks times 7, truncated to
        // days.
        assertEquals((int) (Formula.Calc_MSD(2) * 7), a.mPatientInfo.getIntegerFieldValue(Field.SAC_AGE));
        // The sac is the mean of the measurements that are set.
        App.setNumber(a, R.id.Length_Value, 3);
        // With Height 2 and Length 3 the mean is 2.5; adding Width 4 makes it 3.
        assertEquals((int) (Formula.Calc_MSD(2.5) * 7), a.mPatientInfo.getIntegerFieldValue(Field.SAC_AGE));
        App.setNumber(a, R.id.Width_Value, 4);
        assertEquals((int) (Formula.Calc_MSD(3) * 7), a.mPatientInfo.getIntegerFieldValue(Field.SAC_AGE));

        App.setNumber(a, R.id.CRL_Value, 1.5);
        int crlAge = (int) (Formula.Calc_CRL(1.5) * 7);
        assertEquals(String.valueOf(crlAge / 7), App.text(a, R.id.crlAgeWeeks));
        assertEquals(String.valueOf(crlAge % 7), App.text(a, R.id.crlAgeDays));
        // Once CRL and the sac are set, both EDCs show dates rather than "--".
        assertFalse("--".equals(App.text(a, R.id.EDC_CRL)));
        assertFalse("--".equals(App.text(a, R.id.EDC_Sac)));
    }

    @Test
    public void zeroClearsAMeasurementAndWhatDependsOnIt() {
        App.setNumber(a, R.id.BPD_Value, 5);
        // Setting 0 clears BPD rather than storing zero, and the BPD age and composite age are
        // cleared with it.
        App.setNumber(a, R.id.BPD_Value, 0);
        assertEquals("--", App.text(a, R.id.BPD_Value));
        assertEquals("--", App.text(a, R.id.bpdAgeWeeks));
        assertEquals("--", App.text(a, R.id.compositeAgeWeeks));
    }

    @Test
    public void circumferencesComeFromDiametersOrReplaceThem() {
        App.setNumber(a, R.id.BPD_Value, 5);
        assertEquals("--", App.text(a, R.id.HC_Value)); // HC needs BPD and OFD
        App.setNumber(a, R.id.OFD_Value, 6);
        // With both diameters set, HC is computed from OFD 6 and BPD 5.
        assertEquals(Formula.Calc_HC2(6, 5), a.mPatientInfo.getDecimalFieldValue(Field.HEAD_CIRC), 0.001);
        // An HC entered directly clears the diameters it would have come from.
        App.setNumber(a, R.id.HC_Value, 20);
        assertEquals("20", App.text(a, R.id.HC_Value));
        assertEquals("--", App.text(a, R.id.BPD_Value));
        assertEquals("--", App.text(a, R.id.OFD_Value));

        // ABD1 alone gives no AC, as one diameter alone gives no HC.
        App.setNumber(a, R.id.ABD1_Value, 5);
        assertEquals("--", App.text(a, R.id.AC_Value));
        // Entering AC directly clears ABD1, as HC clears BPD and OFD.
        App.setNumber(a, R.id.AC_Value, 18);
        assertEquals("--", App.text(a, R.id.ABD1_Value));
        assertEquals("18", App.text(a, R.id.AC_Value));
    }

    @Test
    public void weightUsesHcAcFlOrFallsBackToBpdAc() {
        App.setNumber(a, R.id.BPD_Value, 8);
        App.setNumber(a, R.id.AC_Value, 30);
        // Without FL and HC, the weight comes from BPD and AC through Calc_Weight2, truncated to
        // grams.
        assertEquals((int) Formula.Calc_Weight2(8, 30), a.mPatientInfo.getIntegerFieldValue(Field.WEIGHT_GRAMS));
        App.setNumber(a, R.id.FL_Value, 6);
        // Entering HC clears BPD, so from here the weight comes from HC, AC and FL through
        // Calc_Weight3; the check allows one gram either way.
        App.setNumber(a, R.id.HC_Value, 30);
        assertEquals((int) Formula.Calc_Weight3(30, 30, 6), a.mPatientInfo.getIntegerFieldValue(Field.WEIGHT_GRAMS), 1);
    }

    @Test
    public void floatDialogNeverGoesAboveItsMax() {
        // 9.99 becomes 999 hundredths, setting the wheels to 0, 9, 9, 9; getCurrentValue reads
        // 9.99 back and caps it at the maximum 9.
        FloatDialog bpd = (FloatDialog) App.setNumber(a, R.id.BPD_Value, 9.99); // BPD's max is 9
        assertEquals(9f, bpd.getCurrentValue(), 0f);
        assertEquals("9", App.text(a, R.id.BPD_Value));
        // The tens wheel reaches the max's tens: 49.99 gives 0 to 4.
        FloatDialog abd = (FloatDialog) App.setNumber(a, R.id.ABD1_Value, 49.99);
        // 4999 hundredths set the wheels to 4, 9, 9, 9, which read back as 49.99 because that is
        // not above this field's maximum.
        assertEquals(49.99f, abd.getCurrentValue(), 0.001f);
        // Float.MIN_VALUE is the dialog's no-value mark and sets every wheel to 0.
        abd.setCurrentValue(Float.MIN_VALUE);
        assertEquals(0f, abd.getCurrentValue(), 0f);
    }

    @Test
    public void aWheelTurnsOneItemPerItemHeightAndStopsAtItsEnds() {
        // Opened only, not set, so the wheel can be driven by hand.
        IntegerDialog dialog = (IntegerDialog) App.tap(a, R.id.Gravida_Value);
        WheelView wheel = (WheelView) dialog.findViewById(R.id.iSpinNum1);
        wheel.layout(0, 0, 60, 90); // three items of 30 pixels
        final List<String> heard = new ArrayList<String>();
        // Records each item change as old>new, and each scroll start and end, in one list so their
        // order is checked too.
        wheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView w, int oldValue, int newValue) {
                heard.add(oldValue + ">" + newValue);
            }
        });
        wheel.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView w) {
                heard.add("start");
            }

            public void onScrollingFinished(WheelView w) {
                heard.add("end");
            }
        });
        drag(wheel, 80, 15); // up 65 pixels: two items on
        // 65 pixels at 30 per item is two whole items, so the wheel stops on item 2.
        assertEquals(2, wheel.getCurrentItem());
        drag(wheel, 0, 900); // down far past the first item
        // The wheel stops at item 0 however far it is dragged.
        assertEquals(0, wheel.getCurrentItem());
        wheel.setCurrentItem(99); // past the last item (20)
        assertEquals(20, dialog.getCurrentValue());
        // The first drag reports each item it passes, the second reports one change straight to 0,
        // and setCurrentItem reports a change with no scroll start or end.
        assertEquals("[start, 0>1, 1>2, end, start, 2>0, end, 0>20]", heard.toString());
    }

    private static void drag(WheelView wheel, float fromY, float toY) {
        // Down at fromY, ten moves in equal steps one millisecond apart, then up at toY, all at x
        // 10.
        long t = SystemClock.uptimeMillis();
        wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        for (int i = 1; i <= 10; i++)
            wheel.onTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10, fromY + (toY - fromY) * i / 10, 0));
        wheel.onTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    @Test
    public void datesAreSetInATitledPickerAndGiveAgeAndEdcByLmp() {
        Calendar lmp = Calendar.getInstance();
        // 75 days is 10 weeks and 5 days, the age the screen must show.
        lmp.add(Calendar.DATE, -75);
        DatePickerDialog picker = App.setDate(a, R.id.Last_Menstrual_Period_Value, lmp);
        // The picker's title is the field's name.
        assertEquals("Last Menstrual Period", shadowOf(picker).getTitle().toString());

        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
        assertEquals(format.format(lmp.getTime()), App.text(a, R.id.Last_Menstrual_Period_Value));
        assertEquals("10", App.text(a, R.id.lmpAgeWeeks));
        assertEquals("5", App.text(a, R.id.lmpAgeDays));
        // The EDC by LMP is 280 days after the LMP, and both views that show it must agree.
        lmp.add(Calendar.DATE, 280);
        assertEquals(format.format(lmp.getTime()), App.text(a, R.id.EDC_By_LMP_Value1));
        assertEquals(format.format(lmp.getTime()), App.text(a, R.id.EDC_By_LMP_Value2));

        // Turning the picker keeps the field's name as its title.
        picker.onDateChanged(picker.getDatePicker(), 2020, 1, 2);
        assertEquals("Last Menstrual Period", shadowOf(picker).getTitle().toString());

        Calendar birth = Calendar.getInstance();
        birth.set(1990, Calendar.MARCH, 4);
        App.setDate(a, R.id.Date_Of_Birth_Value, birth);
        // The birth date appears in the birthday view as a short date.
        assertEquals(format.format(birth.getTime()), App.text(a, R.id.birthdayDisplay));
    }

    @Test
    public void aLocaleWithAFullYearShowsTheYearUngrouped() {
        // The default locale is changed for this test only and restored in finally, so the tests
        // after it keep their locale.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.UK); // short dates: dd/MM/y
        try {
            // A new activity is started so that it formats its dates under the UK locale.
            AbacusOB uk = App.start();
            // The scan date defaults to today and must show a four-digit year with no grouping
            // separator.
            assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), App.text(uk, R.id.Scan_Date_Value));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void withoutAnLmpThereIsNoAgeOrEdcByLmp() {
        Calendar scan = Calendar.getInstance();
        scan.add(Calendar.DATE, -3);
        // A scan date alone, with no LMP, leaves the LMP age and the EDC by LMP empty.
        App.setDate(a, R.id.Scan_Date_Value, scan);
        assertEquals("--", App.text(a, R.id.lmpAgeWeeks));
        assertEquals("--", App.text(a, R.id.EDC_By_LMP_Value1));
    }
}
