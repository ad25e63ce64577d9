package com.company.product.api.hypervisors.physical.discovery.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An edit of a physical machine; the password "$FAKE_PASSWORD$" keeps the stored one, confirmed
 * answers a confirm-to-proceed request.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class UpdatePhysicalDiscoveryItemRequestDto extends CreatePhysicalDiscoveryItemRequestDto {
    private String vid;
    private Boolean confirmed;
}
