package com.company.product.hypervisors.physical.discovery.facade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

/**
 * Browsing a machine's folders rejects a vid that is not a physical machine (adding a machine stops at the
 * licence check, see TransporterManagementTest).
 */
class PhysicalDiscoveryFacadeTest {

    @Test
    void foldersNeedAPhysicalMachine() throws Exception {
        String r = RunningProgram.shared().rpc("PhysicalDiscovery", "getFolders", "\"VM-1\"", "\"/\"");
        assertTrue(r.contains("PhysicalDiscoveryException") && r.contains("Error invalid type"), r);
    }
}
