/*
 * Turns user commands on tape libraries and their cartridges, given by id, into request objects
 * for TapeLibraryService, and builds TapeDeviceDto views of libraries. Each command resolves the
 * entity first, through getExistingTapeLibrary or the cartridge service, then fills a request,
 * mostly flagged async and user-initiated, and passes it on. Any Throwable is wrapped in
 * TapeDeviceManagementException. The read methods all go through toDto, which reattaches the
 * entity and merges lock status, the running operation, the alert, locations, the media pool and
 * counts into one DTO.
 */
package com.company.product.services.tape.device.library.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Alert;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.facade.integration.TapeDeviceFacadeIntegration;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.call.AttachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.ChangeSlotTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.DetachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.RemoveTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Facade implementation for operating on TapeLibrary objects.
 *
 */
@Service
public class TapeLibraryFacadeIntegration implements TapeDeviceFacadeIntegration {

    /**
     * Used only in toDto, to report failed count lookups instead of letting them fail the whole
     * view.
     */
    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;
    /**
     * Generic entity resolver: loads libraries by class and id, loads all libraries for
     * getDevices, and reattaches devices in toDto.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TapeLibraryService tapeLibraryService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private OperationService operationService;
    @Autowired
    private LockService lockService;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Long id) throws TapeDeviceManagementException {

        // Catching Throwable means that id validation failures from getExistingTapeLibrary, as
        // well as service errors, reach the caller as TapeDeviceManagementException with the
        // original cause.
        try {
            AttachTapeLibraryRequest request = new AttachTapeLibraryRequest();
            request.setTapeLibrary(getExistingTapeLibrary(id));
            // The request is flagged asynchronous and user-initiated before it goes to the
            // service; most command methods below repeat this pattern.
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            this.tapeLibraryService.attach(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void detach(Long id) throws TapeDeviceManagementException {

        try {
            DetachTapeLibraryRequest request = new DetachTapeLibraryRequest();
            request.setTapeLibrary(getExistingTapeLibrary(id));
            // Besides the async flag and the user initiator, detach also records USER as the
            // detach reason.
            request.setDetachReason(StateInfo.DETACH_REASON.USER).setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            this.tapeLibraryService.detach(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh(Long id, boolean isFullRefresh) throws TapeDeviceManagementException {

        try {
            DiscoverTapeLibraryRequest discoveryRequest = new DiscoverTapeLibraryRequest().setTapeLibrary(getExistingTapeLibrary(id));
            discoveryRequest.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            // A true isFullRefresh selects FULL discovery and false selects AUTO, so a caller that
            // only wants a light refresh passes false.
            discoveryRequest.setType(isFullRefresh ? DiscoverTapeLibraryRequest.TYPE.FULL : DiscoverTapeLibraryRequest.TYPE.AUTO);
            this.tapeLibraryService.discover(discoveryRequest);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshAll(boolean isFullRefresh) throws TapeDeviceManagementException {

        try {
            DiscoverAllTapeLibraryRequest request = new DiscoverAllTapeLibraryRequest();
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            // Discovery over all libraries reuses the TYPE enum of the single-library request,
            // with the same true-to-FULL, false-to-AUTO mapping.
            request.setType(isFullRefresh ? DiscoverTapeLibraryRequest.TYPE.FULL : DiscoverTapeLibraryRequest.TYPE.AUTO);
            this.tapeLibraryService.discoverAll(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rollback(Long id) throws TapeDeviceManagementException {

        try {
            // The library is loaded with gr.get directly rather than through
            // getExistingTapeLibrary, so the id check and the not-null check in that helper are
            // not applied at this step.
            this.tapeLibraryService.rollback(gr.get(TapeLibrary.class, id));
            // The rollback is followed by a full, asynchronous discovery of the same library. An
            // exception from refresh is already a TapeDeviceManagementException and gets wrapped a
            // second time by the catch below.
            this.refresh(id, true);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OperationCheckResponseDto canRemove(Long id) throws TapeDeviceManagementException {

        try {
            // The service's check result is reduced to its blocking items and owning job, which
            // DtoHelperService turns into the API response.
            OperationCheckResponse response = this.tapeLibraryService.canRemove(getExistingTapeLibrary(id));
            return this.dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(Long id) throws TapeDeviceManagementException {

        try {
            RemoveTapeLibraryRequest request = new RemoveTapeLibraryRequest().setTapeLibrary(getExistingTapeLibrary(id));
            // Unlike the other commands, removal sets only the async flag and no initiator.
            request.setAsync(true);
            this.tapeLibraryService.remove(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void scanCartridge(Long id) throws TapeDeviceManagementException {

        try {
            // The id here is a cartridge id, not a library id; the cartridge service resolves it
            // before the scan request is built.
            ScanTapeCartridgeRequest request = new ScanTapeCartridgeRequest().setTapeCartridge(this.tapeCartridgeService.getExistingCartridge(id));
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            this.tapeLibraryService.scan(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * Moves the cartridge into the normal slot of that index of the library holding it.
     */
    public void changeSlot(Long cartridgeId, int toSlotIndex) throws TapeDeviceManagementException {
        try {
            TapeCartridge cartridge = this.tapeCartridgeService.getExistingCartridge(cartridgeId);
            // The target library is the one the cartridge is assigned to. The slot index is then
            // resolved inside that library among NORMAL_SLOT slots only, so index 3 means the
            // library's third-indexed normal slot, not some other slot type.
            TapeLibrary library = this.tapeLibraryService.getByAssignedCartridge(cartridge);
            ChangeSlotTapeCartridgeRequest request = new ChangeSlotTapeCartridgeRequest().setTapeCartridge(cartridge)
                    .setToSlot(this.tapeLibraryService.getSlotByIndex(library, toSlotIndex, TapeLibrarySlot.TYPE.NORMAL_SLOT));
            // This request is not flagged async; it is only marked as user-initiated.
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            this.tapeLibraryService.changeSlot(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void eraseCartridge(Long id, ApiConstants.TAPE_ERASE_TYPE type) throws TapeDeviceManagementException {

        try {
            // The API erase type is mapped onto the request's ERASE_TYPE enum by
            // DtoHelperService.convertTo before the cartridge is attached to the request.
            EraseTapeCartridgeRequest request = new EraseTapeCartridgeRequest().setTapeCartridge(this.tapeCartridgeService.getExistingCartridge(id)).setEraseType(DtoHelperService.convertTo(AbstractTapeDeviceRequest.ERASE_TYPE.class, type));
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            this.tapeLibraryService.erase(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<TapeDeviceDto> getDevices() throws TapeDeviceManagementException {

        try {
            // Every library is mapped through toDto. An empty table yields an empty list, and an
            // exception from any one toDto call aborts the whole list and is wrapped.
            List<TapeLibrary> libraries = this.gr.getAll(TapeLibrary.class);
            return libraries.stream().map(this::toDto).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public TapeDeviceDto getDeviceInfo(Long id) throws TapeDeviceManagementException {

        try {
            // The id is validated and the library must exist; otherwise the assertion failure is
            // wrapped and thrown.
            TapeLibrary tapeLibrary = getExistingTapeLibrary(id);
            return toDto(tapeLibrary);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public TapeDeviceDto toDto(TapeDevice tapeDevice) {

        // The device is reattached through the resolver and cast to TapeLibrary; passing a
        // TapeDevice of another kind throws ClassCastException.
        TapeLibrary tapeLibrary = (TapeLibrary) gr.reattach(tapeDevice);

        LockedStatus lockedStatus = this.lockService.getLockedStatus(tapeLibrary);
        // The current operation is looked up by the library's vid. When none exists, the DTO gets
        // a null start time and 0 for both the relative start and the progress.
        Operation operation = this.operationService.getUnique(InventoryTypeService.toVid(tapeLibrary));
        Alert alert = tapeLibrary.getStateInfo().getAlert();

        TapeLocation location = tapeLibrary.getLocationDesired();
        TapeLocation offlineLocation = tapeLibrary.getDefaultOfflineLocationDesired();
        TapeMediaPool mediaPool = tapeLibrary.getDefaultMediaPoolDesired();
        // A single timestamp taken here serves as the reference for the operation's relative start
        // time.
        DateTime now = DatetimeUtils.getCurrentDatetime();

        // These defaults remain if the lookups below fail: the DTO then reports 0 cartridges and
        // no cartridge id or name.
        int tapeCount = 0;
        TapeCartridge onlyOneCartridge = null;

        // Both lookups share one try block, so if countCartridges throws, getOnlyOneByDevice is
        // skipped and both defaults are kept. The error goes to the alerter instead of failing the
        // view.
        try {
            tapeCount = this.tapeCartridgeService.countCartridges(tapeLibrary);
            onlyOneCartridge = this.tapeCartridgeService.getOnlyOneByDevice(tapeLibrary);
        } catch (Throwable t) {
            alerter.error(t);
        }

        // wasCreated is createIsPending and wasDiscoveredOnce is its negation, so exactly one of
        // them is true. preventModification is always false here. operationStartRelative is the
        // milliseconds from the operation's create time to now, as computed by
        // RenderingUtils.msRelative.
        TapeDeviceDto dto = new TapeDeviceDto().setId(tapeLibrary.getId()).setVid(InventoryTypeService.toVid(tapeLibrary)).setName(tapeLibrary.getNameDesired()).setDeviceName(tapeLibrary.getDeviceNameDesired()).setUuid(tapeLibrary.getUuidDesired()).setPath(tapeLibrary.getPathDesired()).setTransporterId(tapeLibrary.getAssignedTransporterDesired().getId()).setTransporterName(tapeLibrary.getAssignedTransporterDesired().getName()).setType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY).setCompression(DtoHelperService.convertTo(ApiConstants.TAPE_COMPRESSION.class, tapeLibrary.getCompressionDesired())).setBlockSize(tapeLibrary.getBlockSize()).setLocationId(location == null ? null : location.getId()).setLocationName(location == null ? null : location.getName()).setOfflineLocationId(offlineLocation == null ? null : offlineLocation.getId()).setOfflineLocationName(offlineLocation == null ? null : offlineLocation.getName()).setMediaPoolId(mediaPool == null ? null : mediaPool.getId()).setMediaPoolName(mediaPool == null ? null : mediaPool.getName()).setTapeCartridgeCount(tapeCount).setAttached(tapeLibrary.getStateInfo().getAttached()).setState(DtoHelperService.convertTo(ApiConstants.STATE.class, tapeLibrary.getStateInfo().getState())).setStatus(DtoHelperService.convertTo(TapeDeviceDto.STATUS.class, tapeLibrary.getStateInfo().getStatus())).setChangeStatus(DtoHelperService.convertTo(TapeDeviceDto.CHANGE_STATUS.class, tapeLibrary.getStateInfo().getChangeStatus())).setWasCreated(tapeLibrary.getStateInfo().getChangeStatus().createIsPending()).setWasEdited(tapeLibrary.getStateInfo().getChangeStatus().changeIsPending()).setWasDiscoveredOnce(!tapeLibrary.getStateInfo().getChangeStatus().createIsPending()).setPreventModification(false)
            .setLockedShared(lockedStatus.isShared()).setLockedExclusive(lockedStatus.isExclusive()).setLockReasons(this.dtoHelperService.getLockReasons(lockedStatus)).setOperationStart(operation == null ? null : operation.getCreateTime()).setOperationStartRelative(operation == null ? 0 : RenderingUtils.msRelative(operation.getCreateTime(), now)).setProgress(operation == null ? 0 : operation.getProgressListener().getCurrentProgress());

        // Slot and drive counts are fetched with the flag false. A failure in countSlots also
        // skips countDrives, so neither count is set on the DTO, and the error is only reported
        // through the alerter.
        try {
            dto.setSlotCount(this.tapeLibraryService.countSlots(tapeLibrary, false));
            dto.setDriveCount(this.tapeLibraryService.countDrives(tapeLibrary, false));
        } catch (Throwable t) {
            alerter.error(t);
        }

        // The cartridge id and name are filled only when getOnlyOneByDevice returned a cartridge
        // and the lookup did not fail.
        if (onlyOneCartridge != null) {
            dto.setTapeCartridgeId(onlyOneCartridge.getId()).setTapeCartridgeName(onlyOneCartridge.getName());
        }

        // Alert fields are set only when the state info carries an alert; otherwise they stay
        // unset on the DTO.
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode()).setAlertTitle(tapeLibrary.getStateInfo().getAlert().getTitle()).setAlertDescription(tapeLibrary.getStateInfo().getAlert().getDescription());
        }

        return dto;

    }

    /**
     * Shared lookup for the library-based commands and for getDeviceInfo. It fails through
     * ValidationUtils with a message key instead of returning null, and the callers wrap that
     * failure in TapeDeviceManagementException.
     */
    private TapeLibrary getExistingTapeLibrary(Long id) {

        // An id rejected by ValidationUtils fails with the key common.error.valid.id and the
        // argument "id", before any load is attempted.
        ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
        TapeLibrary library = this.gr.get(TapeLibrary.class, id);
        // A well-formed id with no matching library fails here with common.no.item, so callers
        // never receive null.
        ValidationUtils.assertNotNull(library, "common.no.item");
        return library;
    }
}
