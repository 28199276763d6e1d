/*
 * Checks MyDate's Julian day conversion in both directions and its LMP, age and EDC results
 * against dates worked out by hand. Text that cannot be read as a date or an age gives empty text.
 */
package com.cyvalio.abacusob;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

/** MyDate's Julian day conversions and its dates by LMP and by age. */
public class MyDateTest {
    private final MyDate date = new MyDate();

    @Test
    public void julianDaysConvertBothWays() {
        // January 1, 2000 at midnight is Julian day 2451544.5; the month is Calendar's zero-based
        // month.
        assertEquals(2451544.5, date.DT2Julian(2000, Calendar.JANUARY, 1), 0);
        // 59 days later: 31 in January and 28 in February reach February 29.
        Calendar c = date.Julian2Gregorian(2451544.5 + 59);
        assertEquals("2/29/2000", date.getDateStr(c)); // a leap year
    }

    @Test
    public void datesByLmpAndByAge() {
        assertEquals("10/7/2000", date.Calc_EDC_By_LMP(2000, Calendar.JANUARY, 1));
        // January 1 to March 1, 2000 is 31 + 29 = 60 days, or 8 weeks 4 days; 280 days after
        // January 1 is October 7.
        assertEquals("8 Wks 4 Days", date.Calc_AGE_By_LMP(2000, Calendar.JANUARY, 1, "03/01/2000"));
        assertEquals("10/7/2000", date.Calc_EDC("8 Wks 4 Days", "03/01/2000"));
    }

    @Test
    public void anUnreadableScanDateOrAgeGivesNoResult() {
        assertEquals("", date.Calc_AGE_By_LMP(2000, Calendar.JANUARY, 1, "March 1st"));
        assertEquals("", date.Calc_EDC("8 Wks 4 Days", "March 1st"));
        assertEquals("", date.Calc_EDC("8 weeks", "03/01/2000"));
    }
}
