package com.company.product.api.hypervisors.hpenimble.discovery.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An edit of an HPE Nimble array, named by its vid.
 */
@Data
@NoArgsConstructor
@ToString(exclude = "password")
@Accessors(chain = true)
public class UpdateHpeNimbleDiscoveryItemRequestDto {
    private String vid;
    private String name;
    private String host;
    private Integer port;
    private String username;
    private String password;
}
