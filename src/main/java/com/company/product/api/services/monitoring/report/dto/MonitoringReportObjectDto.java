package com.company.product.api.services.monitoring.report.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An object (VM, datastore) a monitoring report covers: inventory id and vid, the container it is covered under, and position.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MonitoringReportObjectDto {

    private Long id;
    private String sourceVid;
    private String parentContainerSourceVid;
    private Integer position;
}
