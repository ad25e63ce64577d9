/*
 * Keeps tape activity records in step with tape drive and tape library jobs. Each Started event
 * for a scan, erase, read or write builds an ActivityTape keyed by the event's operation UUID and
 * creates a RUNNING activity of type TAPE whose display name is built from the action, the
 * cartridge and the device. Later Succeeded, Stopped and Failed events, and the read-finish event,
 * find that record by the same UUID and move the activity to COMPLETED, STOPPED or FAILED. The
 * Started event must therefore come first; a status event for an unknown UUID is only logged. The
 * public methods serve the activity layer: starting or stopping a scan, building the record,
 * describing it, removing it and cleaning up after a crash.
 */
package com.company.product.services.activity.core.integration.tape.service;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.tape.model.ActivityTape;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeRemovedEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.TapeReadActivityFinishEvent;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveEraseCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveEraseCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveEraseCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeStoppedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeStoppedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeStoppedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityTapeService {

    /**
     * The alerter selected by the "AlerterTape" qualifier. It is used both for listener
     * registration and for the error logged when a status event matches no record.
     */
    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;

    /**
     * Generic persistence access. It is used here to look up, save, reattach and remove
     * ActivityTape, TapeCartridge and Activity entities.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private TapeLibraryService tapeLibraryService;

    @Autowired
    private TapeDriveService tapeDriveService;

    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    /**
     * Runs after field injection, so alerter is already set when this instance is passed to it.
     */
    @PostConstruct
    private void init() {
        this.alerter.addListenersForInstance(this);
    }

    /**
     * Opens the activity for a drive scan. The activity is created RUNNING and tied to the event's
     * operation UUID; the later scan events for the same UUID close it.
     */
    @EventListener
    private void onTapeDriveScanCartridgeStartedEvent(TapeDriveScanCartridgeStartedEvent event)
            throws ActivityTapeServiceException {
        // Any Throwable, errors included, is wrapped in ActivityTapeServiceException. Every
        // handler below follows the same pattern, so callers of a listener see one exception type.
        try {
            createActivity(event, Lang.get("activity.tape.scanning"), ActivityTape.RUN_TYPE.SCAN);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Marks the scan activity with the same operation UUID as COMPLETED. No reason text is passed,
     * so the activity's reason is set from null.
     */
    @EventListener
    private void onTapeDriveScanCartridgeSucceededEvent(TapeDriveScanCartridgeSucceededEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Marks the matching activity STOPPED, again with no reason text.
     */
    @EventListener
    private void onTapeDriveScanCartridgeStoppedEvent(TapeDriveScanCartridgeStoppedEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Marks the matching activity FAILED and stores the event's description as the reason.
     */
    @EventListener
    private void onTapeDriveScanCartridgeFailedEvent(TapeDriveScanCartridgeFailedEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Erase uses the same create-then-update flow as scan, with the erasing label and the ERASE
     * run type.
     */
    @EventListener
    private void onTapeDriveEraseCartridgeStartedEvent(TapeDriveEraseCartridgeStartedEvent event)
            throws ActivityTapeServiceException {
        try {
            createActivity(event, Lang.get("activity.tape.erasing"), ActivityTape.RUN_TYPE.ERASE);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveEraseCartridgeSucceededEvent(TapeDriveEraseCartridgeSucceededEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveEraseCartridgeFailedEvent(TapeDriveEraseCartridgeFailedEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Read activities are also closed by onTapeReadActivityFinishEvent, which checks the run type
     * and the current status before it updates anything.
     */
    @EventListener
    private void onTapeDriveReadCartridgeStartedEvent(TapeDriveReadCartridgeStartedEvent event)
            throws ActivityTapeServiceException {
        try {
            createActivity(event, Lang.get("activity.tape.reading"), ActivityTape.RUN_TYPE.READ);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveReadCartridgeSucceededEvent(TapeDriveReadCartridgeSucceededEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveReadCartridgeStoppedEvent(TapeDriveReadCartridgeStoppedEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveReadCartridgeFailedEvent(TapeDriveReadCartridgeFailedEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Write uses the same create-then-update flow, with the writing label and the WRITE run type.
     */
    @EventListener
    private void onTapeDriveWriteCartridgeStartedEvent(TapeDriveWriteCartridgeStartedEvent event)
            throws ActivityTapeServiceException {
        try {
            createActivity(event, Lang.get("activity.tape.writing"), ActivityTape.RUN_TYPE.WRITE);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveWriteCartridgeSucceededEvent(TapeDriveWriteCartridgeSucceededEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveWriteCartridgeStoppedEvent(TapeDriveWriteCartridgeStoppedEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeDriveWriteCartridgeFailedEvent(TapeDriveWriteCartridgeFailedEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * The library variants mirror the drive handlers one to one. They use the same labels, run
     * types and status mapping, since only the event class differs.
     */
    @EventListener
    private void onTapeLibraryDriveScanCartridgeStartedEvent(TapeLibraryScanCartridgeStartedEvent event)
            throws ActivityTapeServiceException {
        try {
            createActivity(event, Lang.get("activity.tape.scanning"), ActivityTape.RUN_TYPE.SCAN);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeLibraryDriveScanCartridgeActionSucceededEvent(TapeLibraryScanCartridgeSucceededEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeLibraryDriveScanCartridgeStoppedEvent(TapeLibraryScanCartridgeStoppedEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Library erase start: it creates an ERASE activity exactly as the drive erase handler does.
     */
    @EventListener
    private void onTapeLibraryDriveEraseCartridgeStartedEvent(TapeLibraryEraseCartridgeStartedEvent event)
            throws ActivityTapeServiceException {
        try {
            createActivity(event, Lang.get("activity.tape.erasing"), ActivityTape.RUN_TYPE.ERASE);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeLibraryDriveScanCartridgeFailedEvent(TapeLibraryScanCartridgeFailedEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeLibraryDriveEraseCartridgeActionSucceededEvent(TapeLibraryEraseCartridgeSucceededEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeLibraryDriveEraseCartridgeFailedEvent(TapeLibraryEraseCartridgeFailedEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeLibraryDriveReadCartridgeStartedEvent(TapeLibraryReadCartridgeStartedEvent event)
            throws ActivityTapeServiceException {
        try {
            createActivity(event, Lang.get("activity.tape.reading"), ActivityTape.RUN_TYPE.READ);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeLibraryDriveReadCartridgeActionSucceededEvent(TapeLibraryReadCartridgeSucceededEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeLibraryDriveReadCartridgeStoppedEvent(TapeLibraryReadCartridgeStoppedEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeLibraryDriveReadCartridgeFailedEvent(TapeLibraryReadCartridgeFailedEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeLibraryDriveWriteCartridgeStartedEvent(TapeLibraryWriteCartridgeStartedEvent event)
            throws ActivityTapeServiceException {
        try {
            createActivity(event, Lang.get("activity.tape.writing"), ActivityTape.RUN_TYPE.WRITE);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeLibraryDriveWriteCartridgeActionSucceededEvent(TapeLibraryWriteCartridgeSucceededEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeLibraryDriveWriteCartridgeFailedEvent(TapeLibraryWriteCartridgeFailedEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.FAILED, event.getDescription());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    @EventListener
    private void onTapeLibraryDriveWriteCartridgeStoppedEvent(TapeLibraryWriteCartridgeStoppedEvent event)
            throws ActivityTapeServiceException {
        try {
            doUpdateStatus(event, Activity.STATUS.STOPPED, null);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Deletes every ActivityTape whose tapeCartridgeId equals the event's lParam, so records do
     * not keep pointing at a removed cartridge. Failures are wrapped in
     * TapeLibraryServiceException, not ActivityTapeServiceException.
     */
    @EventListener
    public void onTapeCartridgeRemovedEvent(TapeCartridgeRemovedEvent event)
            throws TapeLibraryServiceException {
        try {
            this.gr.removeByAttribute(ActivityTape.class, null, "tapeCartridgeId", event.getLParam());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Creates the generic activity that owns activityTape. It is always type TAPE, status RUNNING
     * and timestamped now; the initiator and the user id come from the triggering event.
     */
    private void createNewActivity(ActivityTape activityTape,
            String tapeActivityName,
            Activity.INITIATOR initiator,
            Long userId) throws ActivityServiceException, AuthenticationServiceException {
        this.activityService.createNew(tapeActivityName,
                Activity.TYPE.TAPE,
                Activity.STATUS.RUNNING,
                DatetimeUtils.getCurrentDatetime(),
                activityTape,
                initiator,
                userId);
    }

    /**
     * Returns the localized "drive" fragment for a cartridge sitting in a library drive. It
     * returns an empty string when getLibraryDrive is null, so the activity name then has no drive
     * part.
     */
    private String getTapeDriveName(TapeCartridge tapeCartridge) {
        TapeLibraryDrive tapeLibraryDrive = tapeCartridge.getLibraryDrive();
        return tapeLibraryDrive == null ?
                "" : Lang.get("activity.tape.name.drive", tapeLibraryDrive.getName());
    }

    private void doUpdateStatus(AbstractTapeEvent event,
            Activity.STATUS status,
            @N String description) throws ActivityTapeServiceException {
        updateStatus(event.getOperationUuid(), status, description);
    }

    /**
     * Closes a read activity from a job-level finish event. It maps the job outcome, not the event
     * class, to a status.
     */
    @EventListener
    private void onTapeReadActivityFinishEvent(TapeReadActivityFinishEvent event)
            throws ActivityTapeServiceException {
        try {
            ActivityTape activityTapeRun = gr.getSingleByAttribute(
                    ActivityTape.class,
                    null,
                    "operationUuid",
                    event.getOperationUuid());
            // Ignores unknown UUIDs and any run type other than READ. For example, a finish event
            // whose UUID belongs to a SCAN record returns here with no change.
            if (activityTapeRun == null
                    || ActivityTape.RUN_TYPE.READ != activityTapeRun.getRunType()) {
                return;
            }
            Activity activity = activityTapeRun.getActivity();
            // Only an activity still in one of the RUNNING_STATUS states is updated. A read
            // already closed by a Succeeded, Stopped or Failed event is not overwritten by a later
            // finish event.
            if (activity == null
                    || !Activity.STATUS.RUNNING_STATUS.contains(activity.getStatus())) {
                return;
            }
            this.activityService.update(activity.getId(),
                    toActivityStatus(event.getOutcome()),
                    event.getReason(),
                    DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Maps a job outcome to an activity status: OK gives COMPLETED, STOPPED gives STOPPED, and
     * every other outcome falls to FAILED.
     */
    private Activity.STATUS toActivityStatus(AbstractTapeJobEvent.TYPE outcome) {
        switch (outcome) {
            case OK:
                return Activity.STATUS.COMPLETED;
            case STOPPED:
                return Activity.STATUS.STOPPED;
            default:
                return Activity.STATUS.FAILED;
        }
    }

    /**
     * Starts the tape job that matches an existing tape activity. Only SCAN is handled; any other
     * run type throws FeatureNotSupportedException, which is wrapped like every other failure.
     */
    public void start(Long activityId) throws ActivityTapeServiceException {
        try {
            // A missing record or cartridge leads to a NullPointerException on the next access.
            // That exception reaches the caller wrapped as ActivityTapeServiceException.
            ActivityTape activityTape = getByActivityId(activityId);
            TapeCartridge tapeCartridge = this.gr.get(TapeCartridge.class, activityTape.getTapeCartridgeId());
            // only drive or library are allow here
            TapeDevice tapeDrive = this.tapeDriveService.getByAssignedCartridge(tapeCartridge);
            // Both lookups run for every call. If neither device holds the cartridge, the SCAN
            // branch sends no request and the method returns normally.
            TapeDevice tapeLibrary = this.tapeLibraryService.getByAssignedCartridge(tapeCartridge);
            switch (activityTape.getRunType()) {
                case SCAN:
                    // The drive request is sent asynchronously and tagged as user-initiated. Its
                    // result comes back through the drive scan events handled above.
                    if (tapeDrive != null) {
                        ScanTapeCartridgeRequest request = new ScanTapeCartridgeRequest();
                        request.setTapeCartridge(tapeCartridge);
                        request.setAsync(true)
                                .setInitiator(AbstractRequest.INITIATOR.USER);
                        this.tapeDriveService.scan(request);
                    }
                    // This check is independent of the drive check, so if both services report the
                    // cartridge, both a drive scan and a library scan are requested.
                    if (tapeLibrary != null) {
                        // The library request class has the same simple name as the imported drive
                        // one, hence the fully qualified name.
                        com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest request =
                                new com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest();
                        request.setTapeCartridge(tapeCartridge);
                        request.setAsync(true)
                                .setInitiator(AbstractRequest.INITIATOR.USER);
                        this.tapeLibraryService.scan(request);
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException("not supported run type: " + activityTape.getRunType());
            }
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Stops the running job behind a tape activity. For SCAN it asks the cartridge service to stop
     * scanning the cartridge identified by its inventory vid, passing reasonDescription through;
     * other run types throw FeatureNotSupportedException.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, Object reasonDescription) throws ActivityTapeServiceException {
        try {
            ActivityTape activityTape = getByActivityId(activityId);
            TapeCartridge tapeCartridge = this.gr.get(TapeCartridge.class, activityTape.getTapeCartridgeId());
            switch (activityTape.getRunType()) {
                case SCAN:
                    this.tapeCartridgeService.stopScanCartridge(InventoryTypeService.toVid(tapeCartridge), reasonDescription);
                    break;
                default:
                    throw new FeatureNotSupportedException("not supported run type: " + activityTape.getRunType());
            }
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Deletes the ActivityTape rows linked to the given activity id by matching the activity.id
     * attribute path. The Activity itself is not removed here.
     */
    public void remove(Long activityId) throws ActivityTapeServiceException {
        try {
            this.gr.removeByAttribute(
                    ActivityTape.class,
                    null,
                    "activity.id",
                    activityId);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Moves the activity owned by the record with this operation UUID to the given status, storing
     * the reason and the current time.
     */
    private void updateStatus(String operationUuid,
            Activity.STATUS status,
            String reason) throws ActivityTapeServiceException {
        try {
            ActivityTape activityTapeRun = this.gr.getSingleByAttribute(
                    ActivityTape.class,
                    null,
                    "operationUuid",
                    operationUuid);
            // No record means the Started event was never turned into an activity. The mismatch is
            // logged through the alerter with the UUID, the status name and the reason (empty when
            // null), and nothing is thrown.
            if (activityTapeRun == null) {
                alerter.l7error("services.tape.update.status.failed",
                        operationUuid,
                        status.name(),
                        reason == null ? "" : reason);
            } else {
                // The status is passed through DtoHelperService.convertTo before the update.
                this.activityService.update(activityTapeRun.getActivity().getId(),
                        DtoHelperService.convertTo(Activity.STATUS.class, status),
                        reason,
                        DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Links activityTape to its activity and persists it. The id is read from the entity returned
     * by save, which becomes the local reference.
     */
    public Long createNew(Activity activity, ActivityTape activityTape)
            throws ActivityTapeServiceException {
        try {
            activityTape.setActivity(activity);
            activityTape = this.gr.save(activityTape);
            return activityTape.getId();
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    public int getProgress(Activity activity) throws ActivityTapeServiceException {
        return 0;
    }

    /**
     * Builds the tape-specific part of an activity view: type TAPE, the operation UUID, the run
     * type and the progress value. A missing record raises a NullPointerException, which is
     * wrapped.
     */
    public ActivitySpecificInfoDto getSpecificInfo(Activity activity)
            throws ActivityTapeServiceException {
        try {
            ActivityTape activityTape = getByActivityId(activity.getId());
            return new ActivitySpecificInfoDto()
                    .setSpecificType(Activity.TYPE.TAPE.name())
                    .setSpecificUuid(activityTape.getOperationUuid())
                    .setSpecificActivityRunType(activityTape.getRunType())
                    .setProgress(getProgress(activity));
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Finds the single ActivityTape whose linked activity has this id, using a restriction aliased
     * "activity" for the activity.id path. The null-return paths in callers such as
     * cleanCrashedRunningActivity show that no match is expected to yield null.
     */
    public ActivityTape getByActivityId(Long activityId)
            throws ActivityTapeServiceException {
        try {
            return this.gr.getSingleByAttribute(ActivityTape.class,
                    Restriction.withAlias("activity"),
                    "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Repairs an activity left behind by an unclean shutdown. An activity with no tape record is
     * deleted outright; one with a record that is still RUNNING is marked FAILED with the
     * localized ungraceful-stop reason. Other statuses are left as they are.
     */
    public void cleanCrashedRunningActivity(Activity activity)
            throws ActivityTapeServiceException {
        try {
            ActivityTape activityTape = getByActivityId(activity.getId());
            if (activityTape == null) {
                this.gr.remove(activity);
            } else {
                if (activity.getStatus() == Activity.STATUS.RUNNING) {
                    this.activityService.update(activity.getId(),
                            Activity.STATUS.FAILED,
                            Lang.get("activity.is.failed.by.director.stopped.ungracefully"),
                            DatetimeUtils.getCurrentDatetime());
                }
            }
        } catch (Throwable t) {
            throw new ActivityTapeServiceException(t);
        }
    }

    /**
     * Builds the ActivityTape and the display name for a Started event, then creates the RUNNING
     * activity. The Started handlers supply the label and the run type.
     */
    private void createActivity(AbstractTapeEvent event,
            String actionName,
            ActivityTape.RUN_TYPE runType)
            throws TapeDriveServiceException, TapeLibraryServiceException,
            ActivityServiceException, AuthenticationServiceException {
        // The record takes the cartridge id and operation UUID from the event's own cartridge
        // object, before the reattach below.
        ActivityTape activityTape = getActivityTapeInstance(event, runType);
        // The reattached cartridge, not the event's copy, is used for the device and drive lookups
        // and for the cartridge name.
        TapeCartridge tapeCartridge = this.gr.reattach(event.getTapeCartridge());

        Activity.INITIATOR initiator = this.activityService.convertFrom(event.getInitiator());
        // The user id stays null when the event carries no initiator user.
        Long userId = event.getInitiatorUser() == null ? null : event.getInitiatorUser().getUserId();

        String deviceName = getDeviceName(tapeCartridge);
        String tapeDriveName = getTapeDriveName(tapeCartridge);

        // The name is formatted from four arguments: the action label, the cartridge name via
        // getNoneOnEmptyName, the device name and the drive fragment. The device name may be null
        // and the drive fragment may be empty.
        String tapeActivityName = Lang.get("activity.tape.name",
                actionName,
                CommonUtils.getNoneOnEmptyName(tapeCartridge),
                deviceName,
                tapeDriveName);

        createNewActivity(activityTape,
                tapeActivityName,
                initiator,
                userId);
    }

    /**
     * Creates an unsaved ActivityTape holding the run type, the cartridge id and the operation
     * UUID. Later status events match it by that UUID.
     */
    private ActivityTape getActivityTapeInstance(AbstractTapeEvent event, ActivityTape.RUN_TYPE runType) {
        return new ActivityTape()
                .setRunType(runType)
                .setTapeCartridgeId(event.getTapeCartridge().getId())
                .setOperationUuid(event.getOperationUuid());
    }

    /**
     * Prefers a standalone drive that holds the cartridge and falls back to a library. It returns
     * null when neither holds it, and that null goes straight into the activity name.
     */
    private String getDeviceName(TapeCartridge tapeCartridge)
            throws TapeDriveServiceException, TapeLibraryServiceException {
        TapeDrive tapeDrive = this.tapeDriveService.getByAssignedCartridge(tapeCartridge);
        if (tapeDrive == null) {
            TapeLibrary tapLibrary = this.tapeLibraryService.getByAssignedCartridge(tapeCartridge);
            return tapLibrary == null ? null : tapLibrary.getName();
        } else {
            return tapeDrive.getName();
        }
    }
}
