package com.company.product.api.hypervisors.oraclerman.discovery.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An edit of an Oracle database; passwords "$FAKE_PASSWORD$" keep the stored ones. confirmed
 * answers a confirmation the last refresh asked for.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class UpdateOracleRmanDiscoveryItemRequestDto extends CreateOracleRmanDiscoveryItemRequestDto {
    private String vid;
    private Boolean confirmed;
}
