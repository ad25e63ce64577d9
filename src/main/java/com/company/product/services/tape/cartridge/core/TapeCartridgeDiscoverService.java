/*
 * Reconciles the tape cartridges stored in the database with what a tape library or drive reports
 * through a plugin. A library inventory maps physical drive, normal-slot and mail-slot indexes to
 * barcodes; it is first checked for repeated barcodes. discoverCartridgesByBarcodes then clears
 * the inserted cartridge of every drive and slot it can lock, and refills the occupied ones by
 * matching barcodes to stored cartridges or creating new ones. Header data read from a cartridge
 * (UUID, previous UUID, content, access type, capacity) goes through syncCartridgeHeader, which
 * compares identities with the stored values and sets contents, state, type and alarm state.
 * Scanning callers use checkAndUpdateBeforeScanning before a scan and checkScannedCartridgeWasRead
 * after it.
 */
package com.company.product.services.tape.cartridge.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.call.DiscoverCartridgesByBarcodeRequest;
import com.company.product.services.tape.cartridge.core.call.DiscoverCartridgesByBarcodeResponse;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDiffIdentifierException;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDuplicatedException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.core.event.EventError200;
import com.company.product.services.tape.core.event.EventError481;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.AbstractTapeDeviceService;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The service for handling detection of tape cartridges in tape devices */
@Service
public class TapeCartridgeDiscoverService extends AbstractTapeDeviceService {

    /**
     * Resolves drives and slots of a library by physical index, both in the barcode duplicate
     * check and during discovery.
     */
    @Autowired
    private TapeLibraryService tapeLibraryService;

    /**
     * Grants or refuses exclusive locks on drives and slots; discovery skips any container whose
     * lock is not granted.
     */
    @Autowired
    private TapeLibraryOperationService tapeLibraryOperationService;

    /**
     * Supplies a cartridge's current container, the device a cartridge is assigned to, and the
     * reason a container is locked, for alerts and duplicate reports.
     */
    @Autowired
    private TapeService tapeService;

    /**
     * Used only when a verified, different identity is found, to mark the backups on the cartridge
     * as NOT_FOUND.
     */
    @Autowired
    private TapeBackupService tapeBackupService;

