package com.cyvalio.abacusob;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// -------------------------------------------------------------------
// Major Functions:
// DT2Julian()
// Julian2Gregorian()
// Calc_EDC_By_LMP() : 280 days from LMP
// Calc_EDC() : 280 - age days
// Calc_AGE_By_LMP()
// -------------------------------------------------------------------
public class MyDate
{

	// DT2Julian
	public double DT2Julian(int year, int month, int day) {

		// -- First, compute the Julian day number (JDN):
		int month_p1 = month + 1;
		// month is zero-based, as from Calendar.MONTH, and the line adds 1 before use. The right
		// side is int arithmetic, so each division truncates before the result widens to double.
		double JDN = year * 367 - (year + (month_p1 + 9) / 12) * 7 / 4 + (month_p1 * 275 / 9);
		double JD = JDN + day + 1721013.5;
		
		return JD;

	}

	// Julian2Gregorian
	public Calendar Julian2Gregorian(double JD) {

		int year, month, day;
		int A, W, X, Z;

		// -- First, compute the Julian day number (JDN):
		Z = (int) (0.5 + JD);
		W = (int) ((Z - 1867216.25) / 36524.25);
		X = W / 4;
		A = (Z + 1 + W) - X;

		// -- Now, compute the day, month, and year:
		int B = A + 1524;
		int C = (int) (((B - 122.1) / 365.25));
		int D = (int) (365.25 * C);
		int E = (int) ((B - D) / 30.6001);
		int F = (int) (30.6001 * E);

		// DAY
		day = (B - D - F);

		// MONTH
		if (E - 1 <= 12) {
			month = E - 1;
		} else {
			month = E - 13;
		}
		// YEAR
		if (month == 1 || month == 2) {
			year = C - 4715;
		} else {
			year = C - 4716;
		}

		// Set Date
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence month - 1. Hour, minute and second keep the
		// current time from getInstance.
		c.set(year, month - 1, day);

		return c;
	}

	// --------------------------------------------------------------
	// Calc_EDC_By_LMP
	// --------------------------------------------------------------
	public String Calc_EDC_By_LMP(int year, int month, int day) {

		double JD = DT2Julian(year, month, day);
		Calendar c = Julian2Gregorian(JD);
		c.add(Calendar.DATE, 280);

		return getDateStr(c);

	}

	// --------------------------------------------------------------
	// Calc_AGE_By_LMP
	// Return: age string, or "" when the scan date cannot be read
	// --------------------------------------------------------------
	public String Calc_AGE_By_LMP(int year, int month, int day,
			String scan_date_str) {
		int days_diff = 0;

		try {

			// Scan dates must be MM/dd/yyyy. Any parse or calculation failure returns "" instead
			// of throwing.
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
			Date scan_date = formatter.parse(scan_date_str);
			Calendar c1 = Calendar.getInstance();
			c1.setTime(scan_date);
			double julian_scan = DT2Julian(c1.get(Calendar.YEAR),
					c1.get(Calendar.MONTH), c1.get(Calendar.DATE));
			c1 = Julian2Gregorian(julian_scan);
			Calendar c2 = Julian2Gregorian(DT2Julian(year, month, day));

			// Compare 2 dates
			while (c2.before(c1)) {
				c2.add(Calendar.DATE, 1);
				days_diff++;
			}

		} catch (Exception e) {
			System.out.println("Exception :" + e);
			return "";
		}

		return Formula.Days_To_WksDays(days_diff);

	}

	// ---------------------------------------------
	// Method Calc_EDC
	// Return: estimated date string, or "" when a string cannot be read
	// ---------------------------------------------
	public String Calc_EDC(String age_date_str, String scan_date_str) {
		Calendar c = Calendar.getInstance();
		try {

			//-- Scan Date
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
			Date scan_date = formatter.parse(scan_date_str);
			c.setTime(scan_date);
			c = Julian2Gregorian(DT2Julian(c.get(Calendar.YEAR),
					c.get(Calendar.MONTH), c.get(Calendar.DATE)));

			//-- Age Date Days
			int age_days = Formula.WksDays_To_Days(age_date_str);

			//-- 280 days minus Age Days
			c.add(Calendar.DATE, 280 - age_days);

		} catch (Exception e) {
			System.out.println("Exception :" + e);
			return "";
		}

		return getDateStr(c);
	}

	// Returns string in M/D/YYYY format
	public String getDateStr(Calendar c) {

		// Adds 1 because Calendar months are zero-based. Month and day are not zero-padded, for
		// example "3/7/2021".
		return (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE) + "/"
				+ c.get(Calendar.YEAR);
	}

}
