/*
 * Checks that the transporter emulator of the universal plugin runs the host-information script on
 * this machine and returns output the product's parser accepts. The parsed facts are compared with
 * values read directly from /proc and /sys, so the test needs a Linux machine. Marker files in a
 * per-host folder under the emulator root then make one host's shell fail, which must give a
 * failed response with no disks, and finally mark that host offline, which must throw.
 */
package com.company.product.emulation.plugin.universal.transporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.util.PhysicalLinuxUtils;
import com.nakivo.nbr.controller.utils.LinuxHostUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The transporter emulator of the universal plugin (made by the debug plugin factory): the host information
 * script that physical machine discovery sends through a transporter is answered with this machine's facts, which
 * the product's parser reads as a Linux machine with its disks and network cards; a transporter that is offline or
 * fails the shell gives no facts.
 */
class TransporterServiceEmulatorTest {

    /**
     * Default and dump logging both go to one SLF4J logger named after the test class.
     */
    private static final LogService LOGS = new LogService() {
        public org.slf4j.Logger getDefaultLogger() { return LoggerFactory.getLogger(TransporterServiceEmulatorTest.class); }
        public org.slf4j.Logger getDumpLogger() { return getDefaultLogger(); }
    };

    @TempDir
    Path dir;

    /**
     * The folder property is shared by the whole JVM, so it is cleared after each test.
     */
    @AfterEach
    void clearFolder() {
        System.clearProperty(TransporterServiceEmulator.SYSTEM_PROPERTY_TRANSPORTER_EMULATOR_FOLDER);
    }

    @Test
    void hostInfoScriptGetsThisMachinesFacts() throws Exception {
        // Host folders for the emulated transporters live under the temporary folder; pm-01 gets
        // none, so it runs normally.
        System.setProperty(TransporterServiceEmulator.SYSTEM_PROPERTY_TRANSPORTER_EMULATOR_FOLDER, dir.toString());
        PluginFactory factory = (PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance();
        TransporterService transporters = ((UniversalPlugin) factory.createPlugin(PluginConstants.PLUGIN_TYPE.UNIVERSAL)
                .setLogService(LOGS)).getTransporterService();
        // The script is the one physical machine discovery sends, built for a Linux host; the
        // first argument is passed as null.
        String script = LinuxHostUtils.getCollectHostInfoScriptText(null, "Ubuntu Desktop");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(transporters.executeCommand(request("pm-01", script, out)).isOk());
        // The command output collected in out is parsed by the same parser used for real hosts.
        CollectHostInfoResponse facts = PhysicalLinuxUtils.parseHostInfoResponse(out.toString(StandardCharsets.UTF_8));
        assertEquals(CollectHostInfoResponse.OS_TYPE.LINUX, facts.getOsType());
        assertEquals(Files.readString(Path.of("/proc/sys/kernel/hostname")).trim(), facts.getHostName());
        assertFalse(facts.getDisks().isEmpty(), "no disk");
        for (CollectHostInfoResponse.Disk disk : facts.getDisks()) {
            // Disk names arrive as /dev/<name>; dropping the prefix gives the /sys/block entry,
            // whose size file counts 512-byte sectors, so 2,000 sectors must come back as
            // 1,024,000 bytes.
            File device = new File("/sys/block", disk.getName().substring("/dev/".length()));
            assertEquals(Long.parseLong(Files.readString(device.toPath().resolve("size")).trim()) * 512, disk.getSize());
        }
        for (CollectHostInfoResponse.Nic nic : facts.getNics()) {
            // Each reported network card's MAC must equal its address file under /sys/class/net.
            assertEquals(Files.readString(Path.of("/sys/class/net", nic.getName(), "address")).trim(), nic.getMac());
        }
        assertTrue(facts.getMemorySize() > 0);

        // a transporter whose shell fails answers no facts; an offline one is not reached
        Files.writeString(Files.createDirectories(dir.resolve("pm-02")).resolve(TransporterServiceEmulator.FAILING_COMMANDS_FILE), "/bin/sh");
        ByteArrayOutputStream failed = new ByteArrayOutputStream();
        ExecuteCommandResponse failing = transporters.executeCommand(request("pm-02", script, failed));
        assertTrue(failing.isFailed());
        assertTrue(PhysicalLinuxUtils.parseHostInfoResponse(failed.toString(StandardCharsets.UTF_8)).getDisks().isEmpty());
        // An offline marker file, even an empty one, makes the host unreachable, so executeCommand
        // throws instead of returning a response.
        Files.writeString(dir.resolve("pm-02").resolve(TransporterServiceEmulator.OFFLINE_FILE), "");
        assertThrows(GenericException.class, () -> transporters.executeCommand(request("pm-02", script, new ByteArrayOutputStream())));
    }

    /**
     * Builds a request that runs the script through /bin/sh -c as root on the named host, streams
     * output into out, never asks for a stop and targets the transporter itself.
     */
    private static ExecuteCommandRequest request(String host, String script, ByteArrayOutputStream out) {
        return new ExecuteCommandRequest(new TransporterHostInfo().setHost(host), "root", null, "/bin/sh",
                new String[] {"-c", script}, out, () -> false, ExecuteCommandRequest.TARGET.TRANSPORTER);
    }
}
