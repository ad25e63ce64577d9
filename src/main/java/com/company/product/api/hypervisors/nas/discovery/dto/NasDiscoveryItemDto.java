package com.company.product.api.hypervisors.nas.discovery.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A NAS file share (discovery item) as the console shows it, with the transporter that reads it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true, exclude = "password")
@NoArgsConstructor
@Accessors(chain = true)
public class NasDiscoveryItemDto extends DiscoveryItemDto {
    private String path;
    private ApiConstants.NAS_CONNECTION_TYPE connectionType;
    private String username;
    private String password;
    private String advancedMountOptions;
    /** Size of the share in bytes. */
    private Long capacity;
    private Long transporterId;
    private String transporterName;
}
