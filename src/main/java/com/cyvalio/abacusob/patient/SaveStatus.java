/*
 * Outcomes a save can report: success or four failure kinds.
 */
package com.cyvalio.abacusob.patient;

public enum SaveStatus {
    SUCCESS,
    INCOMPLETE_INFO,
    CONSTRAINT_ERROR,
    DB_FULL,
    ERROR;
}
