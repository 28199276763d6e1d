/*
 * Keeps a patient record as one typed holder per Field constant, created in the constructor by
 * switching on each constant's type, so the getters and setters can cast the holder to the class
 * that type selects. Each holder tracks whether it is valid. Storing the type's sentinel marks it
 * invalid: Integer.MIN_VALUE, Float.MIN_VALUE (or zero for decimals), the empty string, or
 * FieldType.INVALID_DATE. While a holder is invalid, its getter returns the sentinel and
 * getValueString returns the type's default string. Valid values are rendered through the three
 * formats owned by this object and shared by all holders.
 */
package com.cyvalio.abacusob.patient;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.EnumMap;

/* Holds one typed field per Field; a field that was never set, or was given
 * its invalid value, reports as invalid and returns its sentinel value. */
public class Patient {

	/**
	 * Has an entry only for constants whose type is one of the five cases in initializeFields.
	 */
	private EnumMap<Field, GenericField> mFields;
    private final DecimalFormat mNumberFormat = new DecimalFormat();
    private final DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private final NumberFormat mPercentFormat = NumberFormat.getPercentInstance();

    public Patient() {

        initializeFields();

        // Two fraction digits: 3.14159 shows as 3.14, and a percent field holding 0.1234 shows as
        // 12.34%.
        mNumberFormat.setMaximumFractionDigits(2);
        mPercentFormat.setMaximumFractionDigits(2);
        // Dates get their own copy: the date format changes its number format's digits,
        // and a year is not grouped.
        NumberFormat dateNumberFormat = (NumberFormat) mNumberFormat.clone();
        dateNumberFormat.setGroupingUsed(false);
        mDateFormat.setNumberFormat(dateNumberFormat);
    }

    public final Object getFieldValue(Field fieldID) {

		Object value;

		// For a type outside the five cases, value stays null.
		switch (fieldID.type) {
		case INTEGER:
			value = ((IntegerField) (mFields.get(fieldID))).getValue();
			break;
		case DECIMAL:
			value = ((DecimalField) (mFields.get(fieldID))).getValue();
			break;
		case STRING:
			value = ((StringField) (mFields.get(fieldID))).getValue();
			break;
		case DATE:
			value = ((DateField) (mFields.get(fieldID))).getValue();
			break;
		case PERCENT:
			value = ((PercentField) (mFields.get(fieldID))).getValue();
			break;
		default:
			value = null;
			break;
		}

		return value;
	}

	/**
	 * The typed getters throw ClassCastException if the field's type does not match the holder
	 * class; each returns its sentinel while the field is invalid.
	 */
	public final float getDecimalFieldValue(Field fieldID) {
		return ((DecimalField) (mFields.get(fieldID))).getValue();

	}

	public final String getStringFieldValue(Field fieldID) {
		return ((StringField) (mFields.get(fieldID))).getValue();

	}

	public final int getIntegerFieldValue(Field fieldID) {
		return ((IntegerField) (mFields.get(fieldID))).getValue();

	}

	public final Date getDateFieldValue(Field fieldID) {
		return ((DateField) (mFields.get(fieldID))).getValue();

	}

	public final float getPercentFieldValue(Field fieldID) {
		return ((PercentField) (mFields.get(fieldID))).getValue();
	}

	public final boolean getFieldValid(Field fieldID) {
		return mFields.get(fieldID).getValid();
	}

	public final String getFieldValueString(Field fieldID) {
		return mFields.get(fieldID).getValueString();
	}

	/**
	 * Keeps the stored value, but the getters return the sentinel until the field is set again.
	 */
	public void invalidateField(Field fieldID) {
		mFields.get(fieldID).invalidate();
	}

	/**
	 * Sets a field from a boxed value matching its type; dates are given
	 * as milliseconds in a Long.
	 */
	public void setField(Field fieldID, Object data) {

		// A boxed value of the wrong class throws ClassCastException, and a null Integer, Float or
		// Long throws NullPointerException on unboxing. A type outside the five cases is ignored.
		switch (fieldID.type) {
		case INTEGER:
			((IntegerField) (mFields.get(fieldID))).setValue((Integer) data);
			break;
		case DECIMAL:
			((DecimalField) (mFields.get(fieldID))).setValue((Float) data);
			break;
		case STRING:
			((StringField) (mFields.get(fieldID))).setValue((String) data);
			break;
		case DATE:
			((DateField) (mFields.get(fieldID))).setValue(new Date(((Long) data)));
			break;
		case PERCENT:
			((PercentField) (mFields.get(fieldID))).setValue((Float) data);
			break;
		}
	}

