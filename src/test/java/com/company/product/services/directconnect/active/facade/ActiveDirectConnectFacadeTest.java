package com.company.product.services.directconnect.active.facade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * Without a licence that allows it the direct connect listener is not started when the master tenant starts,
 * and the console's installer preparation, download and listener restart are refused.
 */
class ActiveDirectConnectFacadeTest {

    private static final String DC = "ActiveDirectConnectManagement";

    @Test
    void listenerAndInstallerNeedALicence() throws Exception {
        RunningProgram p = RunningProgram.shared();
        assertTrue(p.rpc(DC, "restart").contains("\"where\":\"AccessDeniedException\""));
        assertTrue(p.rpc(DC, "prepareDownload", "{}", "false").contains("\"where\":\"AccessDeniedException\""));
        assertTrue(p.rpc(DC, "download", "\"installer.sh\"").contains("\"where\":\"AccessDeniedException\""));

        Path log = p.dir().resolve("data").resolve("logs").resolve("0").resolve("main.log");
        boolean logged = false;
        for (long end = System.currentTimeMillis() + 60_000; !logged && System.currentTimeMillis() < end; Thread.sleep(500)) {
            logged = Files.exists(log) && Files.readString(log).contains("[DirectConnect] Active dc mt enabled: false");
        }
        assertTrue(logged);
        assertTrue(!Files.readString(log).contains("Active dc listener start"));
    }
}
