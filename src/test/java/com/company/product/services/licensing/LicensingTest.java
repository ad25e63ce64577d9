package com.company.product.services.licensing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * Job 69 without a licence: the state is limited, a licence file that cannot be verified is refused, a new job stays
 * unlicensed by the compliance check and so cannot be enabled or run; a detected time change is accepted.
 */
class LicensingTest {

    @Test
    void limitedModeAndRefusals() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String state = p.rpc("LicensingManagement", "getStateSnapshot");
        assertTrue(state.contains("\"installed\":false") && state.contains("\"limitedMode\":true"), state);

        assertTrue(p.rpc("LicensingManagement", "installLicense", "null").contains("Error empty value"));
        Path made = Files.writeString(p.dir().resolve("made-up.lic"), "product licence\nowner=nobody\nvms=1000\n");
        String installed = p.upload("LicensingManagement", "installLicense", "[null]", made);
        assertTrue(installed.contains("\"type\":\"exception\"") && installed.contains("Licensing open no key"), installed);
        assertTrue(p.rpc("LicensingManagement", "getStateSnapshot").contains("\"installed\":false"));

        String id = p.rpc("JobManagement", "save", "{\"name\":\"licensing-test-job\",\"type\":\"BACKUP\",\"hvType\":\"VMWARE\"}")
                .replaceAll(".*\"result\":(\\d+).*", "$1");
        assertTrue(p.rpc("JobManagement", "get", id).contains("\"licensed\":false"));
        assertTrue(p.rpc("JobManagement", "enable", "[" + id + "]").contains("Job cannot enable"));
        assertTrue(p.rpc("JobManagement", "run", "[" + id + "]").contains("AccessDeniedException"));
    }

    @Test
    void acceptsTimeChange() throws Exception {
        RunningProgram p = RunningProgram.shared();
        long before = System.currentTimeMillis() - 1000;
        assertTrue(p.rpc("TimeCounterManagement", "acceptTimeChange").contains("\"result\":null"));
        assertTrue(p.rpc("TenantEventManagement", "collectTenantEventData", String.valueOf(before), "500")
                .contains("\"eventName\":\"time.counter.system.time.change.accepted\""));
    }
}
