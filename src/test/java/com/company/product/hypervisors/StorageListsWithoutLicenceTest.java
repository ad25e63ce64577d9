package com.company.product.hypervisors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

/**
 * Without a licence: the repository pick-lists of unknown accounts and regions are empty, and an
 * unknown account is refused with the message of its own check; a rollback stops at the licence check.
 */
class StorageListsWithoutLicenceTest {

    @Test
    void unknownAccountsListNothingAndAreRefused() throws Exception {
        RunningProgram program = RunningProgram.shared();
        for (String method : new String[] {"getRegions", "getBucketsByRegion"}) {
            String answer = program.rpc("WasabiInventoryManagement", method, "987654321");
            assertTrue(answer.contains("\"result\":[]"), method + ": " + answer);
        }
        assertTrue(program.rpc("WasabiDiscovery", "getDiscoveryItem", "987654321")
                .contains("\"message\":\"Inventory cannot find: WASABI_DISCOVERY_ITEM-987654321\""));
        assertTrue(program.rpc("Office365Discovery", "getDiscoveryItem", "987654321").contains("\"message\":\"No item\""));
        // rolling an account back needs the licence that creating it needs
        for (String action : new String[] {"WasabiDiscovery", "BackblazeDiscovery", "S3CompatibleDiscovery", "NasDiscovery"}) {
            assertTrue(program.rpc(action, "rollback", "\"X-1\"").contains("\"where\":\"AccessDeniedException\""), action);
        }
    }
}
