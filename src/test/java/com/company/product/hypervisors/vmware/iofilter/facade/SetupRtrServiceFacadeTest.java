package com.company.product.hypervisors.vmware.iofilter.facade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

/**
 * Job 11: the lists of the real-time replication service setup while no vCenter is known: no cluster has the I/O
 * filter, and an unknown cluster has no VM with the product's storage policy.
 */
class SetupRtrServiceFacadeTest {

    @Test
    void listsAreEmptyWithoutVcenter() throws Exception {
        RunningProgram p = RunningProgram.shared();
        assertTrue(p.rpc("SetupRtrServiceManagement", "getClustersInstalledProductIoFilter").contains("\"result\":[]"));
        assertTrue(p.rpc("SetupRtrServiceManagement", "getVmsAssignedProductStoragePolicy", "[\"VMWARE_CLUSTER-9999\"]")
                .contains("\"result\":[]"));
    }
}
