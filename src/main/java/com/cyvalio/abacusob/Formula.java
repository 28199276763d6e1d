/*
 * Static helpers convert gestational ages between "N Wks M Days" text, fractional weeks and whole
 * days, and map ultrasound measurements to values through fixed formulas. Most single-measurement
 * formulas return 0 for a 0 input, so an empty entry stays empty. The weight methods pick a
 * three-measurement or two-measurement log formula depending on which inputs are nonzero.
 * Calc_Conversion and processValue turn a weight into pound and ounce text with truncated
 * decimals.
 */
package com.cyvalio.abacusob;

import java.util.HashMap;

public class Formula 
{
	// -- Convert Weeks to WeeksDays in String format 
	static public String Wks_To_WksDays(double Wks) {

		// The small terms keep a whole week or day held in floating point from truncating one short.
		int weeks = (int) (Wks + 1e-9);
		// The fractional week times 7 gives the days, so 10.5 becomes 10 weeks and 3 days, or "10
		// Wks 3 Days".
		int days = (int) ((Wks - weeks) * 7 + 1e-9);

		return "" + weeks + " Wks " + days + " Days";

	}

	// -- Convert WeeksDays to Weeks in Double format
	static public Double WksDays_To_Wks(String WksDays) {

		// The text before "Wks" holds the weeks and the text between "Wks" and "Days" holds the
		// days. A string without either label makes indexOf return -1 and substring throw, and
		// non-integer parts throw NumberFormatException.
		String wks = WksDays.substring(0, WksDays.indexOf("Wks")).trim();
		String days = WksDays.substring(WksDays.indexOf("Wks") + 3,
				WksDays.indexOf("Days")).trim();

		// Dividing by 7.0 keeps the fraction, so "10 Wks 3 Days" gives about 10.43.
		return new Integer(wks).intValue() + new Integer(days).intValue() / 7.0
				+ 0.0;
	}

	// -- Convert WeeksDays to Days in Integer format
	static public int WksDays_To_Days(String WksDays) {

		String wks = WksDays.substring(0, WksDays.indexOf("Wks")).trim();
		String days = WksDays.substring(WksDays.indexOf("Wks") + 3,
				WksDays.indexOf("Days")).trim();

		// "10 Wks 3 Days" gives 10 * 7 + 3 = 73.
		return (new Integer(wks).intValue() * 7) + new Integer(days).intValue();

	}

	// -- Convert Days(Age) to WeeksDays in String format
	static public String Days_To_WksDays(int Days) {

		// This is the inverse of WksDays_To_Days, so 73 days gives "10 Wks 3 Days".
		return Days / 7 + " Wks " + Days % 7 + " Days";
	}
	
	//-- Public Methods ----------------------------------------------------

	// -- Sub-Menu BPD
	static public double Calc_BPD(double input) {

		double output;

		// A zero input counts as no measurement and gives 0, not the constant term of the
		// polynomial.
		if (input != 0) {
			output = 9.54 + (1.482 * input) + (.1676 * (input * input));
		} else {
			output = 0;
		}
		return output;
	}

	// -- Sub-Menu FL
	static public double Calc_FL(double input) {

		double output;

		if (input != 0) {
			output = 9.18 + (2.67 * input) + (.16 * (input * input));

		} else {
			output = 0;
		}

		return output;
	}

	// -- Sub-Menu MSD
	static public double Calc_MSD(double input) {

		double output;

		if (input != 0) {
			output = (2.543 + input) / .702;
		} else {
			output = 0;
		}

		return output;
	}

	// -- Sub-Menu Mean Sac
	static public double Calc_Mean_Sac(double input1, double input2,
			double input3) {

		double output;
		int count = 0;

		if (input1 != 0)
			count++;
		if (input2 != 0)
			count++;
		if (input3 != 0)
			count++;

		// Only nonzero inputs are averaged, so 10, 0 and 20 give 30 / 2 = 15, and all zeros give 0
		// without dividing.
		if (count != 0)
			output = (input1 + input2 + input3) / (count);
		else
			output = 0;

		return output;
	}

	// -- Sub-Menu CRL
	static public double Calc_CRL(double input) {

		double output;

		if (input != 0) {
			// An input of 2.5 gives sqrt(25) = 5, then (40.26 + 23.73) / 7, about 9.14.
			output = ((8.052 * Math.sqrt(input * 10)) + 23.73) / 7;
		} else {
			output = 0;
		}

		return output;
	}

	// -- Sub-Menu HC1
	static public double Calc_HC1(double input) {

		double output;
		if (input != 0) {
			output = 8.8 + (.55 * input) + (.00028 * (input * input * input));
		} else {
			output = 0;
		}

		return output;
	}