	/**
	 * Same rules as setField, but takes primitives, so no boxing or casting of the argument.
	 */
	public void setDecimalField(Field fieldID, float data) {
		((DecimalField) (mFields.get(fieldID))).setValue(data);
	}

	public void setStringField(Field fieldID, String data) {
		((StringField) (mFields.get(fieldID))).setValue(data);
	}

	public void setIntegerField(Field fieldID, int data) {
		((IntegerField) (mFields.get(fieldID))).setValue(data);
	}

	public void setPercentField(Field fieldID, float data) {
		((PercentField) (mFields.get(fieldID))).setValue(data);
	}

	public void setDateField(Field fieldID, Date data) {
		((DateField) (mFields.get(fieldID))).setValue(data);
	}

	/**
	 * Builds a fresh holder per constant, so every field starts invalid. It then stamps SCAN_DATE
	 * with the current time, so a new patient's scan date is valid from the start.
	 */
	private void initializeFields() {

		mFields = new EnumMap<Field, GenericField>(Field.class);

		for (Field field : Field.values()) {

			switch (field.type) {
			case INTEGER:
				mFields.put(field, new IntegerField());
				break;
			case DECIMAL:
				mFields.put(field, new DecimalField());
				break;
			case STRING:
				mFields.put(field, new StringField());
				break;
			case DATE:
				mFields.put(field, new DateField());
				break;
			case PERCENT:
				mFields.put(field, new PercentField());
				break;
			}
		}

        ((DateField) mFields.get(Field.SCAN_DATE)).setValue(new Date());
	}

	/**
	 * Non-static, so subclasses can reach the outer formats; validity begins false.
	 */
	private abstract class GenericField {
		private boolean mValid = false;

		public boolean getValid() {
			return mValid;
		}

		public void invalidate() {
			mValid = false;
		}
		
		protected void validate() {
			mValid = true;
		}

		public abstract String getValueString();
	}

	private class IntegerField extends GenericField {
        private int mValue = Integer.MIN_VALUE;

        public int getValue() {
            return getValid() ? mValue : Integer.MIN_VALUE;
		}

        /**
         * The value is stored even when invalid, but getValue hides it behind Integer.MIN_VALUE.
         */
        public void setValue(int value) {
            if (value != Integer.MIN_VALUE) {
				validate();
            }
            else {
				invalidate();
			}
            mValue = value;
		}

		public String getValueString() {
			return getValid() ? mNumberFormat.format(mValue) : FieldType.INTEGER.defaultString;
		}
	}

	private class DecimalField extends GenericField {
        private float mValue = Float.MIN_VALUE;

		public float getValue() {
            return getValid() ? mValue : Float.MIN_VALUE;
		}

		public void setValue(float value) {
			// Zero counts as unset, like the sentinel: setValue(0f) leaves getValue returning
			// Float.MIN_VALUE and getValueString returning the default string.
			if (value != Float.MIN_VALUE && value != 0f) {
				validate();
                mValue = value;
            }
            else {
                invalidate();
                mValue = Float.MIN_VALUE;
			}
		}

		public String getValueString() {
			return getValid() ? mNumberFormat.format(mValue) : FieldType.DECIMAL.defaultString;
		}

	}

	private class StringField extends GenericField {
        private String mValue = "";

		public String getValue() {
            return getValid() ? mValue : "";
		}

        public void setValue(String value) {
            // A null value throws NullPointerException here; "" marks the field unset.
            if (!value.equals("")) {
				validate();
            }
            else {
				invalidate();
			}
            mValue = value;
		}

		public String getValueString() {
			return getValid() ? mValue : FieldType.STRING.defaultString;
		}

	}

	private class DateField extends GenericField {
        private Date mValue = FieldType.INVALID_DATE;

        public Date getValue() {
            return getValid() ? mValue : FieldType.INVALID_DATE;
		}

        public void setValue(Date value) {
            // Date.equals compares milliseconds, so only a date with exactly the sentinel's time
            // invalidates.
            if (!value.equals(FieldType.INVALID_DATE)) {
				validate();
            }
            else {
				invalidate();
			}
            mValue = value;
		}

		public String getValueString() {
			return getValid() ? mDateFormat.format(mValue) : FieldType.DATE.defaultString;
		}
	}
	
	private class PercentField extends GenericField {
        private float mValue = Float.MIN_VALUE;

        public float getValue() {
            return getValid() ? mValue : Float.MIN_VALUE;
		}

        public void setValue(float value) {
            // Unlike DecimalField, zero is a valid percent and shows as 0%.
            if (value != Float.MIN_VALUE) {
				validate();
            }
            else {
				invalidate();
			}
            mValue = value;
		}

		public String getValueString() {
			return getValid() ? mPercentFormat.format(mValue) : FieldType.PERCENT.defaultString;
		}
	}
}
