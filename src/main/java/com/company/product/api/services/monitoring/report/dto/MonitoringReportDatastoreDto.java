package com.company.product.api.services.monitoring.report.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One datastore's line in a capacity report: name, capacity, free space (bytes), used share (percent) and VM count.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MonitoringReportDatastoreDto {

    private Long id;
    private String datastoreName;
    private Long capacity;
    private Long freeSpace;
    private Double usedSpace;
    private Integer countVms;
}
