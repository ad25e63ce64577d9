/*
 * Registers a transporter on a fresh emulated host whose version file marks it outdated, discovers
 * it, and then calls the generic integration's upgrade while it holds an exclusive discovery lock.
 * It does this three times: Linux, Windows, and Windows as a VM agent. The emulator's host folder
 * is then read to check the result: the files uploaded to it, the scripts generated there and the
 * command log show which package and which script each OS received. The helper returns that folder
 * so the test can inspect it after the system context has ended. Each call adds a nanoTime suffix
 * to the host name, so the calls never share a folder or its state.
 */
package com.company.product.services.transporter.core.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * An outdated transporter found by its discovery is upgraded by the discovery's upgrade step, which runs
 * under the discovery's lock (the production-mode gate before it stays; the step is called here as it would call
 * it): the installer and the update script are uploaded to the emulated host and run, and the upgrade succeeds.
 */
class TransporterUpgradeTest {

    @Test
    void outdatedLinuxAndWindowsTransportersAreUpgradedUnderTheDiscoveryLock() throws Exception {
        // The storage folder gets one file for each package the three upgrades upload. Each file's
        // content is just "installer " plus its name, because only the presence and names of
        // uploaded files are checked.
        Path packages = ProgramInside.bean(PackageStorageService.class).getStorageFolder().toPath();
        for (String name : new String[] {"transporter-linux-x86-64.sh", "transporter-windows-x86-64.7z", "vc_redist.x64.exe",
                "transporter-java-windows-x86-64.7z", "7z.exe", "7z.dll", "agent-windows-x86.7z"}) {
            Files.writeString(packages.resolve(name), "installer " + name);
        }

        // On Linux the installer is uploaded under its package name, and transporter.sh finds it
        // through the wildcard "transporter-linux-*.sh". The log shows the script being made
        // executable and run from /opt/vendor/tmp after moving one folder up.
        File linux = upgrade("Linux", false);
        String commands = Files.readString(linux.toPath().resolve(TransporterServiceEmulator.COMMAND_LOG_FILE));
        assertTrue(new File(linux, TransporterServiceEmulator.FILES_FOLDER + "/transporter-linux-x86-64.sh").isFile());
        assertTrue(Files.readString(linux.toPath().resolve(TransporterServiceEmulator.FILES_FOLDER + "/transporter.sh")).contains("transporter-linux-*.sh"));
        assertTrue(commands.contains("chmod 777 /opt/vendor/tmp/transporter.sh && cd .. && /opt/vendor/tmp/transporter.sh"), commands);

        // On Windows the redistributable stored as vc_redist.x64.exe is expected on the host as
        // vc-redist.x64.exe, and install.reg is expected beside the uploaded packages.
        File windows = upgrade("Windows", false);
        commands = Files.readString(windows.toPath().resolve(TransporterServiceEmulator.COMMAND_LOG_FILE));
        Path files = windows.toPath().resolve(TransporterServiceEmulator.FILES_FOLDER);
        for (String name : new String[] {"transporter-windows-x86-64.7z", "vc-redist.x64.exe", "transporter-java-windows-x86-64.7z", "7z.exe",
                "7z.dll", "install.reg"}) {
            assertTrue(Files.isRegularFile(files.resolve(name)), name);
        }
        // install.ps1 names the package it unpacks, install.bat calls that script from
        // C:\transporter, and the command log shows the batch file being moved to C: and run from
        // there.
        assertTrue(Files.readString(files.resolve("install.ps1")).contains("$PackageFile = \"transporter-windows-x86-64.7z\""));
        assertTrue(Files.readString(files.resolve("install.bat")).contains("C:\\transporter\\install.ps1"));
        assertTrue(commands.contains("move install.bat \"C:\" && cd .. && \"C:\\install.bat\""), commands);

        // a Windows VM agent is upgraded with the agent's own scripts
        files = upgrade("Windows", true).toPath().resolve(TransporterServiceEmulator.FILES_FOLDER);
        // The agent path uploads the agent package, and its install.bat points at C:\vmagent
        // instead of C:\transporter.
        assertTrue(Files.isRegularFile(files.resolve("agent-windows-x86.7z")));
        assertTrue(Files.readString(files.resolve("install.bat")).contains("C:\\vmagent\\install.ps1"));
    }

    /** Adds a transporter on a host whose emulated transporter is outdated, and upgrades it under the discovery's lock. */
    private static File upgrade(String os, boolean agent) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // A unique host name yields a new emulator folder, so the version file written below is
        // the only state this host starts with.
        String host = "upgrade-" + os + "-" + System.nanoTime();
        File folder = TransporterServiceEmulator.getTransporterEmulatorFolder(host);
        Files.createDirectories(folder.toPath());
        Files.writeString(folder.toPath().resolve(TransporterServiceEmulator.VERSION_FILE), "10.0.0.1");
        return ProgramInside.system(() -> {
            TransporterHost th = ProgramInside.bean(ManagePhysicalTransporterOperation.class)
                    .add((AddPhysicalTransporterRequest) new AddPhysicalTransporterRequest().setName(host).setHost(host).setPort(9446)
                            .setDataPortRangeStart(9448).setDataPortRangeEnd(10000).setLoadFactor(6)
                            .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setLocal(false).setPreventModification(false)
                            .setFirewalled(false)).getTransporterHost();
            // The entity is reloaded after discovery because discovery updates the stored record,
            // not the th instance the add returned.
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(th));
            TransporterHost found = gr.get(TransporterHost.class, th.getId());
            assertTrue(TransporterVersionService.isOutdated(found));
            // OS and type are changed on the stored record, and the saved copy is what the upgrade
            // receives. As a result the OS and agent type set here choose the package and scripts.
            found.getRuntimeInfo().setOs(os);
            if (agent) {
                found.setType(TransporterHost.TYPE.VMAGENT);
            }
            TransporterHost outdated = gr.save(found);

            LockService locks = ProgramInside.bean(LockService.class);
            // The lock has the same owner name and reason that discovery uses, so the upgrade runs
            // as it would inside a discovery. The finally releases it even when the upgrade or the
            // assertion fails, so later calls on the same resolver are not blocked.
            LockResult lock = locks.lock(LockRequest.exclusive(outdated, LockOwner.create("discover"), true,
                    LockingConstants.LOCK_REASON.DISCOVER_TRANSPORTER));
            try {
                // The integration registered under TYPE.GENERIC is called directly with
                // MUST_UPGRADE_OUTDATED. Because the host was confirmed outdated above, this mode
                // requires the upgrade to happen.
                UpgradeTransporterResponse response = ProgramInside.bean(IntegrationLocatorService.class)
                        .getIntegrations(TransporterServiceIntegration.class).get(TransporterHost.TYPE.GENERIC) // installed transporters' integration
                        .upgrade(new UpgradeTransporterRequest().setTransporterHost(outdated).setProgressListener(ProgressListener.create(null))
                                .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED));
                assertEquals(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getResult());
            } finally {
                locks.unlock(lock);
            }
            // The emulator folder, not the response, is returned, because the callers check only
            // what was written there.
            return folder;
        });
    }
}