    /**
     * checks duplicated barcodes in Library
     *
     * @param library - library for checking duplicated barcodes
     * @param response - response with occupied containers maps
     * @throws TapeCartridgeDuplicatedException
     * @throws TapeLibraryServiceException
     * @throws TapeServiceException
     */
    @Transactional(readOnly = false)
    public void checkDuplicatedBarcode(TapeLibrary library, GetLibraryInfoResponse response) throws TapeCartridgeDuplicatedException, TapeLibraryServiceException, TapeServiceException {
        // barcode>physical index of container
        Map<String, Integer> mapDriveBarcode = new HashMap<>();
        // Each of these maps goes from barcode to the physical index where that barcode was first
        // seen, one map per container kind. This lets a second sighting be resolved back to its
        // container for the exception.
        Map<String, Integer> mapSlotNormalBarcode = new HashMap<>();
        Map<String, Integer> mapSlotMailBarcode = new HashMap<>();
        // The response maps run the other way, from physical index to barcode, as reported in the
        // plugin's library info.
        Map<Integer, String> mapOccupiedDrives = response.getOccupiedDrives();
        Map<Integer, String> mapOccupiedNormalSlots = response.getOccupiedNormalSlots();
        Map<Integer, String> mapOccupiedMailSlots = response.getOccupiedMailSlots();

        // Drives are checked first. A barcode repeated among drives throws at once, naming both
        // drives. For a barcode not yet seen, the database is also searched for other online
        // cartridges with it, passing this library as excludeDevice.
        for (Integer physicalIndex : mapOccupiedDrives.keySet()) {
            String barcode = mapOccupiedDrives.get(physicalIndex);
            TapeCartridgeContainer firstContainer = tapeLibraryService.getDriveByIndex(library, physicalIndex);
            if (!(mapDriveBarcode.containsKey(barcode))) {
                checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, barcode, library);
                mapDriveBarcode.put(barcode, physicalIndex);
            } else {
                // The earlier drive is looked up again from its stored index so the exception can
                // name both containers.
                TapeCartridgeContainer secondContainer = tapeLibraryService.getDriveByIndex(library, mapDriveBarcode.get(barcode));
                throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
            }
        }
        // Normal slots are compared with earlier normal slots and with drives. Example: drives
        // {1:"A"} and normal slots {5:"A"}. "A" is new among normal slots, so the database check
        // runs and it is recorded; then the drive map holds "A", and the exception reports slot 5
        // and drive 1.
        for (Integer physicalIndex : mapOccupiedNormalSlots.keySet()) {
            String barcode = mapOccupiedNormalSlots.get(physicalIndex);
            TapeCartridgeContainer firstContainer = tapeLibraryService.getSlotByIndex(library, physicalIndex, TapeLibrarySlot.TYPE.NORMAL_SLOT);
            if (!(mapSlotNormalBarcode.containsKey(barcode))) {
                checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, barcode, library);
                mapSlotNormalBarcode.put(barcode, physicalIndex);
                if(mapDriveBarcode.containsKey(barcode)) {
                    TapeCartridgeContainer secondContainer = tapeLibraryService.getDriveByIndex(library, mapDriveBarcode.get(barcode));
                    throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
                }
            } else {
                TapeCartridgeContainer secondContainer = tapeLibraryService.getSlotByIndex(library, mapSlotNormalBarcode.get(barcode), TapeLibrarySlot.TYPE.NORMAL_SLOT);
                throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
            }
        }
        // Mail slots are checked last: against earlier mail slots, then normal slots, then drives.
        // Every pair of container kinds is therefore compared once, by whichever kind is processed
        // later.
        for (Integer physicalIndex : mapOccupiedMailSlots.keySet()) {
            String barcode = mapOccupiedMailSlots.get(physicalIndex);
            TapeCartridgeContainer firstContainer = tapeLibraryService.getSlotByIndex(library, physicalIndex, TapeLibrarySlot.TYPE.MAIL_SLOT);
            if (!(mapSlotMailBarcode.containsKey(barcode))) {
                checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, barcode, library);
                mapSlotMailBarcode.put(barcode, physicalIndex);
                if(mapSlotNormalBarcode.containsKey(barcode)) {
                    TapeCartridgeContainer secondContainer = tapeLibraryService.getSlotByIndex(library, mapSlotNormalBarcode.get(barcode), TapeLibrarySlot.TYPE.NORMAL_SLOT);
                    throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
                } else if(mapDriveBarcode.containsKey(barcode)) {
                    TapeCartridgeContainer secondContainer = tapeLibraryService.getDriveByIndex(library, mapDriveBarcode.get(barcode));
                    throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
                }
            } else {
                TapeCartridgeContainer secondContainer = tapeLibraryService.getSlotByIndex(library, mapSlotMailBarcode.get(barcode), TapeLibrarySlot.TYPE.MAIL_SLOT);
                throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
            }
        }
    }

    /**
     * check duplicated item in online cartidges, if type of item is UUID, excludeDevice will be ignored
     * @param type - type of item @see TapeCartridgeDuplicatedException.TYPE
     * @param firstContainer - the cartridge container of checked item
     * @param checkedItem - value of checked item
     * @param excludeDevice - device which should not be checked for item, esp in barcode, for example library
     * @throws TapeCartridgeDuplicatedException
     * @throws TapeServiceException
     */
    @Transactional(readOnly = false)
    public void checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE type,
                                             TapeCartridgeContainer firstContainer, String checkedItem, TapeDevice excludeDevice) throws TapeCartridgeDuplicatedException, TapeServiceException {
        List<TapeCartridge> duplicatedCartridges;
        // UUIDs are looked up across all online cartridges and excludeDevice is not passed on.
        // Barcode lookups hand excludeDevice to getOnlineCartridgesByBarcode.
        if(TapeCartridgeDuplicatedException.TYPE.UUID == type) {
            duplicatedCartridges = tapeCartridgeService.getOnlineCartridgesByUuid(checkedItem);
        } else {
            duplicatedCartridges = tapeCartridgeService.getOnlineCartridgesByBarcode(checkedItem, excludeDevice);
        }
        // Zero or one match is not a duplicate. With two or more matches, the first cartridge
        // whose current container differs from firstContainer triggers an info alert and the
        // exception. If every match sits in firstContainer, nothing is thrown. A match with no
        // current container also counts as elsewhere, because equals against null is false.
        if (duplicatedCartridges != null && duplicatedCartridges.size() > 1) {
            for (TapeCartridge duplicatedCartridge : duplicatedCartridges) {
                TapeCartridgeContainer secondContainer = tapeService.getCartridgeCurrentLocation(duplicatedCartridge);
                if (!(firstContainer.equals(secondContainer))) {
                    alerter.l7info("services.tape.cartridge.duplicated.identify", type, checkedItem,
                            StringUtils.toString(firstContainer), StringUtils.toString(secondContainer));
                    throw createDuplicatedException(type, firstContainer, secondContainer);
                }
            }
        }
    }

    /**
     * creates tap cartridge duplicated exception
     * @param type - type of item @see TapeCartridgeDuplicatedException.TYPE
     * @param firstContainer - container of the checked item
     * @param secondContainer - container in which item already is present
     * @return new tap cartridge duplicated exception
     */
    private TapeCartridgeDuplicatedException createDuplicatedException(TapeCartridgeDuplicatedException.TYPE type,
                                                                       TapeCartridgeContainer firstContainer, TapeCartridgeContainer secondContainer) {
        // The message comes from the localized resource key. The type and both containers travel
        // with the exception, so callers can tell which identifier clashed and where.
        return new TapeCartridgeDuplicatedException(Lang.get("services.tape.reason.duplicated.cartridge.identify"), type,
                firstContainer, secondContainer);
    }

    /**
     * discovers available cartridges by barcodes in library.
     * items locked by another user are ignored, inserted cartridges of the other items are cleared before discovering.
     *
     * @param request - request with library info filled after calling getLibraryInfo method in plugin and other info.
     * @return response with info about discovered cartridges.
     * @throws TapeLibraryServiceException if impossible handle physical barcodes for some reason.
     */
    @Transactional(readOnly = false)
    public DiscoverCartridgesByBarcodeResponse discoverCartridgesByBarcodes(DiscoverCartridgesByBarcodeRequest request)
            throws TapeLibraryServiceException {
        try {
            // The request's library and its location are passed through gr.reattach before use. A
            // library with no location leaves onlineLocation null, so an existing cartridge
            // without a location keeps none.
            TapeLibrary library = gr.reattach(request.getLibrary());
            TapeLocation onlineLocation = library.getLocation() == null ? null : gr.reattach(library.getLocation());
            Map<Integer, String> mapOccupiedDrives = request.getPhysicalLibraryInfo().getOccupiedDrives();
            Map<Integer, String> mapOccupiedNormalSlots = request.getPhysicalLibraryInfo().getOccupiedNormalSlots();
            Map<Integer, String> mapOccupiedMailSlots = request.getPhysicalLibraryInfo().getOccupiedMailSlots();
            // The TreeSet copies order the physical indexes ascending, so drives and slots are
            // visited from the lowest index upward whatever order the maps iterate in.
            Set<Integer> occupiedDrives = new TreeSet<>(mapOccupiedDrives.keySet());
            Set<Integer> occupiedNormalSlots = new TreeSet<>(mapOccupiedNormalSlots.keySet());
            Set<Integer> occupiedMailSlots = new TreeSet<>(mapOccupiedMailSlots.keySet());
            // Discovered cartridges are collected per kind; normal-slot and mail-slot results
            // share one list.
            List<TapeCartridge> needDiscoveredDriveList = new ArrayList<>();
            List<TapeCartridge> needDiscoveredSlotList = new ArrayList<>();
            List<TapeLibraryDrive> drives = library.getDrives();
            // Phase one clears every drive of the library, not only the occupied ones, so a drive
            // that is now empty loses its stale cartridge. The exclusive lock serves as a busy
            // test: a refused lock logs the holder's reason and leaves that drive untouched. The
            // finally block runs lockService.unlock whether or not the lock was granted.
            for (TapeLibraryDrive drive : drives) {// update all drives if lock granted
                LockContainer lockDrive = null;
                try {
                    lockDrive = tapeLibraryOperationService.lockExclusiveContainer(drive, request.getLockOwner(), request.getLockReason());
                    if(lockDrive.notGranted()) {
                        alerter.l7info(Options.prefixedBy(library, drive), "services.tape.library.discover.drive.busy", tapeService.getLockedExclusiveReason(drive));
                        continue;
                    }
                } finally {
                    lockService.unlock(lockDrive);
                }
                drive.setInsertedCartridge(null);
                gr.saveAndFlush(drive);
            }
            // Slots are treated the same way as drives: busy ones are reported and skipped, and
            // the rest have their inserted cartridge cleared and saved.
            List<TapeLibrarySlot> slots = library.getSlots();
            for (TapeLibrarySlot slot : slots) {// update all slots
                LockContainer lockSlot = null;
                try {
                    lockSlot = tapeLibraryOperationService.lockExclusiveContainer(slot, request.getLockOwner(), request.getLockReason());
                    if(lockSlot.notGranted()) {
                        alerter.l7info(Options.prefixedBy(library, slot), "services.tape.library.discover.slot.busy", tapeService.getLockedExclusiveReason(slot));
                        continue;
                    }
                } finally {
                    lockService.unlock(lockSlot);
                }
                slot.setInsertedCartridge(null);
                gr.saveAndFlush(slot);
            }

            // Phase two fills the occupied drives, with isUseDesiredValues passed on to the
            // lookup. An index with no matching drive is skipped without any alert.
            for (Integer physicalIndex : occupiedDrives) {
                TapeLibraryDrive drive = tapeLibraryService.getDriveByIndex(library, physicalIndex, request.isUseDesiredValues());
                if(drive == null) {
                    continue;
                }
                LockContainer lockDrive = null;
                try {
                    // The lock is held while the cartridge is matched or created, and it is
                    // released in finally even when discoverCartridge throws. A drive that is busy
                    // here is reported and gets no cartridge, so it stays empty if phase one
                    // cleared it.
                    lockDrive = tapeLibraryOperationService.lockExclusiveContainer(drive, request.getLockOwner(), request.getLockReason());
                    if(lockDrive.notGranted()) {
                        alerter.l7info(Options.prefixedBy(library, drive), "services.tape.library.discover.drive.busy", tapeService.getLockedExclusiveReason(drive));
                        continue;
                    }
                    String barcode = mapOccupiedDrives.get(physicalIndex);
                    TapeCartridge cartridge = discoverCartridge(drive, barcode, onlineLocation);
                    needDiscoveredDriveList.add(cartridge);
                } finally {
                    lockService.unlock(lockDrive);
                }
            }

            // Normal slots, and mail slots below, follow the same lock-then-discover pattern, with
            // the slot TYPE passed alongside the physical index.
            for (Integer physicalIndex : occupiedNormalSlots) {
                TapeLibrarySlot slot = tapeLibraryService.getSlotByIndex(library, physicalIndex, TapeLibrarySlot.TYPE.NORMAL_SLOT, request.isUseDesiredValues());
                LockContainer lockSlot = null;
                try {
                    lockSlot = tapeLibraryOperationService.lockExclusiveContainer(slot, request.getLockOwner(), request.getLockReason());
                    if(lockSlot.notGranted()) {
                        alerter.l7info(Options.prefixedBy(library, slot), "services.tape.library.discover.slot.busy", tapeService.getLockedExclusiveReason(slot));
                        continue;
                    }
                    String barcode = mapOccupiedNormalSlots.get(physicalIndex);
                    TapeCartridge cartridge = discoverCartridge(slot, barcode, onlineLocation);
                    needDiscoveredSlotList.add(cartridge);
                } finally {
                    lockService.unlock(lockSlot);
                }
            }

            for (Integer physicalIndex : occupiedMailSlots) {
                TapeLibrarySlot slot = tapeLibraryService.getSlotByIndex(library, physicalIndex, TapeLibrarySlot.TYPE.MAIL_SLOT, request.isUseDesiredValues());
                LockContainer lockSlot = null;
                try {
                    lockSlot = tapeLibraryOperationService.lockExclusiveContainer(slot, request.getLockOwner(), request.getLockReason());
                    if(lockSlot.notGranted()) {
                        alerter.l7info(Options.prefixedBy(library, slot), "services.tape.library.discover.slot.busy", tapeService.getLockedExclusiveReason(slot));
                        continue;
                    }
                    String barcode = mapOccupiedMailSlots.get(physicalIndex);
                    TapeCartridge cartridge = discoverCartridge(slot, barcode, onlineLocation);
                    needDiscoveredSlotList.add(cartridge);
                } finally {
                    lockService.unlock(lockSlot);
                }
            }

            // The response holds only cartridges whose containers were locked; busy containers are
            // absent from both lists.
            return new DiscoverCartridgesByBarcodeResponse(needDiscoveredDriveList, needDiscoveredSlotList);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * calls method @see tapeCartridgeService.getByBarcode(barcode). If cartridge exist, it is moved into the container, else call createNewCartridge method
     * unreadable barcodes handles as null barcode
     *
     * @param container     location of physical cartridge
     * @param barcode       barcode of physical cartridge if it can be read - @see TapeCartridgeDiscoverService.discoverCartridgesByBarcodes
     * @param onlineLocation location set to an existing cartridge which has no location
     * @return TapeCartridge
     * @throws TapeCartridgeServiceException
     */
    private TapeCartridge discoverCartridge(TapeLibraryCartridgeContainer container, String barcode, TapeLocation onlineLocation)
            throws TapeCartridgeServiceException, TapeLibraryServiceException {
        // The container is passed through gr.reattach before its library and fields are read.
        container = gr.reattach(container);

        TapeCartridge cartridge;
        // A null barcode stands for one the library could not read. It always produces a new
        // cartridge whose barcode and name are null.
        if (barcode != null) {
            // Trimming makes " ABC1 " and "ABC1" resolve to the same stored cartridge; the trimmed
            // form is also the one logged.
            barcode = barcode.trim();
            cartridge = tapeCartridgeService.getByBarcode(barcode);
            if (cartridge != null) {
                // An existing cartridge is first ejected from the container it was recorded in.
                // From then on, the result of gr.reattach is used, and only then is the cartridge
                // bound to the new container.
                tapeCartridgeService.ejectCartridgeOutContainer(cartridge);
                cartridge = gr.reattach(cartridge);
                // The device becomes the container's library, and the previous container vid is
                // taken from this container.
                cartridge.setDevice(container.getLibrary()).setUpdated(new DateTime()).setPreviousContainerVid(InventoryTypeService.toVid(container));
                // An existing location is kept; only a cartridge with none receives the library's
                // location.
                if (cartridge.getLocation() == null) {
                    cartridge.setLocation(onlineLocation);
                }
                // A cleaning cartridge keeps its CLEANING status; every other status becomes
                // ONLINE.
                if (cartridge.getStatus() != TapeCartridge.TAPE_CARTRIDGE_STATUS.CLEANING) {
                    cartridge.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                }
                // The cartridge side of the link is set by container kind. A container that is
                // neither slot nor drive throws FeatureNotSupportedException, which
                // discoverCartridgesByBarcodes wraps.
                if (container instanceof TapeLibrarySlot) {
                    cartridge.setLibrarySlot((TapeLibrarySlot) container);
                } else if (container instanceof TapeLibraryDrive) {
                    cartridge.setLibraryDrive((TapeLibraryDrive) container);
                } else {
                    throw new FeatureNotSupportedException("supported such container" + container);
                }
                // The cartridge is saved and flushed first, and the saved instance is then linked
                // from the container, so the container refers to the stored cartridge.
                cartridge = gr.saveAndFlush(cartridge);
                container.setInsertedCartridge(cartridge);
                gr.saveAndFlush(container);
                alerter.l7info(Options.prefixedBy(container.getLibrary(), container), "services.tape.library.discover.existed.cartridge.with.barcode", barcode, cartridge.toString());
            } else {
                cartridge = createNewCartridge(container, barcode);
            }
        } else {
            cartridge = createNewCartridge(container, null);
        }
        // Both branches end in gr.reattach, so the caller receives the cartridge through the same
        // call whichever branch produced it.
        return gr.reattach(cartridge);
    }

    /**
     * create new tape cartridge and inserts into container
     *
     * @param container location of cartridge
     * @param barcode   barcode of physical cartridge if it can be read
     * @return created TapeCartridge
     * @throws TapeCartridgeServiceException
     */
    private TapeCartridge createNewCartridge(TapeLibraryCartridgeContainer container, String barcode)
            throws TapeCartridgeServiceException {
        try {
            container = gr.reattach(container);

            TapeLibrary library = gr.reattach(container.getLibrary());
            // Name and barcode come from the same value, so an unreadable barcode gives a
            // cartridge with null name and barcode. Location and default media pool come from the
            // library. The cartridge starts NEW, OK and ONLINE, with added and updated set to the
            // current time.
            TapeCartridge cartridge = new TapeCartridge()
                    .setName(barcode)
                    .setBarcode(barcode)
                    .setDevice(library)
                    .setLocation(library.getLocation())
                    .setMediaPool(library.getDefaultMediaPool())
                    .setState(TapeCartridge.TAPE_CARTRIDGE_STATE.NEW)
                    .setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK)
                    .setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE)
                    .setAdded(new DateTime())
                    .setUpdated(new DateTime())
                    .setPreviousContainerVid(InventoryTypeService.toVid(container));
            // The cartridge is saved without a flush; the container's saveAndFlush that follows
            // links it to the container.
            cartridge = gr.save(cartridge);
            container.setInsertedCartridge(cartridge);
            gr.saveAndFlush(container);
            alerter.l7info(Options.prefixedBy(library, container), "services.tape.library.discover.new.cartridge.created",
                    barcode, cartridge.toString());
            return cartridge;
        } catch (Throwable t) {
            // Any failure is rethrown as TapeCartridgeServiceException.
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * inserts existed cartridge to container.
     * Name of cartridge is set to barcode only if cartridge has no name, barcode of cartridge is always replaced.
     *
     * @param cartridge         physical cartridge
     * @param barcode           barcode of physical cartridge if it can be read
     * @param container         location of physical cartridge
     * @param previousContainer location of physical cartridge from previous backup/discovering/inventory operation
     * @return physical tape cartridge in corresponding physical location
     */
    @Transactional(readOnly = false)
    public TapeCartridge insertCartridgeIntoContainer(TapeCartridge cartridge, String barcode, TapeLibraryCartridgeContainer container, TapeLibraryCartridgeContainer previousContainer) {
        // Only the cartridge goes through gr.reattach; container and previousContainer are used as
        // given.
        cartridge = gr.reattach(cartridge);
        cartridge.setDevice(container.getLibrary());
        cartridge.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
        // isEmpty treats null and "" alike, so a cartridge named "" also takes the barcode as its
        // name. A non-empty name is never overwritten.
        if (org.apache.commons.lang3.StringUtils.isEmpty(cartridge.getName())) {
            cartridge.setName(barcode);
        }
        // The barcode is replaced unconditionally, so passing null clears the stored barcode.
        cartridge.setBarcode(barcode);
        // Without a previous container, the previous vid is cleared rather than kept.
        cartridge.setPreviousContainerVid(previousContainer == null ? null : InventoryTypeService.toVid(previousContainer));
        cartridge.setUpdated(new DateTime());
        // Unlike discovery, both writes here are plain save calls with no flush.
        cartridge = gr.save(cartridge);
        container.setInsertedCartridge(cartridge);
        gr.save(container);
        return cartridge;
    }

    /**
     * clean cartridges of library which stay in neither slot nor drive:
     * cartridges which can be identified are marked offline, the others are removed.
     *
     * @param tapeLibrary specific library
     *
     * @throws TapeCartridgeServiceException
     */
    @Transactional(readOnly = false)
    public void cleanCartridgesWithoutStayInContainer(TapeLibrary tapeLibrary) throws TapeCartridgeServiceException {
        try {
            tapeLibrary = gr.reattach(tapeLibrary);
            // The default offline location may be null and is passed as is to both calls below.
            TapeLocation defaultOfflineLocation = tapeLibrary.getDefaultOfflineLocation() == null ? null : gr.reattach(tapeLibrary.getDefaultOfflineLocation());
            List<TapeCartridge> cartridges = tapeCartridgeService.getByDevice(tapeLibrary);

            List<TapeCartridge> offlineCartridges = new ArrayList<>();
            List<TapeCartridge> removedCartridges = new ArrayList<>();
            // Cartridges still linked to a slot or drive are left alone. Of the rest, those
            // accepted by canIdentify are marked offline and all others are removed. Example:
            // three cartridges on the library, one in a slot, one identifiable, one not. The first
            // is skipped, the second marked offline, the third removed.
            for (TapeCartridge cartridge : cartridges) {
                if ((cartridge.getLibrarySlot() != null) || (cartridge.getLibraryDrive() != null)) {
                    continue;
                }

                if (tapeCartridgeService.canIdentify(cartridge)) {
                    offlineCartridges.add(cartridge);
                } else {
                    removedCartridges.add(cartridge);
                }
            }
            // Both calls run even when their list is empty.
            tapeCartridgeService.markCartridgesAsOffline(offlineCartridges, defaultOfflineLocation);
            tapeCartridgeService.removeCartridges(removedCartridges, defaultOfflineLocation);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    /**
     * Refreshes status of tape cartridge with new param in one transaction.
     * Alarms of the cartridge are kept if keepAlarms is set.
     * @see TapeCartridgeDiscoverService#updateCartridgeHeader(TapeCartridge, PluginTapeCartridge)
     */
    @Transactional(readOnly = false)
    public TapeCartridge updateCartridgeHeader(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge, boolean keepAlarms)
            throws TapeCartridgeServiceException {
        // With keepAlarms true, state info and existing alarms are left as they are after a full
        // sync.
        return syncCartridgeHeader(cartridge, pluginCartridge, keepAlarms);
    }

    /** Refreshes status of tape cartridge in one transaction. */
    @Transactional(readOnly = false)
    public TapeCartridge updateCartridgeHeader(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge)
            throws TapeCartridgeServiceException {
        // This overload passes keepAlarms false, so a full sync resets state info to OK and clears
        // the cartridge's alarms.
        return syncCartridgeHeader(cartridge, pluginCartridge, false);
    }

    /**
     * There are three outcomes, tested in this order: UNKNOWN content, unreadable identity, full
     * sync. The first two return early without checking or writing UUIDs, and both set state info
     * to WARNING regardless of keepAlarms.
     */
    private TapeCartridge syncCartridgeHeader(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge, boolean keepAlarms)
            throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);

            // UNKNOWN content takes precedence even when the identity is also unreadable. An
            // EventError200 warning is raised for the device the cartridge is assigned to,
            // contents are converted from the plugin value, and the state is left unchanged.
            if (pluginCartridge.getContent() == TapeConstants.TAPE_CARTRIDGE_CONTENT.UNKNOWN) {
                alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError200(tapeService.getTapeDeviceByAssignedCartridge(cartridge), cartridge));
                cartridge.setContents(DtoHelperService.convertTo(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.class, pluginCartridge.getContent()))
                         .setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING);
                backfillBlockSize(cartridge);
                return gr.save(cartridge);
            }

            // For an unreadable identity, a warning is logged and an EventError481 alarm is raised
            // when an assigned device exists. Contents, state and UUIDs stay as stored.
            if (isIdentityUnreadable(pluginCartridge)) {
                alerter.l7warn(Options.prefixedBy(cartridge), "services.tape.cartridge.discover.identity.unreadable", StringUtils.toString(cartridge));
                TapeDevice assignedDevice = tapeService.getTapeDeviceByAssignedCartridge(cartridge);
                if (assignedDevice != null) {
                    alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError481(assignedDevice, cartridge));
                }
                cartridge.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING);
                backfillBlockSize(cartridge);
                return gr.save(cartridge);
            }

            // Both checks throw TapeCartridgeDiffIdentifierException on mismatch before anything
            // is written. The catch below wraps it, which is why checkAndUpdateBeforeScanning
            // inspects the cause.
            checkUuid(cartridge, pluginCartridge);
            checkPreviousUuid(cartridge, pluginCartridge);

            TapeCartridge.TAPE_CARTRIDGE_CONTENTS content = null;
            TapeCartridge.TAPE_CARTRIDGE_STATE state = null;
            // Once stored contents are SUPPORTED, they and the state are kept even if the plugin
            // now reports otherwise; the difference is only logged. Otherwise both follow the
            // plugin, for example EMPTY gives AVAILABLE and ALIEN gives ALIEN_DATA.
            if (TapeCartridge.TAPE_CARTRIDGE_CONTENTS.SUPPORTED == cartridge.getContents()) {
                content = cartridge.getContents();
                state = cartridge.getState();
                if (TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED != pluginCartridge.getContent()) {
                    alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.discover.diff.contents", pluginCartridge.getContent(), StringUtils.toString(cartridge));
                }
            } else {
                content = DtoHelperService.convertTo(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.class, pluginCartridge.getContent());
                state = getStateByPluginContentType(pluginCartridge.getContent());
            }

            // UUID and previous UUID are overwritten with the plugin values, which the checks
            // allowed only when equal or when the stored value was null. The type is derived from
            // the stored barcode, so a barcode matching the cleaning pattern gives CLEANING
            // whatever the access type.
            cartridge
                    .setUuid(pluginCartridge.getIdentifier().getUuid())
                    .setPreviousUuid(pluginCartridge.getIdentifier().getPreviousUuid())
                    .setType(convertCartridgeType(cartridge.getBarcode(), pluginCartridge.getAccessType()))
                    .setContents(content)
                    .setState(state)
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setCapacity(pluginCartridge.getCapacity())
                    .setFreeSpace(pluginCartridge.getFreeSpace());

            backfillBlockSize(cartridge);

            // Only a full sync with keepAlarms false resets state info to OK and clears the
            // cartridge's alarms.
            if (!keepAlarms) {
                cartridge.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK);
                alerter.clearAlarmsForItem(cartridge);
            }

            return gr.save(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    private boolean isIdentityUnreadable(PluginTapeCartridge pluginCartridge) {
        // The outcome is compared against UNREADABLE only; any other outcome, null included,
        // counts as readable.
        return TapeConstants.IDENTITY_READ_OUTCOME.UNREADABLE == pluginCartridge.getIdentityReadOutcome();
    }

    private void backfillBlockSize(TapeCartridge cartridge) {
        // Block size is filled once from the cartridge's device and never overwritten afterwards;
        // with no device it stays null.
        if (cartridge.getBlockSize() == null) {
            TapeDevice tapeDevice = gr.reattach(cartridge.getDevice());
            if (tapeDevice != null) {
                cartridge.setBlockSize(tapeDevice.getBlockSize());
            }
        }
    }

    /** Verifies UUID from plugin is equal to one, which stored in database. */
    private void checkUuid(TapeCartridge tapeCartridge, PluginTapeCartridge pluginCartridge)
            throws TapeCartridgeDiffIdentifierException {
        String physicalUuid = pluginCartridge.getIdentifier().getUuid();
        String dbUuid = tapeCartridge.getUuid();

        // A stored UUID of null accepts any non-null physical UUID, so a cartridge adopts the
        // first identity read from it. In every other case the null-safe equals must hold: stored
        // null with physical null passes; stored "u1" with physical null fails; stored "u1" with
        // physical "u2" fails.
        if ((dbUuid == null) && (physicalUuid != null)) {
            return;
        }
        if (!org.apache.commons.lang3.StringUtils.equals(dbUuid, physicalUuid)) {
            alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.discover.diff.uuid", physicalUuid, StringUtils.toString(tapeCartridge));
            throw new TapeCartridgeDiffIdentifierException(Lang.get("services.tape.reason.diff.uuid"));
        }
    }

    /** Verifies previousUUID from plugin is equal to one, which stored in database. */
    private void checkPreviousUuid(TapeCartridge tapeCartridge, PluginTapeCartridge pluginCartridge)
            throws TapeCartridgeDiffIdentifierException {
        String physicalPrevUuid = pluginCartridge.getIdentifier().getPreviousUuid();
        String databasePrevUuid = tapeCartridge.getPreviousUuid();

        // The same rule as checkUuid, applied to the previous UUID.
        if ((databasePrevUuid == null) && (physicalPrevUuid != null)) {
            return;
        }
        if (!org.apache.commons.lang3.StringUtils.equals(databasePrevUuid, physicalPrevUuid)) {
            alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.discover.diff.prev.uuid",
                    physicalPrevUuid, StringUtils.toString(tapeCartridge));
            throw new TapeCartridgeDiffIdentifierException(Lang.get("services.tape.reason.diff.prev.uuid"));
        }
    }

    private void updateCartridgeStateInCaseDiffIdentifier(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge) {
        // Failures are logged through alerter.error and not rethrown, so the caller still throws
        // its own TapeCartridgeDiffIdentifierException.
        try {
            // An unreadable identity leaves the cartridge untouched. Otherwise the cartridge is
            // first marked INACCESSIBLE through updateOnFailedAction.
            if (TapeConstants.IDENTITY_READ_OUTCOME.UNREADABLE == pluginCartridge.getIdentityReadOutcome()) {
                return;
            }
            cartridge = gr.reattach(cartridge);
            cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.INACCESSIBLE);
            // Backups are marked NOT_FOUND only for a verified, truly different identity. A
            // mismatch from any other read outcome stops after the INACCESSIBLE mark.
            if (!isVerifiedDifferentIdentity(cartridge, pluginCartridge)) {
                return;
            }
            tapeBackupService.updateTapeBackupStateInTapeCartridge(cartridge, Savepoint.CHECK_STATE.NOT_FOUND);
        } catch (Throwable e) {
            alerter.error(e);
        }
    }

    /** Identity was verified and the physical UUID differs from the stored one - this is different identity case.*/
    private boolean isVerifiedDifferentIdentity(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge) {
        // All three conditions must hold: outcome VERIFIED_ID, both UUIDs non-empty, and the two
        // differ. A stored null or "" UUID therefore never counts as a different identity.
        if (TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_ID != pluginCartridge.getIdentityReadOutcome()) {
            return false;
        }

        String physicalUuid = pluginCartridge.getIdentifier() == null ? null : pluginCartridge.getIdentifier().getUuid();
        return org.apache.commons.lang3.StringUtils.isNotEmpty(physicalUuid)
               && org.apache.commons.lang3.StringUtils.isNotEmpty(cartridge.getUuid())
               && !org.apache.commons.lang3.StringUtils.equals(cartridge.getUuid(), physicalUuid);
    }

    /**
     * Validates cartridge identity and refreshes cartridge header before scan.
     */
    public TapeCartridge checkAndUpdateBeforeScanning(TapeDevice device, Drive drive, TapeCartridge cartridge, PluginTapeCartridge pCartridge)
            throws TapeServiceException, TapeCartridgeDuplicatedException, TapeCartridgeDiffIdentifierException {

        // An empty drive is rejected before anything else, so no header is written for it.
        if (isEmptyDrive(pCartridge)) {
            alerter.l7info(Options.prefixedBy(device, drive, cartridge), "services.tape.cartridge.scan.getdriveinfo.empty");
            throw new TapeServiceException(Lang.get("services.tape.reason.scan.empty.drive"));
        }

        // An unreadable identity still refreshes the header with alarms kept, which in
        // syncCartridgeHeader sets WARNING and may raise an alarm, before the scan is refused.
        if (isIdentityUnreadable(pCartridge)) {
            updateCartridgeHeader(cartridge, pCartridge, true);
            alerter.l7info(Options.prefixedBy(device, drive, cartridge), "services.tape.cartridge.scan.identity.unreadable");
            throw new TapeServiceException(Lang.get("services.tape.reason.scan.identity.unreadable"));
        }

        String physicalCartridgeUuid = pCartridge.getIdentifier().getUuid();
        // With a non-empty physical UUID, that UUID must not appear on another online cartridge in
        // a different container, and must not be owned by another stored cartridge. An empty UUID
        // skips both checks.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(physicalCartridgeUuid)) {
            // The null excludeDevice plays no part in UUID lookups; all online cartridges are
            // searched.
            checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.UUID, drive, physicalCartridgeUuid, null);
            checkIdentityNotOwnedByAnotherCartridge(drive, cartridge, physicalCartridgeUuid);
        }

        try {
            // keepAlarms true keeps existing alarms and state info on a successful refresh.
            return updateCartridgeHeader(cartridge, pCartridge, true);

        } catch (Throwable t) {
            // An identity mismatch arrives as the cause of the wrapping exception. The cartridge
            // state is updated first, then a plain TapeCartridgeDiffIdentifierException with the
            // wrapper's message is thrown. Any other failure is rethrown as is.
            if (t.getCause() instanceof TapeCartridgeDiffIdentifierException) {
                updateCartridgeStateInCaseDiffIdentifier(cartridge, pCartridge);
                throw new TapeCartridgeDiffIdentifierException(t.getMessage());
            } else {
                throw t;
            }
        }
    }

    /** Throws exception in case identity was unreadable when scan completed. */
    public void checkScannedCartridgeWasRead(TapeDevice device, Drive drive, TapeCartridge cartridge, @N PluginTapeCartridge scanned)
            throws TapeServiceException {
        // A null scan result, or any outcome other than UNREADABLE, passes without error.
        if (scanned == null || !isIdentityUnreadable(scanned)) {
            return;
        }
        alerter.l7info(Options.prefixedBy(device, drive, cartridge), "services.tape.cartridge.scan.identity.unreadable");
        throw new TapeServiceException(Lang.get("services.tape.reason.scan.identity.unreadable"));
    }

    /** Raises duplicated error when the identity`s actual owner is another cartridge in the system. */
    private void checkIdentityNotOwnedByAnotherCartridge(Drive drive, TapeCartridge cartridge, String physicalUuid)
            throws TapeCartridgeDuplicatedException, TapeServiceException {
        // Only a cartridge with no stored UUID is checked here; one that has a UUID meets
        // checkUuid during the header update.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(cartridge.getUuid())) {
            return;
        }
        TapeCartridge owner = tapeCartridgeService.getByUuid(physicalUuid);
        // A different cartridge already holding this UUID is reported with the drive as first
        // container and that cartridge's current location as second.
        if ((owner != null) && !owner.getId().equals(cartridge.getId())) {
            alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.identity.owned.by.other", physicalUuid, StringUtils.toString(owner));
            throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.UUID, drive, tapeService.getCartridgeCurrentLocation(owner));
        }
    }

    public boolean isEmptyDrive(@N PluginTapeCartridge cartridge) {
        // A null cartridge or identifier means empty. Otherwise the drive counts as empty only
        // when content, access type, UUID, barcode and previous UUID are all null; capacity and
        // free space are not consulted. Example: a reply carrying only a barcode is not empty.
        if (cartridge == null) {
            return true;
        }
        PluginTapeCartridgeIdentifier identifier = cartridge.getIdentifier();
        if (identifier == null) {
            return true;
        }
        return cartridge.getContent() == null
               && cartridge.getAccessType() == null
               && identifier.getUuid() == null
               && identifier.getBarcode() == null
               && identifier.getPreviousUuid() == null;
    }

    @Transactional(readOnly = false)
    public TapeCartridge createNewInTapeDrive(TapeDrive drive, @N PluginTapeCartridge pluginCartridge)
            throws TapeCartridgeServiceException {
        try {
            drive = gr.reattach(drive);
            TapeCartridge newCartridge = null;
            // With plugin data, the cartridge takes identifiers, type, contents, derived state,
            // capacity and free space from it and starts OK. Without plugin data it starts NEW
            // with ERROR state info and no contents.
            if (pluginCartridge != null) {
                newCartridge = new TapeCartridge()
                     .setUuid(pluginCartridge.getIdentifier().getUuid())
                     .setPreviousUuid(pluginCartridge.getIdentifier().getPreviousUuid())
                     .setType(convertCartridgeType(getBarcode(pluginCartridge), pluginCartridge.getAccessType()))
                     .setContents(DtoHelperService.convertTo(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.class, pluginCartridge.getContent()))
                     .setState(getStateByPluginContentType(pluginCartridge.getContent()))
                     .setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK)
                     .setCapacity(pluginCartridge.getCapacity())
                     .setFreeSpace(pluginCartridge.getFreeSpace());
            } else {
                newCartridge = new TapeCartridge()
                     .setState(TapeCartridge.TAPE_CARTRIDGE_STATE.NEW)
                     .setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR);
            }

            // These settings apply in both branches: device, block size, location and default
            // media pool come from the drive, status is ONLINE, and added is the current time.
            newCartridge
                    .setDevice(drive)
                    .setBlockSize(drive.getBlockSize())
                    .setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE)
                    .setLocation(drive.getLocation())
                    .setMediaPool(drive.getDefaultMediaPool())
                    .setAdded(new DateTime());

            // The name falls back to the UUID when the barcode is null or empty; without plugin
            // data, both are null.
            String barcode = getBarcode(pluginCartridge);
            newCartridge.setBarcode(barcode);
            newCartridge.setName(!org.apache.commons.lang3.StringUtils.isEmpty(barcode) ? barcode : newCartridge.getUuid());

            newCartridge = gr.save(newCartridge);

            // The UNKNOWN check runs after the first save, so the EventError200 warning is raised
            // for the saved cartridge, which is then saved again with WARNING.
            if (TapeCartridge.TAPE_CARTRIDGE_CONTENTS.UNKNOWN == newCartridge.getContents()) {
                alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError200(drive, newCartridge));
                newCartridge.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING);
                newCartridge = gr.save(newCartridge);
            }

            return newCartridge;
        } catch (Throwable t) {
            // Any failure is rethrown as TapeCartridgeServiceException.
            throw new TapeCartridgeServiceException(t);
        }
    }

    private boolean detectCleaningCartridge(String barcode) {
        if (barcode != null) {
            // A barcode counts as cleaning only when it starts with one of the configured prefixes
            // and also ends with one of the configured suffixes; null never does.
            boolean isStartWith = com.company.product.services.tape.TapeConstants.CLEANING_CARTRIDGE_BARCODE_PREFIX.stream().anyMatch(barcode::startsWith);
            boolean isEndWith = com.company.product.services.tape.TapeConstants.CLEANING_CARTRIDGE_BARCODE_SUFFIX.stream().anyMatch(barcode::endsWith);
            return isStartWith && isEndWith;
        }
        return false;
    }

    private TapeCartridge.TAPE_CARTRIDGE_TYPE convertCartridgeType(String barcode, TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE accessType) {
        // Cleaning detection overrides the plugin's access type.
        if (detectCleaningCartridge(barcode)) {
            return TapeCartridge.TAPE_CARTRIDGE_TYPE.CLEANING;
        }
        return DtoHelperService.convertTo(TapeCartridge.TAPE_CARTRIDGE_TYPE.class, accessType);
    }

    /**
     * update existed cartridge which stays in tape drive
     *
     * @param cartridge         physical media cartridge
     * @param drive             tape drive
     * @param pluginTapeCartridge             info of physical cartridge read by plugin
     * @return updated tape cartridge
     */
    @Transactional(readOnly = false)
    public TapeCartridge updateCartridgeByStayInTapeDrive(@NN TapeCartridge cartridge, @NN TapeDrive drive, PluginTapeCartridge pluginTapeCartridge) throws TapeCartridgeServiceException {
        try {
            cartridge = gr.reattach(cartridge);
            drive = gr.reattach(drive);
            // The cartridge is ejected from its recorded container before its header is refreshed.
            tapeCartridgeService.ejectCartridgeOutContainer(cartridge);
            cartridge = gr.reattach(cartridge);
            // The two-argument update resets state info to OK and clears alarms on the full path.
            // An identity mismatch aborts this method, wrapped in TapeCartridgeServiceException.
            cartridge = updateCartridgeHeader(cartridge, pluginTapeCartridge);
            // Device and location then come from the drive, replacing whatever earlier discovery
            // had set.
            cartridge.setDevice(drive)
                    .setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE)
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            cartridge.setLocation(drive.getLocation());
            return gr.save(cartridge);
        } catch (Throwable t) {
            throw new TapeCartridgeServiceException(t);
        }
    }

    private TapeCartridge.TAPE_CARTRIDGE_STATE getStateByPluginContentType(TapeConstants.TAPE_CARTRIDGE_CONTENT content) {
        // null content gives NEW. EMPTY maps to AVAILABLE, ALIEN to ALIEN_DATA, SUPPORTED to
        // BACKUP_OLD and UNKNOWN to UNKNOWN. Any other constant throws
        // FeatureNotSupportedException.
        if (content == null) {
            return TapeCartridge.TAPE_CARTRIDGE_STATE.NEW;
        }
        switch (content) {
            case EMPTY: return TapeCartridge.TAPE_CARTRIDGE_STATE.AVAILABLE;
            case ALIEN: return TapeCartridge.TAPE_CARTRIDGE_STATE.ALIEN_DATA;
            case SUPPORTED: return TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_OLD;
            case UNKNOWN: return TapeCartridge.TAPE_CARTRIDGE_STATE.UNKNOWN;
            default:
                throw new FeatureNotSupportedException("unsupported content: " + content);
        }
    }

    private String getBarcode(PluginTapeCartridge pluginTapeCartridge) {
        // Returns null when there is no plugin cartridge or identifier, so createNewInTapeDrive
        // can call it with null plugin data.
        if (pluginTapeCartridge != null && pluginTapeCartridge.getIdentifier() != null) {
            return pluginTapeCartridge.getIdentifier().getBarcode();
        }
        return null;
    }
}
