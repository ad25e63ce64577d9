package com.company.product.hypervisors.vmware.iofilter.facade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

/**
 * The lists of the real-time replication service setup while no vCenter is known: no cluster has the I/O
 * filter, and an unknown cluster has no VM with the product's storage policy. A setup with nothing chosen runs as an
 * activity of its own: its setup record (read by id, unknown ids give no report) holds an empty report.
 */
class SetupRtrServiceFacadeTest {

    @Test
    void listsAreEmptyWithoutVcenter() throws Exception {
        RunningProgram p = RunningProgram.shared();
        assertTrue(p.rpc("SetupRtrServiceManagement", "getClustersInstalledProductIoFilter").contains("\"result\":[]"));
        assertTrue(p.rpc("SetupRtrServiceManagement", "getVmsAssignedProductStoragePolicy", "[\"VMWARE_CLUSTER-9999\"]")
                .contains("\"result\":[]"));
    }

    @Test
    void setupRunsAsActivity() throws Exception {
        RunningProgram p = RunningProgram.shared();
        long next = 1;
        while (!report(p, next).contains("\"result\":null")) {
            next++;
        }
        String done = p.rpc("SetupRtrServiceManagement", "setupRealtimeReplicationService", "{}");
        assertTrue(done.contains("\"result\":null") && !done.contains("exception"), done);
        assertTrue(report(p, next).contains("\"result\":\"\""));
    }

    private static String report(RunningProgram p, long setupId) throws Exception {
        return p.rpc("SetupRtrServiceManagement", "getRealtimeReplicationServiceSetupInfo", String.valueOf(setupId));
    }
}
