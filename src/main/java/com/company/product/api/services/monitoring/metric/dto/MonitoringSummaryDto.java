package com.company.product.api.services.monitoring.metric.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How many items of a hypervisor are monitored. Hypervisor types extend it with their own counts.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MonitoringSummaryDto {

    private int countVms;
    private int countDatastore;
}
