package com.company.product.services.monitoring.metric.core.call;

import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks for the time of the first data collected for one item and counter.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class FirstTimeDataRequest {

    private String vid;
    private MonitoringCollectedData.COUNTER_TYPE counterType;
}
