package com.company.product.api.services.monitoring.metric.dto;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Raw values collected for one monitored item at one time, by counter name.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MonitoringCollectedDataDto {

    private String sourceVid;
    private DateTime collectedDate;
    private Map<String, Object> dataMapping = new HashMap<>();
}
