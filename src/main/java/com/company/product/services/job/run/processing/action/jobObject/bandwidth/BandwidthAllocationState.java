/*
 * Immutable holder of a bandwidth limit; Lombok @Data generates its constructor, getter, equals,
 * hashCode and toString.
 */
package com.company.product.services.job.run.processing.action.jobObject.bandwidth;

import lombok.Data;

@Data
public class BandwidthAllocationState {

    private final Long bandwidthLimit;
}
