package com.company.product.services.transporter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * Transporter management as the console runs it without a licence: no transporter is configured, and adding a physical
 * machine (which deploys its transporter over SSH) and downloading the physical agent installer are refused for want
 * of a licence.
 */
class TransporterManagementTest {

    @Test
    void deploymentNeedsALicence() throws Exception {
        RunningProgram p = RunningProgram.shared();
        assertTrue(p.rpc("ConfigurationInfoManagement", "isTransporterConfigured").contains("\"result\":false"));
        String machine = "{\"name\":\"lin-" + System.nanoTime() + "\",\"type\":\"LINUX\",\"host\":\"127.0.0.1\","
                + "\"sshPort\":22,\"username\":\"root\",\"password\":\"secret\"}";
        assertTrue(p.rpc("PhysicalDiscovery", "create", machine).contains("\"where\":\"AccessDeniedException\""));
        assertTrue(p.rpc("PhysicalDiscovery", "downloadPhysicalAgentInstaller", "false").contains("\"where\":\"AccessDeniedException\""));
        assertTrue(p.rpc("PhysicalDiscovery", "downloadPhysicalAgentInstaller", "true").contains("\"where\":\"AccessDeniedException\""));
        boolean logged = false;
        for (long end = System.currentTimeMillis() + 10_000; !logged && System.currentTimeMillis() < end; Thread.sleep(200)) {
            String log = Files.readString(p.log());
            logged = log.contains("Licensing not licensed: create") && log.contains("Licensing not licensed: downloadPhysicalAgentInstaller");
        }
        assertTrue(logged);
    }
}
