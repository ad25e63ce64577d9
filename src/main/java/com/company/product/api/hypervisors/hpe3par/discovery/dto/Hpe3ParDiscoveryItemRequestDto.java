package com.company.product.api.hypervisors.hpe3par.discovery.dto;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An HPE 3PAR (Primera, Alletra) array to add, or (with its vid) to edit.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Hpe3ParDiscoveryItemRequestDto {

    private String vid;
    private String name;
    private String host;
    private Integer port;
    private String username;
    private String password;
    private Hpe3ParDiscoveryItem.TYPE deviceType;
}
