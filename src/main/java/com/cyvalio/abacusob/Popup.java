/*
 * Each data-entry popup is tied to a display title, a view id from the generated R class, a
 * patient Field and a float upper value. The enum only stores these values, which are fixed per
 * constant through the private constructor.
 */
package com.cyvalio.abacusob;

import com.cyvalio.abacusob.patient.Field;

public enum Popup {

    /**
     * The count-style entries carry 20, and the measurement entries carry values such as 9, 29.99
     * or 49.99.
     */
    GRAVIDA("Gravida",R.id.Gravida_Value,Field.GRAVIDA, 20),
    PARA("Para",R.id.Para_Value,Field.PARA, 20),
    BPD("Biparietal Diameter (BPD)",R.id.BPD_Value,Field.BPD, 9),
    FL("Femur Length (FL)",R.id.FL_Value,Field.FL, 29.99f),
    CRL("Crown-Rump Length (CRL)",R.id.CRL_Value,Field.CRL, 29.99f),

    SAC_HEIGHT("Height",R.id.Height_Value,Field.SAC_HEIGHT, 29.99f),
    SAC_WIDTH("Width",R.id.Width_Value,Field.SAC_WIDTH, 49.99f),
    SAC_LENGTH("Length",R.id.Length_Value,Field.SAC_LENGTH, 49.99f),

    ABD1("Abdominal Diameter 1 (AB1)",R.id.ABD1_Value,Field.ABD1, 49.99f),
    ABD2("Abdominal Diameter 2 (AB2)",R.id.ABD2_Value,Field.ABD2, 49.99f),
    OFD("Occipitofrontal Diameter (OFD)",R.id.OFD_Value,Field.OFD, 49.99f),
    HEAD_CIRC("Head Circumference (HC)",R.id.HC_Value,Field.HEAD_CIRC, 49.99f),
    ABD_CIRC("Abdominal Circumference (AC)",R.id.AC_Value,Field.ABD_CIRC, 49.99f),

    AFI_QUADRANT1("AFI: Quadrant I (cm)",R.id.afiQuadrant1,Field.AFI_QUADRANT1, 49.99f),
    AFI_QUADRANT2("AFI: Quadrant II (cm)",R.id.afiQuadrant2,Field.AFI_QUADRANT2, 49.99f),
    AFI_QUADRANT3("AFI: Quadrant III (cm)",R.id.afiQuadrant3,Field.AFI_QUADRANT3, 49.99f),
    AFI_QUADRANT4("AFI: Quadrant IV (cm)",R.id.afiQuadrant4,Field.AFI_QUADRANT4, 49.99f),

    /**
     * The three date entries carry 0 as their upper value.
     */
    SCAN_DATE("Scan Date",R.id.Scan_Date_Value,Field.SCAN_DATE, 0),
    BIRTH_DAY("Date of Birth",R.id.Date_Of_Birth_Value,Field.BIRTH_DAY, 0),
    LMP("Last Menstrual Period",R.id.Last_Menstrual_Period_Value,Field.LMP, 0);

    /**
     * All four fields are public and final and are set once in the constructor.
     */
    public final String title;
    public final int view;
    public final Field field;
    public final float max;

    private Popup(String title, int view, Field field, float max) {
        this.title = title;
        this.view = view;
        this.field = field;
        this.max = max;
    }
}
