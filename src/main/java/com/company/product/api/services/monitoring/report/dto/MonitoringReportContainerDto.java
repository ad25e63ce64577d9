package com.company.product.api.services.monitoring.report.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A container (host, cluster) a monitoring report covers: inventory id and vid, and position.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MonitoringReportContainerDto {

    private Long id;
    private String sourceVid;
    private Integer position;
}
