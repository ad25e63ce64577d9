package com.company.product.services.monitoring.metric.core.call;

import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks for the dates with collected data of one item and counter within a period.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CollectValidDatesRequest {

    private String vid;
    private DateTime fromDate;
    private DateTime toDate;
    private MonitoringCollectedData.COUNTER_TYPE counterType;
}
