/*
 * Outcome of deletePatient: removed, no such id, or database error.
 */
package com.cyvalio.abacusob.patient;

public enum DeleteStatus {
    SUCCESS,
    NOT_FOUND,
    ERROR;
}