	// -- Sub-Menu HC2
	static public double Calc_HC2(double input1, double input2) {

		double output;

		if ((input1 != 0) && (input2 != 0)) {
			// Both inputs must be nonzero. Inputs 3 and 4 give 2.2215 * 5 = 11.1075.
			output = 2.2215 * Math.sqrt((input1 * input1) + (input2 * input2));
		} else {
			output = 0;
		}
		return output;
	}

	// -- Sub-Menu AC1
	static public double Calc_AC1(double input) {

		double output;
		if (input != 0) {
			output = 7.607 + (.7645 * input) + (.00393 * (input * input));
		} else {
			output = 0;
		}
		return output;
	}

	// -- Sub-Menu AC2
	static public double Calc_AC2(double input1, double input2) {

		double output;

		if ((input1 != 0) && (input2 != 0)) {
			// This is the same formula as Calc_HC2, with the same zero rule.
			output = 2.2215 * Math.sqrt((input1 * input1) + (input2 * input2));
		} else {
			output = 0;
		}
		return output;
	}

	// -- Weight from the values keyed by view id
	static public double Calc_Weight(HashMap<Integer, String> valueDict) {

		double output = 0;
		// Each of the four view ids must map to numeric text. A missing key or unparsable text
		// makes the Double constructor throw.
		double bpd = new Double(valueDict.get(R.id.BPD_Value));
		double ac = new Double(valueDict.get(R.id.AC_Value));
		double fl = new Double(valueDict.get(R.id.FL_Value));
		double hc = new Double(valueDict.get(R.id.HC_Value));
		 
		// The HC, AC and FL formula takes priority. If any of those is zero, BPD and AC are used,
		// and otherwise the result stays 0.
		if ((hc != 0) && (ac != 0) && (fl != 0)) {
			output = Calc_Weight3(hc, ac, fl);
		} else if ((bpd != 0) && (ac != 0)) {
			output = Calc_Weight2(bpd, ac);
		}
		
		return output;
	}
	
	// -- Weight from individual measurements
	static public double Calc_Weight(double bpd, double ac, double fl, double hc) {

		double output = 0;

		if ((hc != 0) && (ac != 0) && (fl != 0)) {
			output = Calc_Weight3(hc, ac, fl);
		} else if ((bpd != 0) && (ac != 0)) {
			output = Calc_Weight2(bpd, ac);
		}

		return output;
	}

	// -- Weight : LogW =-1.7492 + (0.166 * BPD) + (0.046 * AC) - (0.002646 * BPD * AC)
	static public double Calc_Weight2(double input1, double input2) {

		double output;

		// Ten is raised to the log value and the result is scaled by 1000. Calc_Weight3 applies no
		// such factor.
		output = Math
				.pow(
						(10.0),
						(-1.7492 + (.166 * input1) + (.046 * input2) - ((.002646 * input1 * input2))))
				* 1000;
		return output;
	}

	// -- Weight :LogW =1.5662 - (0.0108*HC) + (0.0468*AC)+(0.171*FL)-(0.003685*AC*FL)+(0.00034*HC*HC)
	static public double Calc_Weight3(double input1, double input2, double input3) {

		double output;

		output = Math.pow(
				
				(10.0),
				
				(1.5662 - (0.0108 * input1) + (0.0468 * input2)
						+ (0.171 * input3) - (0.003685 * input2 * input3) + (0.00034 * input1 * input1)));
		
		return output;
	}

	// -- Sub-Menu Weight Conversion
	static public String Calc_Conversion(double input) {

		double ounces = (input * 0.035273961);

		// The cast applies before the division, so ounces are truncated and then integer-divided.
		// For example, 35.27 ounces gives 2 lbs and leaves 3.27 ounces after the modulo.
		int lbs = (int) ounces / 16;
		ounces = ounces % 16;

		String output = lbs + "lbs., "
				+ Formula.processValue(ounces,2) + "oz.";
		return output;
	}
	
	//---------------------------------------------------------------------------------------------------------	
	// Makes a "prettier" String of a decimal value to display to the user.
	//---------------------------------------------------------------------------------------------------------	
	public static String processValue(double val, int after_decimal) {
		String text = "";

		// Zero gives an empty string rather than "0".
		if (val == 0.0) {
			text = "";
		} else {
			text = "" + val;
			int n = after_decimal;
			int idxDecimal = text.indexOf(".");
			// Extra digits are cut, not rounded, so 3.279 with 2 places gives "3.27". Shorter text
			// is left unchanged.
			if (idxDecimal != -1 && text.length() > idxDecimal + 1 + n) {
				text = text.substring(0, idxDecimal + 1 + n);
			}
		}
		return text;
	}

}
