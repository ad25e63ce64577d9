package com.company.product.hypervisors.physical.discovery.facade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

/**
 * Job 56 as an unlicensed server runs it: adding a machine and downloading the agent installer are refused, nothing is
 * stored, and browsing folders rejects a vid that is not a physical machine.
 */
class PhysicalDiscoveryFacadeTest {

    @Test
    void addingAMachineIsRefusedWithoutLicence() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String r = p.rpc("PhysicalDiscovery", "create", "{\"name\":\"srv-h13\",\"type\":\"LINUX\",\"host\":\"srv-h13.lab.local\","
                + "\"username\":\"root\",\"password\":\"secret\",\"useExistingAgent\":true}");
        assertTrue(r.contains("AccessDeniedException"), r);
        assertTrue(p.rpc("PhysicalDiscovery", "downloadPhysicalAgentInstaller", "\"WINDOWS\"").contains("AccessDeniedException"));
        assertFalse(p.rpc("PhysicalDiscovery", "getDiscoveryItems").contains("srv-h13"));
    }

    @Test
    void foldersNeedAPhysicalMachine() throws Exception {
        String r = RunningProgram.shared().rpc("PhysicalDiscovery", "getFolders", "\"VM-1\"", "\"/\"");
        assertTrue(r.contains("PhysicalDiscoveryException") && r.contains("Error invalid type"), r);
    }
}
