/*
 * Lists every value of a patient record. Declaration order fixes column order in both tables. Each
 * constant's lower-cased name is its column unless one is given, as with PRIMARY_ID's "_id".
 * DatabaseManager walks values() to build tables and copy rows, so adding, removing, reordering or
 * renaming a constant changes the schema, and existing databases need a version change to match.
 */
package com.cyvalio.abacusob.patient;

import java.util.Locale;

/* One value of a patient record, with its type and its column in the patient database. */
public enum Field {
    // Metadata
    PRIMARY_ID(FieldType.INTEGER, "_id"),
    DATE_ACCESSED(FieldType.DATE),

    // Personal info
    PATIENT_ID(FieldType.STRING),
    SCAN_DATE(FieldType.DATE),
    LAST_NAME(FieldType.STRING),
    FIRST_NAME(FieldType.STRING),
    MIDDLE_INITIAL(FieldType.STRING),
    BIRTH_DAY(FieldType.DATE),

    // OB info
    LMP(FieldType.DATE),
    LMP_AGE(FieldType.INTEGER),
    LMP_AGE_WKS(FieldType.INTEGER),
    LMP_AGE_DAYS(FieldType.INTEGER),
    INDICATION(FieldType.STRING),
    GRAVIDA(FieldType.INTEGER),
    EDC_LMP(FieldType.DATE),
    PARA(FieldType.INTEGER),

    // Biometry
    BPD(FieldType.DECIMAL),
    OFD(FieldType.DECIMAL),
    BPD_AGE(FieldType.INTEGER),
    BPD_AGE_WKS(FieldType.INTEGER),
    BPD_AGE_DAYS(FieldType.INTEGER),
    ABD1(FieldType.DECIMAL),
    ABD2(FieldType.DECIMAL),
    HEAD_CIRC(FieldType.DECIMAL),
    HEAD_CIRC_AGE(FieldType.INTEGER),
    HEAD_CIRC_AGE_WKS(FieldType.INTEGER),
    HEAD_CIRC_AGE_DAYS(FieldType.INTEGER),
    ABD_CIRC(FieldType.DECIMAL),
    ABD_CIRC_AGE(FieldType.INTEGER),
    ABD_CIRC_AGE_WKS(FieldType.INTEGER),
    ABD_CIRC_AGE_DAYS(FieldType.INTEGER),
    COMPOSITE_AGE(FieldType.INTEGER),
    COMPOSITE_AGE_WKS(FieldType.INTEGER),
    COMPOSITE_AGE_DAYS(FieldType.INTEGER),
    FL(FieldType.DECIMAL),
    FL_AGE(FieldType.INTEGER),
    FL_AGE_WKS(FieldType.INTEGER),
    FL_AGE_DAYS(FieldType.INTEGER),
    CRL(FieldType.DECIMAL),
    CRL_AGE(FieldType.INTEGER),
    CRL_AGE_WKS(FieldType.INTEGER),
    CRL_AGE_DAYS(FieldType.INTEGER),
    EDC_CRL(FieldType.DATE),

    // Sac
    SAC_HEIGHT(FieldType.DECIMAL),
    SAC_WIDTH(FieldType.DECIMAL),
    SAC_LENGTH(FieldType.DECIMAL),
    SAC(FieldType.DECIMAL),
    SAC_AGE(FieldType.INTEGER),
    SAC_AGE_WKS(FieldType.INTEGER),
    SAC_AGE_DAYS(FieldType.INTEGER),
    EDC_SAC(FieldType.DATE),
    EDC_COMPOSITE(FieldType.DATE),

    // Ultrasound weight estimation
    WEIGHT_GRAMS(FieldType.INTEGER),
    WEIGHT_LBS(FieldType.INTEGER),
    WEIGHT_OZ(FieldType.INTEGER),
    WEIGHT_PERCENTILE(FieldType.PERCENT),

    // AFI
    AFI_QUADRANT1(FieldType.DECIMAL),
    AFI_QUADRANT2(FieldType.DECIMAL),
    AFI_QUADRANT3(FieldType.DECIMAL),
    AFI_QUADRANT4(FieldType.DECIMAL),
    AFI_TOTAL(FieldType.DECIMAL),
    AFI_PERCENTILE_LOW(FieldType.PERCENT),
    AFI_PERCENTILE_HIGH(FieldType.PERCENT);

    /**
     * Picks the SQL column type in createTable, the branch readPatient reads with, and the
     * placeholder shown while the field has no value.
     */
    public final FieldType type;
    public final String sqlColumn;

    private Field(FieldType type) {
        this.type = type;
        this.sqlColumn = name().toLowerCase(Locale.US);
    }

    /**
     * Among the listed constants only PRIMARY_ID uses this constructor, to get the column name
     * "_id".
     */
    private Field(FieldType type, String sqlColumn) {
        this.type = type;
        this.sqlColumn = sqlColumn;
    }
}
