package com.company.product.api.hypervisors.hyperv.discovery.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An edit of a Hyper-V item; the password "$FAKE_PASSWORD$" keeps the stored one.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class UpdateHypervDiscoveryItemRequestDto extends CreateHypervDiscoveryItemRequestDto {
    private String vid;
    private Boolean confirmed;
    private Boolean allowRepositoryManagementCapability;
    private Boolean allowVmwarevSphereCapability;
}
