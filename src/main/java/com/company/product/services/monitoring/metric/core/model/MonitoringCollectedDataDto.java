package com.company.product.services.monitoring.metric.core.model;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One stored data point of a monitored item: values, collection time, whether it is an aggregate (and of how many points), and whether the item is available now.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MonitoringCollectedDataDto {

    private Long id;
    private Double value;
    private Long value1;
    private Long value2;
    private DateTime collectedDate;
    private Boolean aggregated;
    private Integer aggregateCounter;
    private Boolean available;
}
