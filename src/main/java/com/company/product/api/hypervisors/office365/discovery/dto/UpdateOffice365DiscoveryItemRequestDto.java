package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An edit of a Microsoft 365 account; a secret or password "$FAKE_PASSWORD$" keeps the stored one.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class UpdateOffice365DiscoveryItemRequestDto extends CreateOffice365DiscoveryItemRequestDto {
    private String vid;
}
