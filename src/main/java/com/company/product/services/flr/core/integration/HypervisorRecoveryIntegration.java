package com.company.product.services.flr.core.integration;

import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.savepoint.core.model.Savepoint;

/**
 * One hypervisor type's part in item recovery: finding the machine a recovery point was taken of
 * (the default target of a recovery to the original location). Looked up by hypervisor type.
 */
public interface HypervisorRecoveryIntegration {

    /**
     * The machine of the inventory the recovery point belongs to, or null when it cannot be told.
     */
    VirtualMachine detectSourceVm(Savepoint savepoint) throws ItemRecoveryServiceException;
}
