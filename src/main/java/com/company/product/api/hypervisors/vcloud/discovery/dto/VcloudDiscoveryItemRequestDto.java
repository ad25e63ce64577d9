package com.company.product.api.hypervisors.vcloud.discovery.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A Cloud Director to add, or (with its vid) to edit.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VcloudDiscoveryItemRequestDto {

    private String vid;
    private String name;
    private String host;
    private Integer port;
    private String username;
    private String password;
    private Boolean confirmed;
}
