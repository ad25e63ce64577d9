package com.company.product.hypervisors.vmware.discovery.facade;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.company.product.bootstrap.RunningProgram;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The start's refresh of orphaned VMware and Cloud Director items runs without the query error it had.
 */
class VmwareDiscoveryFacadeTest {

    @Test
    void startRefreshesOrphanedItemsWithoutQueryError() throws Exception {
        String log = Files.readString(RunningProgram.shared().log());
        assertFalse(log.contains("could not resolve property: stateInfo.status"));
    }
}
