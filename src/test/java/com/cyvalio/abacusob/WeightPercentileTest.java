/*
 * Checks the Percentile display and the stored WEIGHT_PERCENTILE as the LMP date and the weight
 * change. The weight is set either through BPD and AC entries or directly in grams. The LMP is set
 * a given number of days before now. Values at the mean and one SD either side check the results,
 * and edge days check when the display is "--".
 */
package com.cyvalio.abacusob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.cyvalio.abacusob.patient.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The percentile of the estimated weight for the age by LMP (Hadlock 1991). */
@RunWith(RobolectricTestRunner.class)
public class WeightPercentileTest {
    private AbacusOB a;

    @Before
    public void start() {
        a = App.start();
    }

    /**
     * Counts back from the current date and enters the result in the LMP field.
     */
    private void setLmpDaysAgo(int days) {
        Calendar lmp = Calendar.getInstance();
        lmp.add(Calendar.DATE, -days);
        App.setDate(a, R.id.Last_Menstrual_Period_Value, lmp);
    }

    @Test
    public void percentileShowsForLmpAndWeightAndFollowsTheLmp() {
        // BPD and AC alone give a weight, but with no LMP there is no age, so the display is "--".
        App.setNumber(a, R.id.BPD_Value, 7.5);
        App.setNumber(a, R.id.AC_Value, 26);
        assertEquals("--", App.text(a, R.id.Percentile));
        setLmpDaysAgo(210); // 30 weeks
        String at30 = App.text(a, R.id.Percentile);
        assertEquals(true, at30.endsWith("%"));
        setLmpDaysAgo(224); // 32 weeks: the same weight is a lower percentile
        assertNotEquals(at30, App.text(a, R.id.Percentile));
        // The stored percentile is a fraction from 0 to 1, while the display is a percentage, so
        // the text is divided by 100 before comparing.
        assertEquals(true, a.mPatientInfo.getPercentFieldValue(Field.WEIGHT_PERCENTILE) < Float.parseFloat(at30.replace("%", "")) / 100);
    }

    @Test
    public void theStandardsMeanIsTheFiftiethPercentileWithinItsWeeksOnly() {
        setLmpDaysAgo(280);
        // 280 days is 40 weeks, so a weight of 3619 g, the mean at that age, gives 0.5.
        a.mPatientInfo.editIntegerField(Field.WEIGHT_GRAMS, 3619); // the mean at 40 weeks
        assertEquals(0.5f, a.mPatientInfo.getPercentFieldValue(Field.WEIGHT_PERCENTILE), 0.01f);
        // 3619 × 1.127 = 4078.6, which the cast truncates to 4078. The expected values 0.841 and
        // 0.159 are the normal distribution one SD above and below the mean.
        a.mPatientInfo.editIntegerField(Field.WEIGHT_GRAMS, (int) (3619 * 1.127)); // one SD over
        assertEquals(0.841f, a.mPatientInfo.getPercentFieldValue(Field.WEIGHT_PERCENTILE), 0.01f);
        a.mPatientInfo.editIntegerField(Field.WEIGHT_GRAMS, (int) (3619 * 0.873)); // one SD under
        assertEquals(0.159f, a.mPatientInfo.getPercentFieldValue(Field.WEIGHT_PERCENTILE), 0.01f);

        // 281 days is past 40 weeks and 69 days is short of 10 weeks, so both give "--". At
        // exactly 70 days, which is 10 weeks, a percentile shows.
        setLmpDaysAgo(281); // past 40 weeks
        assertEquals("--", App.text(a, R.id.Percentile));
        setLmpDaysAgo(69); // under 10 weeks
        assertEquals("--", App.text(a, R.id.Percentile));
        setLmpDaysAgo(70);
        assertNotEquals("--", App.text(a, R.id.Percentile));
        // Integer.MIN_VALUE stands for no weight, which clears the percentile.
        a.mPatientInfo.editIntegerField(Field.WEIGHT_GRAMS, Integer.MIN_VALUE); // no weight
        assertEquals("--", App.text(a, R.id.Percentile));
    }
}
