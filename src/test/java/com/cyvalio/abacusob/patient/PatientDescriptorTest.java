/*
 * Sorts five descriptors through their natural order and checks the result by primary id. Patient
 * 5 comes first because it has the earliest date. Among the rest, the first text puts 1 last, the
 * second puts 4 before 3 and 2, and the third puts 3 before 2, giving "54321".
 */
package com.cyvalio.abacusob.patient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Patients sort by scan date, then record number, last name, first name. */
public class PatientDescriptorTest {
    @Test
    public void sortsByScanDateThenIdThenNames() {
        List<PatientDescriptor> patients = new ArrayList<PatientDescriptor>(Arrays.asList(
                new PatientDescriptor(1, "B", "A", "A", new Date(2000)),
                new PatientDescriptor(2, "A", "B", "B", new Date(2000)),
                new PatientDescriptor(3, "A", "B", "A", new Date(2000)),
                new PatientDescriptor(4, "A", "A", "Z", new Date(2000)),
                new PatientDescriptor(5, "Z", "Z", "Z", new Date(1000))));
        Collections.sort(patients);
        StringBuilder order = new StringBuilder();
        for (PatientDescriptor patient : patients)
            order.append(patient.getPrimaryId());
        assertEquals("54321", order.toString());
    }
}
