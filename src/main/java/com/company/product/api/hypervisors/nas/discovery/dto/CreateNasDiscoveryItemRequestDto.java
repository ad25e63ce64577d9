package com.company.product.api.hypervisors.nas.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A new NAS file share: its path (\\server\share for CIFS, server:/export for NFS), the account,
 * and the transporter (by id) that reads it.
 */
@Data
@NoArgsConstructor
@ToString(exclude = "password")
@Accessors(chain = true)
public class CreateNasDiscoveryItemRequestDto {
    private String name;
    private String path;
    private ApiConstants.NAS_CONNECTION_TYPE connectionType;
    private String username;
    private String password;
    private String advancedMountOptions;
    private Long transporterId;
}
