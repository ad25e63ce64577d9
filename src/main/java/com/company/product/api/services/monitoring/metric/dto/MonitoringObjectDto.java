package com.company.product.api.services.monitoring.metric.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A monitored object (VM, datastore): its inventory id and vid, name, managed object id, power state, its parent container and position in the monitoring list.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MonitoringObjectDto {

    public enum POWER_STATE {
        ON, OFF, SUSPENDED, UNKNOWN
    }

    private Long id;
    private String sourceVid;
    private String name;
    private String morId;
    private POWER_STATE powerState;
    private String parentContainerSourceVid;
    private Integer position;
}

