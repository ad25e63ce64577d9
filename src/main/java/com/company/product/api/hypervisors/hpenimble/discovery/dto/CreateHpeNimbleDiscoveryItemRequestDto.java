package com.company.product.api.hypervisors.hpenimble.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A new HPE Nimble (or Alletra 5000/6000) array: its REST API address and account.
 */
@Data
@NoArgsConstructor
@ToString(exclude = "password")
@Accessors(chain = true)
public class CreateHpeNimbleDiscoveryItemRequestDto {
    private String name;
    private String host;
    private Integer port;
    private String username;
    private String password;
    private ApiConstants.HPE_NIMBLE_DEVICE_TYPE deviceType;
}
