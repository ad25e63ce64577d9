package com.company.product.api.hypervisors.wasabi.discovery.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An edit of a Wasabi account; the secret "$FAKE_PASSWORD$" keeps the stored one.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class UpdateWasabiDiscoveryItemRequestDto extends CreateWasabiDiscoveryItemRequestDto {

    private String vid;
}
