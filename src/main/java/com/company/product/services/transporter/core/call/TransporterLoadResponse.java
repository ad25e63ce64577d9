/*
 * Reports a transporter's job count and current load, with a flag telling whether the numbers are
 * real; the constructor chosen sets that flag.
 */
package com.company.product.services.transporter.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor @Getter
public class TransporterLoadResponse {
    private final boolean valid;
    private final int jobCount;
    private final int currentLoad;

    /**
     * Marks the response invalid, with both numbers at zero.
     */
    public TransporterLoadResponse() {
        this.valid = false;
        this.jobCount = 0;
        this.currentLoad = 0;
    }

    /**
     * Implies valid; for example, (3, 40) gives valid true, 3 jobs and load 40.
     */
    public TransporterLoadResponse( int jobCount,
                                    int currentLoad) {
        this.valid = true;
        this.jobCount = jobCount;
        this.currentLoad = currentLoad;
    }
}
