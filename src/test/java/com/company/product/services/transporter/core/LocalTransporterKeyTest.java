/*
 * Checks that, when pre-shared keys are enforced, adding the local transporter gives it a key and
 * discovery then reaches it with that key. A stub shell script at transporter/bhsvc, resolved
 * against the working directory, copies the key it is handed into the emulator's key file, so the
 * key the server passed can be compared with the stored one. The setting change, the add and the
 * discovery run inside ProgramInside.system. The finally block turns the setting back off and
 * deletes both files, so other tests see the default.
 */
package com.company.product.services.transporter.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * With pre-shared keys enforced: the server's own transporter gets a random key (its binary in the data
 * folder's transporter folder is given it, here one that puts it on the emulated host) and is discovered with it.
 */
class LocalTransporterKeyTest {

    @Test
    void localTransporterGetsAKeyAndIsDiscoveredWithIt() throws Exception {
        String host = "local-" + System.nanoTime();
        // The key file sits in the emulator's folder for this host, and its parent is created
        // first so the script's redirection can write there.
        File key = new File(TransporterServiceEmulator.getTransporterEmulatorFolder(host), TransporterServiceEmulator.KEY_FILE);
        Files.createDirectories(key.getParentFile().toPath());
        Path bhsvc = Path.of("transporter", "bhsvc");
        Files.createDirectories(bhsvc.getParent());
        // The script writes only when its first argument is -b, storing the second with printf %s
        // so no newline is added and the file compares exactly with the stored key.
        Files.writeString(bhsvc, "#!/bin/sh\n[ \"$1\" = -b ] && printf %s \"$2\" > '" + key.getAbsolutePath() + "'\n");
        // Without the execute bit the script could not be run as the transporter binary.
        bhsvc.toFile().setExecutable(true);
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        try {
            TransporterHost th = ProgramInside.system(() -> {
                // Switched on before the add and discovery, so both run with keys enforced.
                settings.setValue(TransporterService.ENFORCE_PRESHARED_KEY_SETTING, "true");
                // setLocal(true) adds the host as the server's own transporter, which is what gets
                // handed the generated key.
                TransporterHost local = ProgramInside.bean(ManagePhysicalTransporterOperation.class)
                        .add((AddPhysicalTransporterRequest) new AddPhysicalTransporterRequest().setName(host).setHost(host).setPort(9446)
                                .setDataPortRangeStart(9448).setDataPortRangeEnd(10000).setLoadFactor(6)
                                .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setLocal(true).setPreventModification(false)
                                .setFirewalled(false)).getTransporterHost();
                ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(local));
                // Reloading by id returns the state written by discovery, not the instance that
                // add returned.
                return gr.get(TransporterHost.class, local.getId());
            });
            assertNotNull(th.getRuntimeInfo().getKey());
            // The stored key must match exactly what the script received as its second argument.
            assertEquals(Files.readString(key.toPath()), th.getRuntimeInfo().getKey());
            // The alert is the failure message, so a failed discovery shows why.
            assertEquals(Stateful.STATE.OK, th.getStateInfo().getState(), String.valueOf(th.getStateInfo().getAlert()));
        } finally {
            ProgramInside.system(() -> {
                // Runs even if the test fails, so the enforce setting does not leak into later
                // tests.
                settings.setValue(TransporterService.ENFORCE_PRESHARED_KEY_SETTING, "false");
                return null;
            });
            Files.deleteIfExists(bhsvc);
            Files.deleteIfExists(key.toPath());
        }
    }
}
