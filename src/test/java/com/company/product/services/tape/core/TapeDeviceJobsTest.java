/*
 * Builds, once, an emulated physical transporter whose tape-emulator folder holds JSON text files
 * for a library (one drive, cartridges in slots 1 and 2, empty slot 3) and a standalone drive,
 * then creates and attaches the library with a new media pool. Every test calls library() first
 * and shares its static state, so @Order sets what each test sees: order 0 checks the attached
 * library and its pool, order 1 moves and scans cartridges, order 2 checks erasing, refresh and
 * refused attaches, order 3 removes the library, and order 4 adds a second standalone drive.
 * poll() waits on asynchronous work by re-running probes.
 */
package com.company.product.services.tape.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.tape.backup.dto.ListSavepointRequest;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.api.services.tape.backup.dto.TapeSavepointDto;
import com.company.product.api.services.tape.device.dto.PhysicalTapeDevicesDto;
import com.company.product.api.services.tape.device.dto.SaveTapeDeviceRequestDto;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeServiceEmulator;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.tape.backup.facade.TapeBackupFacade;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;
import com.company.product.services.tape.device.facade.TapeDeviceFacade;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.call.AttachTapeLibraryRequest;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;

/**
 * Behind the licence check that keeps a transporter from being added (tape devices sit on one): an
 * emulated transporter is added through the transporter operations, and the tape emulator's folders of that
 * transporter hold a library, a standalone drive and cartridges.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TapeDeviceJobsTest {

    /**
     * Creates missing parent folders first, so nested emulator paths such as
     * library_1/slot_normal_1 can be written on first use; an existing file is overwritten.
     */
    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    /**
     * Re-runs the probe inside the program every 200 ms until the predicate accepts its value, for
     * at most 30 s, and returns that value. An exception from the probe ends the wait at once, and
     * a timeout throws an AssertionError naming the last value.
     */
    private static <T> T poll(ProgramInside.Work<T> probe, java.util.function.Predicate<T> done) throws Exception {
        T value = null;
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            value = ProgramInside.system(probe);
            if (done.test(value)) {
                return value;
            }
        }
        throw new AssertionError("timed out, last " + value);
    }

    /**
     * Static fields filled by library() and shared by all tests. The nanoTime suffix keeps names,
     * uuids and the pool unique per run, and name + "%" filters find this run's backups.
     */
    private static String name;
    private static TransporterHost th;
    private static Path host;
    private static TapeDeviceDto created;
    /**
     * Barcode of the slot 1 cartridge; the slot 2 cartridge uses it plus "2", and the stdrive_2
     * cartridge uses it plus "S".
     */
    private static String barcode;
    /**
     * The library as listPhysicalDevices reports it, reused to try a duplicate create in the
     * order-3 test.
     */
    private static PhysicalTapeLibraryChangerInfoDto changer;
    /**
     * Id of the media pool made from the console, set as the library's pool and looked up by the
     * order-0 pool test.
     */
    private static Long poolId;

    /** An emulated transporter holding a library with one drive and two cartridges: one of alien data, one with a backup. */
    private static synchronized void library() throws Exception {
        // synchronized together with this check makes setup run once. created is set before the
        // attach is awaited, so once the create has returned, later calls return here even if that
        // wait failed.
        if (created != null) {
            return;
        }
        name = "tdj-" + System.nanoTime();
        // Adding and discovering run in one system call, which returns the new host for later
        // lookups.
        th = ProgramInside.system(() -> {
            TransporterHost t = ProgramInside.bean(ManagePhysicalTransporterOperation.class).add((AddPhysicalTransporterRequest)
                    new AddPhysicalTransporterRequest().setName(name).setHost(name + ".emu").setPort(9446).setLocal(false).setLoadFactor(6))
                    .getTransporterHost();
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(t));
            return t;
        });
        // The emulator's folder is looked up by the transporter's host name, so the files written
        // below are what this transporter reports.
        host = new File(UniversalTapeServiceEmulator.getTapeEmulatorFolder(th.getHost())).toPath();
        // The identifier path must equal the folder name; it is asserted below as the changer
        // path.
        write(host.resolve("library_1/library.txt"),
                "{\"identifier\":{\"uuid\":\"" + name + "-lib\",\"path\":\"library_1\"},\"vendor\":\"EMU\",\"model\":\"TL-8\"}");
        // A drive folder inside the library folder makes it the library's one drive.
        write(host.resolve("library_1/drive_0/drive.txt"),
                "{\"identifier\":{\"uuid\":\"" + name + "-drv\",\"path\":\"drive_0\"},\"vendor\":\"EMU\",\"model\":\"LTO-9\"}");
        // nanoTime modulo 10^8 in base 36, upper-cased: for example, 12345678 becomes "7CLZI",
        // giving "B7CLZI".
        barcode = "B" + Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
        // Slot 1 holds a cartridge of ALIEN content with only a barcode; it is the one moved,
        // checked as erasable and erased.
        write(host.resolve("library_1/slot_normal_1/cartridge.txt"),
                "{\"cartridge\":{\"identifier\":{\"barcode\":\"" + barcode + "\"},\"content\":\"ALIEN\",\"accessType\":\"RW\"}}");
        // The empty slot 3 is the free target of the move test and the folder the refresh test
        // renames.
        Files.createDirectories(host.resolve("library_1/slot_normal_3"));
        // Outside the library folder, so it is a standalone drive, added by path and uuid in the
        // order-3 test.
        write(host.resolve("stdrive_1/stdrive.txt"), "{\"identifier\":{\"uuid\":\"" + name + "-sd\",\"path\":\"stdrive_1\"},\"vendor\":\"EMU\"}");
        // Slot 2 holds SUPPORTED content with one VMWARE backup object and one FULL savepoint
        // created 3,600,000 ms before now. Scanning it yields the tape backup listed at order 1
        // and used by the erase check.
        write(host.resolve("library_1/slot_normal_2/cartridge.txt"), "{\"cartridge\":{\"identifier\":{\"uuid\":\"" + name
                + "-c2\",\"barcode\":\"" + barcode + "2\"},\"content\":\"SUPPORTED\",\"accessType\":\"RW\"},\"backupObjects\":[{"
                + "\"hypervisor\":\"VMWARE\",\"uuid\":\"" + name + "-bo\",\"name\":\"" + name + "-vm\",\"sourceType\":\"VM_BACKUP\","
                + "\"savepoints\":[{\"uuid\":\"" + name + "-sp\",\"name\":\"" + name + "-vm\",\"created\":" + (System.currentTimeMillis() - 3_600_000L)
                + ",\"type\":\"FULL\",\"vmIdentifier\":\"vm-1\"}]}]}");

        // The pool id is cut from the RPC's JSON. (?s) lets .* span line breaks, and the whole
        // body is replaced by the digits after "result":, so {"result":42,...} gives 42. A body
        // without that match stays as is, and Long.valueOf throws.
        poolId = Long.valueOf(RunningProgram.inside().rpc("TapeDeviceManagement", "createMediaPool", "{\"name\":\"" + name + "-pool\"}")
                .replaceAll("(?s).*\"result\":(\\d+).*", "$1"));
        TapeDeviceFacade facade = ProgramInside.bean(TapeDeviceFacade.class);
        // Lists what the transporter reports, read from the folders written above.
        PhysicalTapeDevicesDto found = ProgramInside.system(() -> facade.listPhysicalDevices(th.getId()));
        assertEquals(1, found.getLibraries().size());
        changer = found.getLibraries().get(0);
        assertEquals("library_1", changer.getPath());
        assertEquals(1, changer.getDrives().size());

        // Creates the library device from the reported changer, with the new pool as its default.
        created = ProgramInside.system(() -> facade.create(new SaveTapeDeviceRequestDto()
                .setType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY).setName(name).setTransporterId(th.getId()).setChanger(changer)
                .setMediaPoolId(poolId)));
        // The count of 2 comes from the two cartridge files, since slot 3 is empty.
        TapeDeviceDto attached = poll(() -> facade.getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, created.getId()),
                d -> Boolean.TRUE.equals(d.getAttached()) && d.getTapeCartridgeCount() == 2);
        assertEquals(ApiConstants.STATE.OK, attached.getState());
    }

    /**
     * Once attached, the library ends its status as a refresh leaves it (not UPDATING), so a backup copy to
     * it at once is not refused as busy by the refresh before its run.
     */
    @Test
    @Order(0)
    void anAttachedLibraryIsNotLeftRefreshing() throws Exception {
        library();
        // Waits until no shared or exclusive lock is held, so the attach and its refresh have
        // finished before the status is read.
        TapeDeviceDto done = poll(() -> ProgramInside.bean(TapeDeviceFacade.class).getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY,
                created.getId()), d -> !d.isLockedShared() && !d.isLockedExclusive());
        assertEquals(TapeDeviceDto.STATUS.NONE, done.getStatus());
        // The refresh flag is also checked on the stored library entity, not only on the DTO.
        assertFalse(ProgramInside.system(() -> ProgramInside.bean(TapeService.class).isRefreshing(
                ProgramInside.bean(GenericResolver.class).get(TapeLibrary.class, created.getId()))));
    }

    /** From the console: the cartridge of alien data moves to the free slot and back; a move to an occupied slot is refused. */
    @Test
    @Order(1)
    void movesACartridgeToAFreeSlot() throws Exception {
        library();
        // The cartridge id goes to the RPC as a string argument.
        String id = String.valueOf(ProgramInside.system(() -> ProgramInside.bean(TapeCartridgeService.class).getByBarcode(barcode)).getId());
        RunningProgram console = RunningProgram.inside();
        // Slot 2 holds the backup cartridge, so this move comes back as an exception-type body.
        String refused = console.rpc("TapeDeviceManagement", "changeSlot", id, "2");
        assertTrue(refused.contains("\"type\":\"exception\""), refused);
        // A null result means accepted; the emulator then shows the cartridge file in slot 3 and
        // none in slot 1.
        assertTrue(console.rpc("TapeDeviceManagement", "changeSlot", id, "3").contains("\"result\":null"));
        assertTrue(Files.readString(host.resolve("library_1/slot_normal_3/cartridge.txt")).contains(barcode));
        assertFalse(Files.exists(host.resolve("library_1/slot_normal_1/cartridge.txt")));
        // Moving it back restores slot 1 for the erase of the order-3 test and leaves slot 3 empty
        // for the refresh test.
        assertTrue(console.rpc("TapeDeviceManagement", "changeSlot", id, "1").contains("\"result\":null"));
        assertTrue(Files.readString(host.resolve("library_1/slot_normal_1/cartridge.txt")).contains(barcode));
    }

    /**
     * The library is found on the transporter, added and attached with its cartridges; the cartridge of alien
     * data is scanned and erased; adding the library twice is refused; the library is detached and removed; a
     * standalone drive is added and attached.
     */
    /**
     * The erase check of the console answers that the scanned cartridge, whose backup a recovery job uses, can't be
     * erased, naming the job, and that the cartridge of alien data can.
     */
    @Test
    @Order(2)
    void checksWhetherACartridgeCanBeErased() throws Exception {
        library();
        TapeCartridgeService cartridges = ProgramInside.bean(TapeCartridgeService.class);
        // Polls until the backup object named with this run's prefix is listed; its vid becomes
        // the recovery job's source.
        TapeBackupObjectDto bo = poll(() -> ProgramInside.bean(TapeBackupFacade.class).getBackupObjects(new ListRequest().setFilter(new DataFilter()
                .setSort("NAME").setCriteria(new ArrayList<>(List.of(new DataFilterCriterion().setName("NAME").setType(DataFilterCriterion.TYPE.LIKE)
                .setValue(name + "%")))))).getItems(), l -> !l.isEmpty()).get(0);
        JobFacade jobs = ProgramInside.bean(JobFacade.class);
        // A recovery job whose source is that backup object is what blocks erasing the slot 2
        // cartridge.
        long jobId = ProgramInside.system(() -> jobs.save(new JobDto().setType("RECOVERY_VMS_FROM_TAPE").setName(name + "-job").setHvType("VMWARE")
                .setSources(new String[] {bo.getVid()})));
        RunningProgram console = RunningProgram.inside();
        // The cartridge id is appended to "" to pass it as a string argument.
        String used = console.rpc("TapeDeviceManagement", "checkEraseCartridge", ProgramInside.system(() -> cartridges.getByBarcode(barcode + "2")).getId() + "");
        assertTrue(used.contains("\"canProceed\":false") && used.contains("\"name\":\"" + name + "-job\""), used);
        String free = console.rpc("TapeDeviceManagement", "checkEraseCartridge", ProgramInside.system(() -> cartridges.getByBarcode(barcode)).getId() + "");
        // The ALIEN cartridge is used by no job, so nothing blocks it.
        assertTrue(free.contains("\"canProceed\":true") && free.contains("\"blockingItems\":[]"), free);
        // Removes the job again, so it is gone for later tests.
        ProgramInside.system(() -> {
            jobs.remove(false, jobId);
            return null;
        });
    }

    /** A refresh stores a slot the library now reports under another index, its slot count unchanged. */
    @Test
    @Order(2)
    void aRefreshStoresAChangedSlot() throws Exception {
        library();
        // Renaming the empty slot folder makes the emulator report index 4 instead of 3, while the
        // library still has three slots.
        Files.move(host.resolve("library_1/slot_normal_3"), host.resolve("library_1/slot_normal_4"));
        TapeDeviceFacade facade = ProgramInside.bean(TapeDeviceFacade.class);
        ProgramInside.system(() -> {
            // Starts a refresh; the polls below wait for the stored slots and the released locks.
            facade.refresh(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, created.getId(), false);
            return null;
        });
        // Reads the stored slot indexes until 4 is there and 3 is gone, that is, the slot was
        // stored under its new index.
        poll(() -> ProgramInside.bean(TapeLibraryService.class).getSlots(ProgramInside.bean(GenericResolver.class).get(TapeLibrary.class,
                created.getId()), false).stream().map(TapeLibrarySlot::getIndex).toList(), l -> l.contains(4) && !l.contains(3));
        // Waits until the refresh has released the library, so other tests can lock it.
        poll(() -> facade.getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, created.getId()), d -> !d.isLockedShared() && !d.isLockedExclusive());
    }

    /**
     * An attach of the library refused while another operation creating it holds the library leaves the
     * cartridges that operation has found.
     */
    @Test
    @Order(2)
    void aRefusedAttachLeavesTheCartridgesOfTheRunningCreation() throws Exception {
        library();
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        TapeLibraryService libraries = ProgramInside.bean(TapeLibraryService.class);
        TapeDeviceFacade facade = ProgramInside.bean(TapeDeviceFacade.class);
        TapeLibrary library = ProgramInside.system(() -> gr.get(TapeLibrary.class, created.getId()));
        // The cartridge count before the refused attach, compared after it.
        int found = ProgramInside.system(() -> facade.getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, created.getId())).getTapeCartridgeCount();
        // the creation of the library holds it
        LockContainer held = ProgramInside.system(() -> ProgramInside.bean(TapeLibraryOperationService.class).lockExclusive(library,
                LockOwner.create(name + "-create"), LockingConstants.LOCK_REASON.ATTACH));
        // The finally block releases the lock and sets the state back to OK for the tests that
        // follow.
        try {
            // Together with the exclusive ATTACH lock, this is the state of a library whose
            // creation is still running; saveAndFlush writes it at once.
            ProgramInside.system(() -> gr.saveAndFlush(library.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)));
            // The attach must fail while the other owner holds the lock.
            assertThrows(Exception.class, () -> ProgramInside.system(() -> {
                libraries.attach(new AttachTapeLibraryRequest().setTapeLibrary(library));
                return null;
            }));
            // The refused attach must not have removed the cartridges the creation found.
            assertEquals(found, ProgramInside.system(() -> facade.getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, created.getId()))
                    .getTapeCartridgeCount());
        } finally {
            ProgramInside.bean(LockService.class).unlock(held);
            ProgramInside.system(() -> libraries.setState(library, Stateful.STATE.OK));
        }
    }

    /**
     * A scan waiting in the library's queue while another operation holds the library still has its turn after an
     * attach of the library was refused.
     */
    @Test
    @Order(2)
    void aRefusedAttachKeepsTheQueueOfTheLibrary() throws Exception {
        library();
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        TapeLibraryService libraries = ProgramInside.bean(TapeLibraryService.class);
        TapeLibraryOperationService queue = ProgramInside.bean(TapeLibraryOperationService.class);
        LockService lockService = ProgramInside.bean(LockService.class);
        OperationService operations = ProgramInside.bean(OperationService.class);
        TapeLibrary library = ProgramInside.system(() -> gr.get(TapeLibrary.class, created.getId()));
        TapeCartridge cartridge = ProgramInside.system(() -> ProgramInside.bean(TapeCartridgeService.class).getByBarcode(barcode));
        // A scan operation for the slot 1 cartridge, registered under the cartridge's vid as the
        // one waiting to run.
        TapeActivityOperation scan = new TapeActivityOperation(name + "-queued", name + "-queued", cartridge, TapeActivityOperation.TYPE.SCAN,
                ProgressListener.create(null));
        operations.registerUnique(InventoryTypeService.toVid(cartridge), scan);
        LockContainer held = ProgramInside.system(() -> queue.lockExclusive(library, LockOwner.create(name + "-other"),
                LockingConstants.LOCK_REASON.REFRESH_TAPE_DEVICE));
        // Stays null if the scan never got its locks; the finally block unlocks it either way.
        LockContainer scanLocks = null;
        try {
            // Queues the scan behind the held lock.
            ProgramInside.system(() -> {
                queue.registerOperationInQueue(library, cartridge, "scan");
                return null;
            });
            // The attach is refused while the other owner holds the library.
            assertThrows(Exception.class, () -> ProgramInside.system(() -> {
                libraries.attach(new AttachTapeLibraryRequest().setTapeLibrary(library));
                return null;
            }));
            // Releasing the other owner's lock gives the queued scan its turn.
            lockService.unlock(held);
            scanLocks = ProgramInside.system(() -> {
                try {
                    // Locks what the scan needs, given the container holding the cartridge. Any
                    // Throwable becomes an AssertionError, so the failure carries its cause.
                    return queue.findAndLockResourcesForOperation(library, libraries.getContainerByInsertedCartridge(cartridge),
                            LockOwner.create(name + "-scan"), LockingConstants.LOCK_REASON.SCAN_TAPE_CARTRIDGE, cartridge, "scan", null);
                } catch (Throwable noTurn) {
                    throw new AssertionError(noTurn);
                }
            });
            // granted() shows the queue entry survived the refused attach.
            assertTrue(scanLocks.granted());
        } finally {
            // Cleans up in reverse order of setup: locks, then the queue entry, then the
            // operation.
            lockService.unlock(held);
            lockService.unlock(scanLocks);
            queue.unregisterOperationInQueue(library, cartridge, "scan");
            operations.unregister(scan);
        }
    }

    /**
     * Runs at order 3, after every test that needs the library attached, because it ends by
     * removing the library.
     */
    @Test
    @Order(3)
    void addsALibraryAndScansAndErasesItsCartridge() throws Exception {
        library();
        TapeDeviceFacade facade = ProgramInside.bean(TapeDeviceFacade.class);
        TapeCartridgeService cartridges = ProgramInside.bean(TapeCartridgeService.class);
        TapeCartridge cartridge = ProgramInside.system(() -> cartridges.getByBarcode(barcode));
        assertEquals(barcode, cartridge.getBarcode());
        // Its content comes from the emulator file written in library().
        assertEquals(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.ALIEN, cartridge.getContents());
        // the same library cannot be added twice
        Exception twice = assertThrows(Exception.class, () -> ProgramInside.system(() -> facade.create(new SaveTapeDeviceRequestDto()
                .setType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY).setName(name + "-2").setTransporterId(th.getId()).setChanger(changer))));
        // The message is matched on "uplicat", so both "Duplicate" and "duplicate" pass;
        // toString() is the failure message.
        assertTrue(String.valueOf(twice.getMessage()).contains("uplicat"), twice.toString());

        ProgramInside.system(() -> {
            facade.scanCartridge(cartridge.getId());
            return null;
        });
        // The scan counts as done for the cartridge once its updated time is later than before the
        // scan.
        poll(() -> cartridges.getExistingCartridge(cartridge.getId()), c -> c.getUpdated().isAfter(cartridge.getUpdated()));
        // the scan is over when it has given the library back
        poll(() -> facade.getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, created.getId()),
                d -> !d.isLockedShared() && !d.isLockedExclusive());
        ProgramInside.system(() -> {
            // A QUICK erase: afterwards the content becomes EMPTY, the state AVAILABLE, and the
            // emulator file in slot 1 says EMPTY.
            facade.eraseCartridge(cartridge.getId(), ApiConstants.TAPE_ERASE_TYPE.QUICK);
            return null;
        });
        TapeCartridge erased = poll(() -> cartridges.getExistingCartridge(cartridge.getId()),
                c -> c.getContents() == TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY);
        assertEquals(TapeCartridge.TAPE_CARTRIDGE_STATE.AVAILABLE, erased.getState());
        assertTrue(Files.readString(host.resolve("library_1/slot_normal_1/cartridge.txt")).contains("EMPTY"));

        // Detaches first; canRemove is asserted only after the DTO shows the library detached.
        ProgramInside.system(() -> {
            facade.detach(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, created.getId());
            return null;
        });
        poll(() -> facade.getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, created.getId()), d -> Boolean.FALSE.equals(d.getAttached()));
        assertTrue(ProgramInside.system(() -> facade.canRemove(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, created.getId())).isCanProceed());
        ProgramInside.system(() -> {
            facade.remove(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, created.getId());
            return null;
        });
        // Polls the device list until this library's id no longer appears.
        poll(() -> facade.getDevices(null), l -> l.stream().noneMatch(d -> d.getId().equals(created.getId())));

        // a standalone drive of the transporter is added and attached as well
        TapeDeviceDto drive = ProgramInside.system(() -> facade.create(new SaveTapeDeviceRequestDto()
                .setType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_STANDALONE_DRIVE).setName(name + "-sd").setPath("stdrive_1").setUuid(name + "-sd")
                .setTransporterId(th.getId())));
        // Path and uuid match stdrive_1/stdrive.txt written in library(); the wait ends when the
        // drive is attached.
        poll(() -> facade.getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE.TAPE_STANDALONE_DRIVE, drive.getId()), d -> Boolean.TRUE.equals(d.getAttached()));
    }

    /**
     * A scan of the cartridge in a standalone drive is refused while another scan of it runs, and the cartridge is
     * still shown as being scanned.
     */
    @Test
    @Order(4)
    void aRefusedSecondScanLeavesTheRunningScansStatus() throws Exception {
        library();
        // The standalone drive of library() has no cartridge, so a second drive folder holding one
        // is written here.
        String sdBarcode = barcode + "S";
        write(host.resolve("stdrive_2/stdrive.txt"), "{\"identifier\":{\"uuid\":\"" + name + "-sd2\",\"path\":\"stdrive_2\"},\"vendor\":\"EMU\"}");
        write(host.resolve("stdrive_2/cartridge.txt"), "{\"cartridge\":{\"identifier\":{\"uuid\":\"" + name + "-c3\",\"barcode\":\""
                + sdBarcode + "\"},\"content\":\"ALIEN\",\"accessType\":\"RW\"}}");
        TapeDeviceFacade facade = ProgramInside.bean(TapeDeviceFacade.class);
        TapeDeviceDto drive = ProgramInside.system(() -> facade.create(new SaveTapeDeviceRequestDto()
                .setType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_STANDALONE_DRIVE).setName(name + "-sd2").setPath("stdrive_2").setUuid(name + "-sd2")
                .setTransporterId(th.getId())));
        poll(() -> facade.getDeviceInfo(ApiConstants.TAPE_DEVICE_TYPE.TAPE_STANDALONE_DRIVE, drive.getId()), d -> Boolean.TRUE.equals(d.getAttached()));
        TapeCartridgeService cartridges = ProgramInside.bean(TapeCartridgeService.class);
        // The probe maps an exception from getByBarcode to null and waits for a non-null
        // cartridge, that is, until the drive's cartridge is stored.
        TapeCartridge cartridge = poll(() -> {
            try {
                return cartridges.getByBarcode(sdBarcode);
            } catch (Exception notYet) {
                return null;
            }
        }, c -> c != null);
        // the first scan has registered its operation for the cartridge and shows it as being scanned
        OperationService operations = ProgramInside.bean(OperationService.class);
        // A registered SCAN operation and the SCANNING status together make up the running first
        // scan; its progress listener is null.
        TapeActivityOperation first = new TapeActivityOperation(name + "-scan", name + "-scan", cartridge, TapeActivityOperation.TYPE.SCAN, null);
        operations.registerUnique(InventoryTypeService.toVid(cartridge), first);
        try {
            ProgramInside.system(() -> cartridges.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING));
            // The second request is marked as started by the user.
            ScanTapeCartridgeRequest second = new ScanTapeCartridgeRequest().setTapeCartridge(cartridge);
            second.setInitiator(AbstractRequest.INITIATOR.USER);
            assertThrows(Exception.class, () -> ProgramInside.system(() -> {
                ProgramInside.bean(TapeDriveService.class).scan(second);
                return null;
            }));
            // The refusal must not reset the status the first scan set.
            assertEquals(TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING,
                    ProgramInside.system(() -> cartridges.getExistingCartridge(cartridge.getId())).getStatus());
        } finally {
            // Only the operation is unregistered; the cartridge keeps its SCANNING status.
            operations.unregister(first);
        }
    }

    /** Scanning the cartridge that holds a backup brings it into the tape backups, listed with its recovery point. */
    /**
     * A media pool made from the console is the library's default pool: it is listed, the library's
     * cartridges are listed in it, and a copy-to-tape job is saved with it as its target.
     */
    @Test
    @Order(0)
    void listsTheLibrarysCartridgesInItsMediaPool() throws Exception {
        library();
        RunningProgram console = RunningProgram.inside();
        // The pool JSON has the id and then the name side by side, so both are matched in one
        // substring.
        assertTrue(console.rpc("TapeDeviceManagement", "getMediaPools").contains("\"id\":" + poolId + ",\"name\":\"" + name + "-pool\""));
        String cartridges = console.rpc("TapeDeviceManagement", "getCartridges", String.valueOf(created.getId()));
        assertTrue(cartridges.contains("\"barcode\":\"" + barcode + "\"") && cartridges.contains("\"barcode\":\"" + barcode + "2\""), cartridges);
        // Counts pool-name occurrences by splitting: two occurrences give three parts, so 2 means
        // both cartridges are in the pool.
        assertEquals(2, cartridges.split("\"mediaPoolName\":\"" + name + "-pool\"").length - 1, cartridges);
        // The pool's vid, built from its resource type and id, is the job's target.
        String poolVid = InventoryTypeService.toVid(ResourceConstants.TYPE.TAPE_MEDIA_POOL, poolId);
        // A BACKUP_COPY job with no sources, saved only to see the target type derived from the
        // pool.
        long jobId = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(new JobDto().setType("BACKUP_COPY")
                .setName(name + "-copy").setHvType("VMWARE").setSources(new String[0]).setTargetStorageVid(poolVid)));
        // The stored job is read back to check that its target storage type is TAPE.
        assertEquals(Job.TARGET_STORAGE_TYPE.TAPE, ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).get(Job.class, jobId))
                .getTargetStorageType());
    }

    /**
     * Runs at order 1, so the backup object exists before the order-2 erase check looks for it.
     */
    @Test
    @Order(1)
    void listsTheBackupsOfAScannedCartridge() throws Exception {
        library();
        TapeCartridge cartridge = ProgramInside.system(() -> ProgramInside.bean(TapeCartridgeService.class).getByBarcode(barcode + "2"));
        // Scanning the slot 2 cartridge reads the backup objects described in its emulator file.
        ProgramInside.system(() -> {
            ProgramInside.bean(TapeDeviceFacade.class).scanCartridge(cartridge.getId());
            return null;
        });
        TapeBackupFacade backups = ProgramInside.bean(TapeBackupFacade.class);
        // The LIKE filter on this run's name prefix keeps the backups of other runs out.
        ListRequest byName = new ListRequest().setFilter(new DataFilter().setSort("NAME").setCriteria(new ArrayList<>(List.of(
                new DataFilterCriterion().setName("NAME").setType(DataFilterCriterion.TYPE.LIKE).setValue(name + "%")))));
        // Polls until the scan has stored the backup object.
        List<TapeBackupObjectDto> found = poll(() -> backups.getBackupObjects(byName).getItems(), l -> !l.isEmpty());
        assertEquals(1, found.size());
        TapeBackupObjectDto bo = found.get(0);
        assertEquals(name + "-vm", bo.getName());
        assertEquals(1, bo.getSavepointCount());
        // One backup object, one savepoint and one cartridge, as written in library().
        assertEquals(1, bo.getTapeCartridgeCount());
        // Savepoints are listed by the backup object's vid and sorted by date.
        ListSavepointRequest request = (ListSavepointRequest) new ListSavepointRequest().setTargetVid(bo.getVid())
                .setFilter(new DataFilter().setSort("date"));
        List<TapeSavepointDto> savepoints = ProgramInside.system(() -> backups.getSavepoints(request).getItems());
        assertEquals(1, savepoints.size());
        // The savepoint's tape name is the barcode of the cartridge it was read from.
        assertEquals(barcode + "2", savepoints.get(0).getTapeName());
    }
}
