package com.company.product.api.hypervisors.nutanix.discovery.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An edit of a Nutanix item; the password "$FAKE_PASSWORD$" keeps the stored one.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class UpdateNutanixDiscoveryItemRequestDto extends CreateNutanixDiscoveryItemRequestDto {
    private String vid;
    private Boolean confirmed;
}
