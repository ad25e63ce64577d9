package com.company.product.services.backup.core.call;

import java.math.BigInteger;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Allocated and used backup storage of a tenant's backup repositories.
 */
@Getter
@RequiredArgsConstructor()
@EqualsAndHashCode()
@ToString()
public class CollectTenantUsageBackupRepositoriesResponse {

    /**
     * The generated constructor takes allocated, then used, and checks neither for null.
     */
    private final BigInteger allocatedBackupStorage;
    private final BigInteger usedBackupStorage;

}
