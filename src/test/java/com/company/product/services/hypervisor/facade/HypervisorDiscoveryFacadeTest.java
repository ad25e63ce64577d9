package com.company.product.services.hypervisor.facade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * The generic discovery facade refreshes all items and refuses a refresh, edit check or removal of a vid that
 * is no discovery item or names none.
 */
class HypervisorDiscoveryFacadeTest {

    private static final String DISCOVERY = "HypervisorDiscovery";

    @Test
    void refreshesAllAndRefusesVidsThatAreNoStoredDiscoveryItem() throws Exception {
        RunningProgram p = RunningProgram.shared();
        assertTrue(p.rpc(DISCOVERY, "refreshAll").contains("\"result\":null"));
        for (String method : new String[] {"refresh", "canEdit", "canRemove", "canRemoveDependentTransporters"}) {
            assertTrue(p.rpc(DISCOVERY, method, "\"JOB-1\"").contains("\"message\":\"Error invalid type\""), method);
            assertTrue(p.rpc(DISCOVERY, method, "\"PHYSICAL_DISCOVERY_ITEM-987654\"").contains("\"message\":\"No item\""), method);
        }
        assertTrue(p.rpc(DISCOVERY, "remove", "\"PHYSICAL_DISCOVERY_ITEM-987654\"", "\"KEEP\"").contains("\"message\":\"No item\""));
    }
}
