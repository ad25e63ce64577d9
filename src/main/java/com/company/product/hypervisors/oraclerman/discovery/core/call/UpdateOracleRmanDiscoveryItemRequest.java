/*
 * Update request that inherits every create field. It adds the existing discovery item being
 * changed and a confirmed flag, which is a Boolean and so may be null.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateOracleRmanDiscoveryItemRequest extends CreateOracleRmanDiscoveryItemRequest {
    private OracleRmanDiscoveryItem discoveryItem;
    private Boolean confirmed;
}
