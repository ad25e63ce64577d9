/*
 * Maps API-level tape drive calls, keyed by numeric id, onto TapeDriveService requests and builds
 * TapeDeviceDto views of drives. Action methods resolve the drive or cartridge, build a request
 * marked async, and hand it to the service. All but remove also mark the request user-initiated.
 * Every public method wraps any throwable in TapeDeviceManagementException. The read methods run
 * in read-only transactions and share toDto, which combines the drive's desired settings, its lock
 * status, any operation registered under the drive's vid, and its cartridge count.
 */
package com.company.product.services.tape.device.drive.facade;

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
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.call.AttachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DetachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.RemoveTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.facade.integration.TapeDeviceFacadeIntegration;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CommonUtils;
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

@Service
public class TapeDriveFacadeIntegration implements TapeDeviceFacadeIntegration {

    /**
     * Tape-specific alerter; here it only records failures of the cartridge queries in toDto.
     */
    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;
    /**
     * Resolves entities by class and id, and reattaches detached ones in toDto.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TapeDriveService tapeDriveService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private OperationService operationService;
    @Autowired
    private LockService lockService;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    /**
     * The request is async, so this returns once the service has accepted it; only failures up to
     * that point reach the caller as TapeDeviceManagementException.
     */
    @Override
    public void attach(Long id) throws TapeDeviceManagementException {
        try {
            AttachTapeDriveRequest request = new AttachTapeDriveRequest();
            request.setTapeDrive(getExistingDrive(id));
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.attach(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * The USER detach reason records that the user, not the system, took the drive offline.
     */
    @Override
    public void detach(Long id) throws TapeDeviceManagementException {
        try {
            DetachTapeDriveRequest request = new DetachTapeDriveRequest();
            request.setTapeDrive(getExistingDrive(id));
            request.setDetachReason(StateInfo.DETACH_REASON.USER).setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.detach(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * Starts discovery of a single drive, resolved and checked by getExistingDrive.
     */
    @Override
    public void refresh(Long id, boolean isFullRefresh) throws TapeDeviceManagementException {
        try {
            DiscoverTapeDriveRequest discoveryRequest = new DiscoverTapeDriveRequest().setTapeDrive(getExistingDrive(id));
            discoveryRequest.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.discover(discoveryRequest);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * Starts discovery of all drives with no id lookup, so only the service call itself can fail
     * here.
     */
    @Override
    public void refreshAll(boolean isFullRefresh) throws TapeDeviceManagementException {
        try {
            DiscoverAllTapeDriveRequest request = new DiscoverAllTapeDriveRequest();
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.discoverAll(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * Looks the drive up with gr.get directly, without the id and null checks that
     * getExistingDrive applies to the other actions.
     */
    @Override
    public void rollback(Long id) throws TapeDeviceManagementException {
        try {
            tapeDriveService.rollback(gr.get(TapeDrive.class, id));
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * Asks the service whether the drive can be removed and returns the items that block removal
     * and the owning job as a DTO.
     */
    @Override
    public OperationCheckResponseDto canRemove(Long id) throws TapeDeviceManagementException {
        try {
            OperationCheckResponse response = tapeDriveService.canRemove(getExistingDrive(id));
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * Only async is set on this request; the initiator is left as the request's default.
     */
    @Override
    public void remove(Long id) throws TapeDeviceManagementException {
        try {
            RemoveTapeDriveRequest request = new RemoveTapeDriveRequest().setTapeDrive(getExistingDrive(id));
            request.setAsync(true);
            tapeDriveService.remove(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * The id here is a cartridge id, not a drive id; the scan operation finds the drive from the
     * cartridge assigned to it.
     */
    @Override
    public void scanCartridge(Long id) throws TapeDeviceManagementException {
        try {
            ScanTapeCartridgeRequest request = new ScanTapeCartridgeRequest().setTapeCartridge(tapeCartridgeService.getExistingCartridge(id));
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.scan(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * The API erase type is converted to the request's ERASE_TYPE enum before the request is
     * built.
     */
    @Override
    public void eraseCartridge(Long id, ApiConstants.TAPE_ERASE_TYPE type) throws TapeDeviceManagementException {
        try {
            EraseTapeCartridgeRequest request = new EraseTapeCartridgeRequest().
                    setTapeCartridge(tapeCartridgeService.getExistingCartridge(id)).
                    setEraseType(DtoHelperService.convertTo(AbstractTapeDeviceRequest.ERASE_TYPE.class, type));
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.erase(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * Each drive goes through toDto, so every drive costs its own lock status, operation and
     * cartridge queries.
     */
    @Override
    @Transactional(readOnly = true)
    public List<TapeDeviceDto> getDevices() throws TapeDeviceManagementException {
        try {
            List<TapeDrive> drives = gr.getAll(TapeDrive.class);
            return drives.stream().map(this::toDto).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public TapeDeviceDto getDeviceInfo(Long id) throws TapeDeviceManagementException {
        try {
            TapeDrive tapeDrive = getExistingDrive(id);
            return toDto(tapeDrive);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    /**
     * Casts the reattached device to TapeDrive, so a device of another type fails with a
     * ClassCastException. Cartridge count failures are logged and do not fail the DTO.
     */
    @Transactional(readOnly = true)
    @Override
    public TapeDeviceDto toDto(TapeDevice tapeDevice) {
        TapeDrive tapeDrive = (TapeDrive) gr.reattach(tapeDevice);
        LockedStatus lockedStatus = lockService.getLockedStatus(tapeDrive);
        // Looks up the operation registered under this drive's vid; null when none is running,
        // which the progress fields below handle.
        Operation operation = operationService.getUnique(InventoryTypeService.toVid(tapeDrive));
        TapeLocation location = tapeDrive.getLocationDesired();
        TapeLocation offlineLocation = tapeDrive.getDefaultOfflineLocationDesired();
        TapeMediaPool mediaPool = tapeDrive.getDefaultMediaPoolDesired();
        Alert alert = tapeDrive.getStateInfo().getAlert();
        // Taken once so the relative operation start is measured against a single instant.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // These defaults stay in the DTO when either cartridge query throws, giving a count of 0
        // and no cartridge id or name.
        int tapeCount = 0;
        TapeCartridge onlyOneCartridge = null;
        try {
            tapeCount = tapeCartridgeService.countCartridges(tapeDrive);
            onlyOneCartridge = tapeCartridgeService.getOnlyOneByDevice(tapeDrive);
        } catch (Throwable t) {
            alerter.error(t);
        }
        // wasDiscoveredOnce is the negation of createIsPending: a drive whose creation is still
        // pending gets wasCreated true and wasDiscoveredOnce false. With no running operation, the
        // start is null and both relative start and progress are 0.
        TapeDeviceDto dto = new TapeDeviceDto().
                setId(tapeDrive.getId()).setUuid(tapeDrive.getUuidDesired()).
                setVid(InventoryTypeService.toVid(tapeDrive)).setName(tapeDrive.getNameDesired()).setDeviceName(tapeDrive.getDeviceNameDesired()).setPath(tapeDrive.getPathDesired()).
                setTransporterId(tapeDrive.getAssignedTransporterDesired().getId()).setTransporterName(tapeDrive.getAssignedTransporterDesired().getName()).
                setType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_STANDALONE_DRIVE).setCompression(DtoHelperService.convertTo(ApiConstants.TAPE_COMPRESSION.class, tapeDrive.getCompressionDesired())).
                setBlockSize(tapeDrive.getBlockSize()).setLocationId(CommonUtils.getId(location)).setLocationName(CommonUtils.getName(location)).setMediaPoolId(CommonUtils.getId(mediaPool)).setMediaPoolName(CommonUtils.getName(mediaPool)).
                setOfflineLocationId(CommonUtils.getId(offlineLocation)).setOfflineLocationName(CommonUtils.getName(offlineLocation)).setTapeCartridgeCount(tapeCount).setAttached(tapeDrive.getStateInfo().getAttached()).
                setState(DtoHelperService.convertTo(ApiConstants.STATE.class, tapeDrive.getStateInfo().getState())).setStatus(DtoHelperService.convertTo(TapeDeviceDto.STATUS.class, tapeDrive.getStateInfo().getStatus())).
                setChangeStatus(DtoHelperService.convertTo(TapeDeviceDto.CHANGE_STATUS.class, tapeDrive.getStateInfo().getChangeStatus())).
                setWasCreated(tapeDrive.getStateInfo().getChangeStatus().createIsPending()).
                setWasEdited(tapeDrive.getStateInfo().getChangeStatus().changeIsPending()).
                setWasDiscoveredOnce(!tapeDrive.getStateInfo().getChangeStatus().createIsPending()).
                setPreventModification(false).
                setLockedShared(lockedStatus.isShared()).
                setLockedExclusive(lockedStatus.isExclusive()).
                setLockReasons(dtoHelperService.getLockReasons(lockedStatus)).
                setOperationStart(operation == null ? null : operation.getCreateTime()).
                setOperationStartRelative(operation == null ? 0 : RenderingUtils.msRelative(operation.getCreateTime(), now)).
                setProgress(operation == null ? 0 : operation.getProgressListener().getCurrentProgress());
        // Cartridge id and name are filled only when the service returns a single cartridge for
        // the drive; otherwise they stay unset.
        if (onlyOneCartridge != null) {
            dto.setTapeCartridgeId(onlyOneCartridge.getId());
            dto.setTapeCartridgeName(onlyOneCartridge.getName());
        }
        // Alert fields are set only when the drive's state carries an alert; otherwise they stay
        // unset in the DTO.
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode()).setAlertTitle(tapeDrive.getStateInfo().getAlert().getTitle()).setAlertDescription(tapeDrive.getStateInfo().getAlert().getDescription());
        }
        return dto;
    }

    /**
     * Rejects an invalid id first, then a missing drive; both failures are thrown through
     * ValidationUtils with a message key, and the calling method wraps them.
     */
    private TapeDrive getExistingDrive(Long id) {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        TapeDrive tapeDrive = gr.get(TapeDrive.class, id);
        ValidationUtils.assertNotNull(tapeDrive, "common.no.item");
        return tapeDrive;
    }
}
