/*
 * Exercises the tape library emulator of the universal plugin through plain files on disk. One
 * test starts the emulator's main in a child JVM with the folder property set and expects it to
 * print a single transporter folder under that root. The other builds a host folder holding a
 * library with one drive, two normal slots and one mail slot, plus one standalone drive. It lists
 * the devices and walks a cartridge through load, initialize, scan, erase and unload, checking the
 * files that move and the errors for an empty slot, a busy drive, a wrong cartridge and an empty
 * drive. The folder property is cleared after each test.
 */
package com.company.product.emulation.plugin.universal.tape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrary;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tape library emulator keeps libraries, drives, slots and cartridges as folders of a transporter's
 * folder. Its own main (run in a child JVM) names that folder; the program reaches it through the debug plugin
 * factory, as PluginService does outside production mode.
 */
class TapeLibraryEmulatorTest {

    /**
     * Host name of the transporter; the emulator keeps this host's devices in a folder of this
     * name under the root folder.
     */
    private static final String HOST = "203.0.113.7";
    /**
     * System property that gives the emulator its root folder; it is set per test and cleared in
     * clearFolder, since system properties are shared by the whole JVM.
     */
    private static final String PROPERTY = "tape.emulator.folder";

    @TempDir
    Path dir;

    @AfterEach
    void clearFolder() {
        System.clearProperty(PROPERTY);
    }

    @Test
    void mainPrintsTheTransporterFolder() throws Exception {
        // The child runs the same Java binary and class path as this JVM, so it starts the
        // emulator class under test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // redirectErrorStream merges stderr into stdout, so any stack trace from the child ends up
        // in out and appears in the assertion messages.
        Process p = new ProcessBuilder(java, "-D" + PROPERTY + "=" + dir, "-cp", System.getProperty("java.class.path"),
                UniversalTapeServiceEmulator.class.getName()).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe;
        // readAllBytes returns once the child closes its output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(0, p.exitValue(), out);
        // The expected folder is the root plus a fixed host name, made absolute, which is the path
        // main prints.
        assertEquals(dir.resolve("203.0.113.1").toAbsolutePath().toString(), out);
    }

