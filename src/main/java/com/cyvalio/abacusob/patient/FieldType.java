package com.cyvalio.abacusob.patient;

import java.util.Date;

/* The kinds of value a Field holds, with the text its views show while it has none. */
public enum FieldType {
    INTEGER("--"),
    DECIMAL("--"),
    STRING(""),
    DATE("--"),
    PERCENT("--");

    // The "no date" mark: a date no user can pick.
    public static final Date INVALID_DATE = new Date(Long.MIN_VALUE);

    public final String defaultString;

    private FieldType(String defaultString) {
        this.defaultString = defaultString;
    }
}
