package com.company.product.api.services.monitoring.alert.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A container (host, cluster) an alert template watches: its inventory id and vid, managed object id and position.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AlertContainerDto {

    private Long id;
    private String sourceVid;
    private String morId;
    private Integer position;
}