    @Test
    void libraryMovesAndRewritesCartridges() throws Exception {
        System.setProperty(PROPERTY, dir.toString());
        Path host = dir.resolve(HOST);
        // Each device is a folder with a JSON descriptor: library.txt for the library, drive.txt
        // for a drive inside it, cartridge.txt for a cartridge in a slot or drive, and stdrive.txt
        // for a standalone drive; slot folders are named slot_normal_<n> and slot_mail_<n>.
        write(host.resolve("library_1/library.txt"),
                "{\"identifier\":{\"uuid\":\"lib-1\",\"path\":\"library_1\"},\"vendor\":\"EMU\",\"model\":\"TL-8\"}");
        write(host.resolve("library_1/drive_0/drive.txt"),
                "{\"identifier\":{\"uuid\":\"drv-0\",\"path\":\"drive_0\"},\"vendor\":\"EMU\",\"model\":\"LTO-9\"}");
        write(host.resolve("library_1/slot_normal_1/cartridge.txt"), cartridge("BC0001"));
        write(host.resolve("library_1/slot_mail_1/cartridge.txt"), cartridge("BC0002"));
        // A slot folder with no cartridge file; it is the empty slot of the failing load and later
        // the target of the unload.
        Files.createDirectories(host.resolve("library_1/slot_normal_2"));
        write(host.resolve("stdrive_5/stdrive.txt"), "{\"identifier\":{\"uuid\":\"sd-5\",\"path\":\"stdrive_5\"}}");

        PluginFactory factory = (PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance();
        // The plugin is cast to UniversalPlugin to reach getTapeService.
        TapeService tapes = ((UniversalPlugin) factory.createPlugin(PluginConstants.PLUGIN_TYPE.UNIVERSAL)).getTapeService();
        TransporterHostInfo th = new TransporterHostInfo().setHost(HOST);

        // the devices of the transporter: the library with its drive, and the drives (standalone and in the library)
        ListDevicesResponse devices = tapes.listDevices(new ListDevicesRequest(th));
        PluginTapeLibrary library = devices.getLibraries().iterator().next();
        assertEquals(1, devices.getLibraries().size());
        assertEquals("lib-1", library.getIdentifier().getUuid());
        // The library reports its drive by folder path.
        assertEquals(java.util.List.of("drive_0"), library.getIdentifier().getDrivePaths());
        // The drive list holds both the standalone drive and the library's own drive; comparing
        // UUID sets makes the order irrelevant.
        assertEquals(java.util.Set.of("sd-5", "drv-0"), devices.getDrives().stream()
                .map(PluginTapeStandaloneDrive::getIdentifier).map(PluginTapeDriveIdentifier::getUuid).collect(Collectors.toSet()));
        // a transporter without a folder has no devices
        assertTrue(tapes.listDevices(new ListDevicesRequest(new TransporterHostInfo().setHost("198.51.100.9")))
                .getLibraries().isEmpty());

        TapeLibraryService lib = tapes.getTapeLibraryService(new GetTapeLibraryServiceRequest(library.getIdentifier(), th));
        // The drive is addressed by UUID and folder path, which must match drive.txt and the
        // folder it sits in.
        PluginTapeDriveIdentifier drive = new PluginTapeDriveIdentifier("drv-0", "drive_0", null);
        // Slots are numbered from 1 within their type, so slot1 and mail1 share the number 1 but
        // map to the folders slot_normal_1 and slot_mail_1.
        PluginTapeLibrarySlot slot1 = new PluginTapeLibrarySlot(1, TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT, null);
        PluginTapeLibrarySlot slot2 = new PluginTapeLibrarySlot(2, TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT, null);
        PluginTapeLibrarySlot mail1 = new PluginTapeLibrarySlot(1, TapeConstants.TAPE_SLOT_TYPE.MAIL_SLOT, null);
        GetLibraryInfoResponse info = lib.getLibraryInfo(new GetLibraryInfoRequest());
        // Occupied slots map slot number to barcode; drives are keyed by index, so the one drive
        // later appears as 0.
        assertEquals(Map.of(1, "BC0001"), info.getOccupiedNormalSlots());
        assertEquals(Map.of(1, "BC0002"), info.getOccupiedMailSlots());
        assertTrue(info.getOccupiedDrives().isEmpty());

        // slot -> drive moves the cartridge file; an empty slot or a full drive is refused
        lib.loadCartridge(new LoadCartridgeRequest(slot1, drive));
        assertTrue(Files.exists(host.resolve("library_1/drive_0/cartridge.txt")));
        assertFalse(Files.exists(host.resolve("library_1/slot_normal_1/cartridge.txt")));
        assertEquals(Map.of(0, "BC0001"), lib.getLibraryInfo(new GetLibraryInfoRequest()).getOccupiedDrives());
        // Here slot2 is empty and the drive is already full, and the empty slot is what gets
        // reported; the next load from the occupied mail slot can only fail on the full drive.
        assertEquals(TapeConstants.REASON.INCORRECT_ARGUMENT,
                assertThrows(TapeException.class, () -> lib.loadCartridge(new LoadCartridgeRequest(slot2, drive))).getReason());
        assertEquals(TapeConstants.REASON.TAPE_DRIVE_BUSY,
                assertThrows(TapeException.class, () -> lib.loadCartridge(new LoadCartridgeRequest(mail1, drive))).getReason());

        // initialize gives the cartridge its identity; a scan for another cartridge is refused
        lib.initializeCartridge(new InitializeCartridgeRequest(drive, "cart-1", null));
        ScanCartridgeResponse scan = lib.scanCartridge(new ScanCartridgeRequest("cart-1", drive));
        assertEquals("cart-1", scan.getCartridge().getIdentifier().getUuid());
        assertEquals(TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_ID, scan.getCartridge().getIdentityReadOutcome());
        assertEquals(TapeConstants.SUPPORTED_CONTENT_STATE.EMPTY, scan.getCartridge().getSupportedContentState());
        // Scanning with a UUID the loaded cartridge does not carry counts as an incorrect
        // argument.
        assertEquals(TapeConstants.REASON.INCORRECT_ARGUMENT, assertThrows(TapeException.class,
                () -> lib.scanCartridge(new ScanCartridgeRequest("cart-2", drive))).getReason());

        // erase drops the identity but keeps the barcode
        lib.eraseCartridge(new EraseCartridgeRequest(null, drive, TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.QUICK));
        scan = lib.scanCartridge(new ScanCartridgeRequest(null, drive));
        assertEquals(TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_NO_ID, scan.getCartridge().getIdentityReadOutcome());
        assertEquals("BC0001", scan.getCartridge().getIdentifier().getBarcode());
        assertEquals(TapeConstants.TAPE_CARTRIDGE_CONTENT.EMPTY, scan.getCartridge().getContent());

        // drive -> slot; then the drive is empty
        lib.unloadCartridge(new UnloadCartridgeRequest(drive, slot2));
        assertTrue(Files.exists(host.resolve("library_1/slot_normal_2/cartridge.txt")));
        assertEquals(TapeConstants.REASON.TAPE_DRIVE_EMPTY, assertThrows(TapeException.class,
                () -> lib.unloadCartridge(new UnloadCartridgeRequest(drive, slot1))).getReason());
    }

    /**
     * Builds a cartridge descriptor with only a barcode, empty content and read-write access, so
     * the cartridge starts with no UUID.
     */
    private static String cartridge(String barcode) {
        return "{\"cartridge\":{\"identifier\":{\"barcode\":\"" + barcode + "\"},\"content\":\"EMPTY\",\"accessType\":\"RW\"}}";
    }

    /**
     * Parent folders are made first because Files.writeString does not create them and would throw
     * NoSuchFileException.
     */
    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
