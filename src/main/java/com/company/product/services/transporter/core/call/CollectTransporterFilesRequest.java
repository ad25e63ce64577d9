/*
 * Holds the options for one file collection run. The progress listener is fixed when the object is
 * built, while parallelism, a unix-time window and skipping assigned transporters are set through
 * chainable setters.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@RequiredArgsConstructor
@Accessors(chain = true)
public class CollectTransporterFilesRequest {
    @Setter
    private boolean runParallelCollection;
    /**
     * This is the only final field, so it is the only constructor argument. The other options stay
     * false or null until their setters are called.
     */
    private final ProgressListener progressListener;
    @Setter
    private Long startDateUnixTime;
    @Setter
    private Long endDateUnixTime;
    @Setter
    private boolean skipAssignedTransporters;
}
