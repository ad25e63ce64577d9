package com.company.product.api.services.monitoring.metric.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A monitored container (host, cluster...): its inventory id and vid, name, managed object id and position in the monitoring list.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MonitoringContainerDto {

    private Long id;
    private String sourceVid;
    private String name;
    private String morId;
    private Integer position;
}
