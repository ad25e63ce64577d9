package com.company.product.hypervisors.hyperv.discovery.facade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

/**
 * Jobs 50 and 51 as an unlicensed server runs them: adding a Hyper-V host or a Nutanix cluster is refused (no licence
 * allows it and no trial ships) and nothing is stored.
 */
class HypervDiscoveryFacadeTest {

    @Test
    void addingHostsIsRefusedWithoutLicence() throws Exception {
        RunningProgram p = RunningProgram.shared();
        assertTrue(p.rpc("HypervDiscovery", "create", "{\"name\":\"hv-h13\",\"type\":\"HOST\",\"host\":\"hv-h13.lab.local\","
                + "\"username\":\"LAB\\\\administrator\",\"password\":\"secret\"}").contains("AccessDeniedException"));
        assertTrue(p.rpc("NutanixDiscovery", "create", "{\"name\":\"nx-h13\",\"host\":\"prism.lab.local\",\"port\":9440,"
                + "\"username\":\"admin\",\"password\":\"secret\"}").contains("AccessDeniedException"));
        assertFalse(p.rpc("HypervDiscovery", "getDiscoveryItems").contains("hv-h13"));
        assertFalse(p.rpc("NutanixDiscovery", "getDiscoveryItems").contains("nx-h13"));
    }
}
