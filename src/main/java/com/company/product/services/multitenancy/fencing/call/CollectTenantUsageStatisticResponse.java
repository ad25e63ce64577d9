/*
 * Holds a tenant's backup storage figures, allocated and used, as arbitrary-precision integers,
 * with Lombok generating accessors, chaining setters and both constructors.
 */
package com.company.product.services.multitenancy.fencing.call;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class CollectTenantUsageStatisticResponse {
    
    private BigInteger allocatedBackupStorage;
    
    private BigInteger usedBackupStorage;
}
