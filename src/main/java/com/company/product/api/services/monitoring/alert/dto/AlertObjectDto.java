package com.company.product.api.services.monitoring.alert.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An object (VM, datastore) an alert template watches: its inventory id and vid, managed object id, the container it is watched under and position.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AlertObjectDto {

    private Long id;
    private String sourceVid;
    private String morId;
    private String parentContainerSourceVid;
    private Integer position;
}
