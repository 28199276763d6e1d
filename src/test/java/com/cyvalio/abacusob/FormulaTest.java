/*
 * Calls Formula's static methods directly with fixed inputs and compares their results with values
 * worked out beforehand. The tests also check that a zero input turns each age and circumference
 * into zero, and the order in which the weight formulas are chosen.
 */
package com.cyvalio.abacusob;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;

/** Formula's public calls give the values of their formulas. */
public class FormulaTest {
    @Test
    public void weeksAndDaysConvert() {
        // 20.5 weeks is 20 weeks and 3.5 days, shown as 3 days.
        assertEquals("20 Wks 3 Days", Formula.Wks_To_WksDays(20.5));
        assertEquals("20 Wks 1 Days", Formula.Wks_To_WksDays(20 + 1 / 7.0)); // a day in sevenths is not cut short
        assertEquals(20 + 3 / 7.0, Formula.WksDays_To_Wks("20 Wks 3 Days"), 1e-9);
        // 20 weeks 3 days is 20 * 7 + 3 = 143 days.
        assertEquals(143, Formula.WksDays_To_Days("20 Wks 3 Days"));
        assertEquals("20 Wks 3 Days", Formula.Days_To_WksDays(143));
    }

    @Test
    public void agesAndCircumferencesFollowTheirFormulasAndZeroGivesZero() {
        assertEquals(21.14, Formula.Calc_BPD(5), 1e-9);
        assertEquals(18.63, Formula.Calc_FL(3), 1e-9);
        assertEquals(6.4715, Formula.Calc_MSD(2), 1e-4);
        assertEquals(3, Formula.Calc_Mean_Sac(2, 0, 4), 1e-9); // the mean of the values that are set
        assertEquals(7.0275, Formula.Calc_CRL(1), 1e-4);
        assertEquals(22.04, Formula.Calc_HC1(20), 1e-9);
        assertEquals(11.1075, Formula.Calc_HC2(3, 4), 1e-9);
        assertEquals(24.469, Formula.Calc_AC1(20), 1e-9);
        // HC2 and AC2 give the same value for the same pair 3 and 4.
        assertEquals(11.1075, Formula.Calc_AC2(3, 4), 1e-9);
        // A zero measurement, or a zero in either diameter of a pair, gives 0.
        double[] zeros = { Formula.Calc_BPD(0), Formula.Calc_FL(0), Formula.Calc_MSD(0), Formula.Calc_Mean_Sac(0, 0, 0),
                Formula.Calc_CRL(0), Formula.Calc_HC1(0), Formula.Calc_HC2(3, 0), Formula.Calc_AC1(0), Formula.Calc_AC2(0, 4) };
        for (double zero : zeros)
            assertEquals(0, zero, 0);
    }

    @Test
    public void weightUsesHcAcFlOrElseBpdAc() {
        assertEquals(2572.65, Formula.Calc_Weight2(9, 30), 0.01);
        assertEquals(2064.90, Formula.Calc_Weight3(30, 30, 6), 0.01);
        // With FL set, Calc_Weight gives the HC, AC and FL weight; with FL 0 it falls back to BPD
        // and AC; with BPD and FL both 0 it gives 0.
        assertEquals(Formula.Calc_Weight3(30, 30, 6), Formula.Calc_Weight(9, 30, 6, 30), 1e-9);
        assertEquals(Formula.Calc_Weight2(9, 30), Formula.Calc_Weight(9, 30, 0, 30), 1e-9);
        assertEquals(0, Formula.Calc_Weight(0, 30, 0, 30), 0);

        HashMap<Integer, String> values = new HashMap<Integer, String>();
        values.put(R.id.BPD_Value, "9");
        values.put(R.id.AC_Value, "30");
        values.put(R.id.FL_Value, "0");
        values.put(R.id.HC_Value, "30");
        // The map form reads the values as text by view id; FL "0" makes it fall back to
        // Calc_Weight2, as the numeric form does.
        assertEquals(Formula.Calc_Weight2(9, 30), Formula.Calc_Weight(values), 1e-9);
    }

    @Test
    public void gramsAreShownInPoundsAndOunces() {
        // 3000 g is about 105.82 oz, which is 6 pounds and 9.82 ounces.
        assertEquals("6lbs., 9.82oz.", Formula.Calc_Conversion(3000));
        // Zero gives empty text, and 1.5 is shown without a trailing zero.
        assertEquals("", Formula.processValue(0, 2));
        assertEquals("1.5", Formula.processValue(1.5, 2));
    }
}
