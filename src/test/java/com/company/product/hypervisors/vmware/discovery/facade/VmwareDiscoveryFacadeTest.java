package com.company.product.hypervisors.vmware.discovery.facade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Jobs 48 and 53 as an unlicensed server runs them: adding a vCenter is refused (no licence allows it and no trial
 * ships) and nothing is stored; the start's refresh of orphaned VMware and Cloud Director items runs without the
 * query error it had.
 */
class VmwareDiscoveryFacadeTest {

    @Test
    void addingAVcenterIsRefusedWithoutLicence() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String r = p.rpc("VmwareDiscovery", "create", "{\"name\":\"vc-h13\",\"type\":\"VC\",\"host\":\"vcenter.lab.local\","
                + "\"username\":\"administrator@vsphere.local\",\"password\":\"secret\"}");
        assertTrue(r.contains("\"type\":\"exception\"") && r.contains("AccessDeniedException"), r);
        assertFalse(p.rpc("VmwareDiscovery", "getDiscoveryItems").contains("vc-h13"));
        assertTrue(Files.readString(p.log()).contains("Licensing not licensed: create"));
    }

    @Test
    void startRefreshesOrphanedItemsWithoutQueryError() throws Exception {
        String log = Files.readString(RunningProgram.shared().log());
        assertFalse(log.contains("could not resolve property: stateInfo.status"));
    }
}
