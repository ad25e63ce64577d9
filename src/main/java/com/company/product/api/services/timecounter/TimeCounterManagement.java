package com.company.product.api.services.timecounter;

/**
 * The time counter's requests of the web console.
 */
public interface TimeCounterManagement {

    /**
     * Accepts a detected change of the system time: the counter takes the current time as its new
     * reference and time-dependent retention resumes.
     */
    void acceptTimeChange() throws TimeCounterManagementException;
}
