/*
 * Records every file, item and agent-based recovery as an Activity with an ActivityRecovery
 * companion row, and keeps both in step with the recovery events raised elsewhere. Each start
 * handler builds a localized name and a JSON details string from its event, then hands both to
 * processDownloadForwardStarted, which creates a RUNNING activity. Completion handlers find the
 * ActivityRecovery by operationUuid and copy the event status onto its Activity, while the Office
 * 365 progress handler only updates the processed item count. Backup-object and savepoint removal
 * events delete recoveries whose stored session request points at the removed ids. The public
 * methods let the generic activity layer restart, stop, remove, describe and clean up recovery
 * activities, and every method shown with a try block wraps any Throwable in
 * ActivityRecoveryServiceException.
 */
package com.company.product.services.activity.core.integration.recovery.service;

import com.company.product.api.services.recovery.call.CommonRecoveryRequest;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.recovery.dto.DiskMountRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.ExchangeRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.FileLevelRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.FileRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.MsAdRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.NasRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.Office365RecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryDownloadDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryExportDto;
import com.company.product.services.activity.core.integration.recovery.dto.RecoveryForwardDto;
import com.company.product.services.activity.core.integration.recovery.dto.SqlRecoveryDto;
import com.company.product.services.activity.core.integration.recovery.model.ActivityRecovery;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.event.BackupObjectRemovedEvent;
import com.company.product.services.backup.core.event.SavepointBulkRemovedEvent;
import com.company.product.services.backup.core.event.SavepointRemovedEvent;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryService;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.events.RecoveryDownloadCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryDownloadStartedEvent;
import com.company.product.services.flr.core.events.RecoveryExportCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryExportStartedEvent;
import com.company.product.services.flr.core.events.RecoveryForwardCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryForwardStartedEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.msad.core.events.MsAdRecoveryCompleteEvent;
import com.company.product.services.rts.msad.core.events.MsAdRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.CommonRecoveryFailedEvent;
import com.company.product.services.rts.rts.core.events.DiskMountCompletedEvent;
import com.company.product.services.rts.rts.core.events.DiskMountStartedEvent;
import com.company.product.services.rts.rts.core.events.ExchangeRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.ExchangeRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.FileLevelRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.FileLevelRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.FileRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.FileRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.NasRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.NasRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.Office365RecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.Office365RecoveryProgressEvent;
import com.company.product.services.rts.rts.core.events.Office365RecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.SqlRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.SqlRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Singleton bean whose fields are all injected collaborators or the static Gson, so every change
 * of state goes through gr and activityService rather than through fields of this class.
 */
@Service
public class ActivityRecoveryService {

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    /**
     * Generic persistence entry point, used for every direct read, save and delete of
     * ActivityRecovery rows and, through InventoryUtils.get, for looking up target machines and
     * Office 365 objects by id.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Creates Activity rows with their ActivityRecovery attached, and later changes their status,
     * status text and time.
     */
    @Autowired
    private ActivityService activityService;
    /**
     * Opens item recovery sessions in start, stops operations in stop, and reports in
     * cleanCrashedRunningActivity whether an operation is still started.
     */
    @Autowired
    private ItemRecoveryService itemRecoveryService;
    /**
     * describe(NONE, hvType) yields a descriptor whose source object key, localized through
     * Lang.getString, serves as the target type wording in several activity names.
     */
    @Autowired
    private EventRenderingService eventRenderingService;

    /**
     * Writes the details JSON when a recovery starts, and reads it back later as RecoveryDto or
     * Office365RecoveryDto; every details DTO must store its session request in a form RecoveryDto
     * can read, or start, the removal handlers and getSpecificInfo will not see it.
     */
    private static final Gson gson = SerializationUtils.getSharedGsonInstance();

    /**
     * Runs once after injection, when alerter is already set, so the registration below always
     * sees a ready collaborator.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    /**
     * The OLR flag on the session request chooses between the object-level and file-level download
     * wording; the hostname from the event fills the message argument.
     */
    @EventListener
    private void onRecoveryDownloadStartedEvent(final RecoveryDownloadStartedEvent event) throws ActivityRecoveryServiceException {
        try {
            String name = Lang.get(event.getSessionRequest().getOlrSupport() ? "activity.recovery.download.object.name" : "activity.recovery.download.file.name", event.getHostname());
            // The serialized DTO is the only place the original requests are kept; start, the
            // removal handlers and getSpecificInfo later parse this same string.
            String details = gson.toJson(new RecoveryDownloadDto().setSessionRequest(event.getSessionRequest())
                    .setDownloadRequest(event.getDownloadRequest())
                    .setHostname(event.getHostname())
            );
            // create Activity and ActivityRecovery download objects
            processDownloadForwardStarted(ActivityRecovery.TYPE.DOWNLOAD, event.getSessionUuid(), event.getOperationUuid(), name, details);
        } catch (Throwable t) {
            // Any failure, including one thrown by Lang or Gson, is rethrown wrapped in
            // ActivityRecoveryServiceException; every handler below follows this pattern, so
            // nothing is half-recorded silently.
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Forward activities are named after the recipient taken from the forward request, using
     * object or file wording depending on the OLR flag.
     */
    @EventListener
    private void onRecoveryForwardStartedEvent(final RecoveryForwardStartedEvent event) throws ActivityRecoveryServiceException {
        try {
            String name = Lang.get(event.getSessionRequest().getOlrSupport() ? "activity.recovery.forward.object.name" : "activity.recovery.forward.file.name", event.getForwardRequest().getTo());
            String details = gson.toJson(new RecoveryForwardDto().setSessionRequest(event.getSessionRequest())
                    .setForwardRequest(event.getForwardRequest())
            );
            // create Activity and ActivityRecovery forward objects
            processDownloadForwardStarted(ActivityRecovery.TYPE.FORWARD, event.getSessionUuid(), event.getOperationUuid(), name, details);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Export-to-share always uses the file wording, with the export path as its argument; there is
     * no OLR branch here.
     */
    @EventListener
    private void onRecoveryExportStartedEvent(final RecoveryExportStartedEvent event) throws ActivityRecoveryServiceException {
        try {
            String name = Lang.get("activity.recovery.export.file.name", event.getExportRequest().getPath());
            String details = gson.toJson(new RecoveryExportDto().setSessionRequest(event.getSessionRequest())
                    .setExportRequest(event.getExportRequest())
            );
            // create Activity and ActivityRecovery export-to-share objects
            processDownloadForwardStarted(ActivityRecovery.TYPE.EXPORT_TO_SHARE, event.getSessionUuid(), event.getOperationUuid(), name, details);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Shared creation path for every start handler, not only download and forward: it builds the
     * ActivityRecovery with processedItem 0 and passes it to activityService.createNew as a
     * RUNNING RECOVERY activity stamped with the current time.
     */
    private void processDownloadForwardStarted(final ActivityRecovery.TYPE type, final String sessionUuid, final String operationUuid, final String name, final String details)
            throws ActivityRecoveryServiceException {
        try {
            ActivityRecovery activityRecovery = new ActivityRecovery()
                    .setSessionUuid(sessionUuid)
                    .setOperationUuid(operationUuid)
                    .setType(type)
                    .setDetails(details)
                    .setProcessedItem(0L);
            // Every recovery started through this path is recorded as user-initiated, agent-based
            // ones included.
            Activity.INITIATOR initiator = Activity.INITIATOR.USER;
            activityService.createNew(name, Activity.TYPE.RECOVERY, Activity.STATUS.RUNNING, DatetimeUtils.getCurrentDatetime(), activityRecovery, initiator, null);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Records a failed retry as a fresh activity: it clones the type and details of the original
     * recovery under the new session and operation ids, creates a FAILED activity with the
     * original name and type, and leaves the original activity untouched. A null original id means
     * there is nothing to clone, so the method returns without creating anything.
     */
    private void processRecoveryFailed(final String sessionUuid, final String operationUuid, final String error, final Long originalRecoveryActivityId) throws ActivityRecoveryServiceException {
        try {
            if (originalRecoveryActivityId == null) return;

            // The id is that of an ActivityRecovery row, not of an Activity; the original Activity
            // is reached through the recovery's link.
            ActivityRecovery originalActivityRecovery = gr.get(ActivityRecovery.class, originalRecoveryActivityId);
            Activity originalActivity = originalActivityRecovery.getActivity();

            ActivityRecovery activityRecovery = new ActivityRecovery()
                    .setSessionUuid(sessionUuid)
                    .setOperationUuid(operationUuid)
                    .setType(originalActivityRecovery.getType())
                    .setDetails(originalActivityRecovery.getDetails())
                    .setProcessedItem(0L);

            // create Activity object and attach ActivityRecovery failed object
            Long activityId = activityService.createNew(originalActivity.getName(), originalActivity.getType(), Activity.STATUS.FAILED, DatetimeUtils.getCurrentDatetime(),
                    activityRecovery, Activity.INITIATOR.USER, null);
            // createNew takes no message here, so this second call is what stores the error
            // description and end time on the new FAILED activity.
            activityService.update(activityId, Activity.STATUS.FAILED, error, DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    @EventListener
    private void onRecoveryDownloadCompletedEvent(final RecoveryDownloadCompletedEvent event) throws ActivityRecoveryServiceException {
        try {
            ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null, "operationUuid", event.getOperationUuid());
            // update Activity download object
            activityService.update(activityRecovery.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Same lookup by operationUuid and status update as the download completion, applied to a
     * forward activity.
     */
    @EventListener
    private void onRecoveryForwardCompletedEvent(final RecoveryForwardCompletedEvent event) throws ActivityRecoveryServiceException {
        try {
            ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null, "operationUuid", event.getOperationUuid());
            // update Activity forward object
            activityService.update(activityRecovery.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Same lookup by operationUuid and status update, applied to an export-to-share activity.
     */
    @EventListener
    private void onRecoveryExportCompletedEvent(final RecoveryExportCompletedEvent event) throws ActivityRecoveryServiceException {
        try {
            ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null, "operationUuid", event.getOperationUuid());
            // update Activity export-to-share object
            activityService.update(activityRecovery.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }


    ///// Agent based (RTS) recovery

    ////// MSSQL
    // start recovery
    @EventListener
    private void onAgentRecoveryStartedEvent(final SqlRecoveryStartedEvent event) throws ActivityRecoveryServiceException {
        // SQL recoveries are keyed by the agent session uuid, not the item recovery session uuid;
        // stop and cleanCrashedRunningActivity later use whichever value is stored here.
        try {
            SqlRecoveryRequestDto sqlRecovery = event.getSqlRecovery();
            String name = createMsSqlRecoveryActivityName(sqlRecovery, event.getAgentSessionRequestDto());
            String details = gson.toJson(new SqlRecoveryDto().setSessionRequest(event.getSessionRequest())
                    .setSqlRecoveryRequestDto(sqlRecovery)
                    .setAgentSessionRequestDto(event.getAgentSessionRequestDto())
            );
            // create Activity and ActivityRecovery global objects
            processDownloadForwardStarted(ActivityRecovery.TYPE.SOURCE_SQL, event.getAgentSessionUuid(), event.getOperationUuid(), name, details);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }
    // generate name for Activity object
    private String createMsSqlRecoveryActivityName(SqlRecoveryRequestDto sqlRecovery, AgentSessionRequestDto agentSessionRequestDto) {
        // EXPORT, ORIGINAL and CUSTOM are all named after the agent target machine. Any other
        // location throws FeatureNotSupportedException, which the start handler wraps, so no
        // activity is created for it.
        String targetName;
        String targetType;

        switch (sqlRecovery.getLocation()) {
            case EXPORT:
            case ORIGINAL:
            case CUSTOM:
                String vid = agentSessionRequestDto.getVid();
                // A null vid means there is no inventory object for the target, so the name falls
                // back to a generic target label and the agent's IP address.
                if (vid == null) {
                    // the target server is NOT connected to the Central using agent
                    targetType = Lang.get("activity.recovery.sql.generic.target");
                    targetName = agentSessionRequestDto.getIpAddress();
                } else {
                    // the target server is connected to the Central using agent
                    Identifiable targetVm = InventoryUtils.get(gr, vid);
                    // The type info comes from the vid string itself, so the type wording is still
                    // produced when the inventory lookup returns null and the name becomes the
                    // "n/a" text.
                    TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
                    targetType = Lang.getString(eventRenderingService.describe(EventConstants.ACTIVITY.NONE, typeInfo.getHvType()).getSourceObject(false));
                    targetName = targetVm == null ? Lang.get("common.na") : targetVm.getName();
                }
                // Produces, for example, the sql.name message filled with the machine name and its
                // hypervisor source-object label, or with the IP address and the generic label
                // when the vid is null.
                return Lang.get("activity.recovery.sql.name", targetName, targetType);
            default:
                throw new FeatureNotSupportedException("unsupported location type: " + sqlRecovery.getLocation());
        }
    }

    // complete recovery
    @EventListener
    private void onAgentRecoveryCompletedEvent(final SqlRecoveryCompleteEvent event) throws ActivityRecoveryServiceException {
        // Same completion pattern, keyed by the operationUuid stored when the SQL recovery
        // started.
        try {
            ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null, "operationUuid", event.getOperationUuid());
            // update Activity sql recovery object
            activityService.update(activityRecovery.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    ////// MSAD
    // start recovery
    @EventListener
    private void onMsAdRecoveryStartedEvent(final MsAdRecoveryStartedEvent event) throws ActivityRecoveryServiceException {
        // MSAD recoveries also use the agent session uuid and go through the shared creation path,
        // with type SOURCE_MSAD.
        try {
            MsAdRecoveryRequestDto msadRecovery = event.getMsadRecovery();
            String name = createMsAdRecoveryActivityName(msadRecovery, event.getAgentSessionRequestDto());
            String details = gson.toJson(new MsAdRecoveryDto().setSessionRequest(event.getSessionRequest())
                    .setAgentSessionRequestDto(event.getAgentSessionRequestDto())
                    .setMsadRecoveryRequestDto(msadRecovery)
            );
            // create Activity and ActivityRecovery global objects
            processDownloadForwardStarted(ActivityRecovery.TYPE.SOURCE_MSAD, event.getAgentSessionUuid(), event.getOperationUuid(), name, details);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }
    // generate name for Activity object
    private String createMsAdRecoveryActivityName(MsAdRecoveryRequestDto adRecovery, AgentSessionRequestDto agentSessionRequestDto) {
        // Switches on the recovery type; EXPORT to CIFS names the share path, while every other
        // accepted case resolves the agent target exactly as the SQL naming does. Any recovery
        // type other than EXPORT, ORIGINAL or CUSTOM throws.
        String targetName;
        String targetType;

        switch (adRecovery.getRecoveryType()) {
            case EXPORT:
                // For EXPORT the location must be set; a null location ends in a
                // NullPointerException, which the start handler wraps.
                if (adRecovery.getLocation().equals(MsAdRecoveryRequestDto.LOCATION.CIFS)) {
                    // An empty type leaves only the share path as the meaningful argument of the
                    // msad.name message.
                    targetType = "";
                    targetName = adRecovery.getPath();
                    break;
                }
                // located on a server with an agent
                String vid = agentSessionRequestDto.getVid();
                if (vid == null) {
                    // the target server is NOT connected to the Central using agent
                    targetType = Lang.get("activity.recovery.msad.generic.target");
                    targetName = agentSessionRequestDto.getIpAddress();
                } else {
                    // the target server is connected to the Central using agent
                    Identifiable targetVm = InventoryUtils.get(gr, vid);
                    TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
                    targetType = Lang.getString(eventRenderingService.describe(EventConstants.ACTIVITY.NONE, typeInfo.getHvType()).getSourceObject(false));
                    targetName = targetVm == null ? Lang.get("common.na") : targetVm.getName();
                }
                break;
            case ORIGINAL:
            case CUSTOM:
                // ORIGINAL and CUSTOM resolve the target with the same vid/IP logic as the
                // non-CIFS export branch.
                String targetVid = agentSessionRequestDto.getVid();
                if (targetVid == null) {
                    // the target server is NOT connected to the Central using agent
                    targetType = Lang.get("activity.recovery.msad.generic.target");
                    targetName = agentSessionRequestDto.getIpAddress();
                } else {
                    // the target server is connected to the Central using agent
                    Identifiable targetVm = InventoryUtils.get(gr, targetVid);
                    TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(targetVid);
                    targetType = Lang.getString(eventRenderingService.describe(EventConstants.ACTIVITY.NONE, typeInfo.getHvType()).getSourceObject(false));
                    targetName = targetVm == null ? Lang.get("common.na") : targetVm.getName();
                }
                break;
            default:
                throw new FeatureNotSupportedException("unsupported location type: " + adRecovery.getRecoveryType());
        }

        // A single format call covers every branch, so each case must leave both targetName and
        // targetType assigned.
        return Lang.get("activity.recovery.msad.name", targetName, targetType);
    }

    // complete recovery
    @EventListener
    private void onMsAdRecoveryCompletedEvent(final MsAdRecoveryCompleteEvent event) throws ActivityRecoveryServiceException {
        // Same completion pattern for MSAD recoveries.
        try {
            ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null, "operationUuid", event.getOperationUuid());
            // update Activity msad recovery object
            activityService.update(activityRecovery.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }
    // disk mount recovery

    @EventListener
    private void onDiskMountStartedEvent(final DiskMountStartedEvent event) throws ActivityRecoveryServiceException {
        // Disk mount names combine the backup object name with a target-type label. The label
        // comes from the inventory object's own hypervisor type when that object is
        // HypervisorTypeAware, and otherwise from the session request.
        try {
            // prefer the hypervisor type of the inventory object, fall back to the session request
            Identifiable vm = InventoryUtils.get(gr, event.getAgentSessionRequestDto().getVid());
            CommonConstants.HvType hvType;
            if (Objects.nonNull(vm) && vm instanceof HypervisorTypeAware) {
                hvType = ((HypervisorTypeAware) vm).getHvType();
            } else {
                hvType = event.getSessionRequest().getHvType();
            }
            // The chosen hvType selects the source-object wording through the rendering service's
            // descriptor.
            String targetObject = Lang.getString(eventRenderingService.describe(EventConstants.ACTIVITY.NONE, hvType).getSourceObject(false));
            String name = Lang.get("activity.recovery.disk.mount.name", event.getBackupObjectName(), targetObject);
            // The details keep the mount request, the agent session and the session request
            // together, so later RecoveryDto parsing still finds the session request.
            String details = gson.toJson(new DiskMountRecoveryDto().setDiskMountRequestDto(event.getDiskMountRequestDto())
                    .setAgentSessionRequestDto(event.getAgentSessionRequestDto())
                    .setSessionRequest(event.getSessionRequest())
            );
            // create Activity and ActivityRecovery global objects
            processDownloadForwardStarted(ActivityRecovery.TYPE.DISK_MOUNT, event.getAgentSessionUuid(), event.getOperationUuid(), name, details);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }
    // complete recovery

    @EventListener
    private void onDiskMountRecoveryCompletedEvent(final DiskMountCompletedEvent event) throws ActivityRecoveryServiceException {
        // Same completion pattern for disk mounts.
        try {
            ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null, "operationUuid", event.getOperationUuid());
            // update Activity disk mount object
            activityService.update(activityRecovery.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    // NAS recovery
    @EventListener
    private void onNasRecoveryStartedEvent(final NasRecoveryStartedEvent event) throws ActivityRecoveryServiceException {
        // NAS recoveries are keyed by the item recovery session uuid from the event, not an agent
        // session.
        try {
            String details = gson.toJson(new NasRecoveryDto().setNasRecoveryRequest(event.getNasRecoveryRequest())
                    .setSessionRequest(event.getSessionRequest())
            );
            // create Activity and ActivityRecovery global objects
            processDownloadForwardStarted(ActivityRecovery.TYPE.SOURCE_NAS, event.getSessionUuid(), event.getOperationUuid(), createNasRecoveryActivityName(event), details);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    // generic recovery failure handler
    @EventListener
    private void onCommonRecoveryFailedEvent(CommonRecoveryFailedEvent event) throws ActivityRecoveryServiceException {
        // Forwards the failure to processRecoveryFailed; events without an original recovery id
        // end there with no new activity.
        try {
            processRecoveryFailed(event.getSessionUuid(), event.getOperationUuid(), event.getStatusDesc(), event.getOriginalRecoveryActivityId());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * @param event file-level recovery started
     * @throws ActivityRecoveryServiceException ActivityRecoveryServiceException
     */
    @EventListener
    private void onFileLevelRecoveryStartedEvent(final FileLevelRecoveryStartedEvent event) throws ActivityRecoveryServiceException {
        // File-level recoveries are keyed by the event's session uuid and stored as
        // SOURCE_FILE_LEVEL.
        try {
            String details = gson.toJson(new FileLevelRecoveryDto().setFileLevelRecoveryRequest(event.getFileLevelRecoveryRequest())
                    .setSessionRequest(event.getSessionRequest())
            );
            // create Activity and ActivityRecovery global objects
            processDownloadForwardStarted(ActivityRecovery.TYPE.SOURCE_FILE_LEVEL,
                    event.getSessionUuid(),
                    event.getOperationUuid(),
                    createFileLevelRecoveryActivityName(event),
                    details);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * @param event nas recovery
     * @return generate name for Activity object
     */
    private String createNasRecoveryActivityName(NasRecoveryStartedEvent event) {
        // The target is only filled for a CUSTOM recovery to a CIFS or NFS share, where it is the
        // share path; in every other case null is passed on to the description message as it is.
        String activityName = Lang.get("activity.recovery.nas.name");
        String recoveryTarget = null;
        CommonRecoveryRequest.RecoveryType recoveryType = event.getNasRecoveryRequest().getRecoveryType();
        CommonRecoveryRequest.ExportLocation recLoc = event.getNasRecoveryRequest().getLocation();

        //export recovery
        if (recoveryType.equals(CommonRecoveryRequest.RecoveryType.CUSTOM)) {
            if (recLoc.equals(CommonRecoveryRequest.ExportLocation.CIFS) ||
                    recLoc.equals(CommonRecoveryRequest.ExportLocation.NFS)) {
                recoveryTarget = event.getNasRecoveryRequest().getPathToTheShare();
            }
        }
        return Lang.get("activity.recovery.nas.description", activityName, recoveryTarget);
    }

    /**
     * @param event file-level recovery
     * @return generate name for Activity object
     */
    private String createFileLevelRecoveryActivityName(FileLevelRecoveryStartedEvent event) {
        // Same rule as the NAS naming, plus a target wording: the export-share label for a CUSTOM
        // share target, and an empty string otherwise.
        String activityName = Lang.get("activity.recovery.filelevel.name");
        String recoveryTarget = null;
        String targetObject = "";
        CommonRecoveryRequest.RecoveryType recoveryType = event.getFileLevelRecoveryRequest().getRecoveryType();
        CommonRecoveryRequest.ExportLocation recLoc = event.getFileLevelRecoveryRequest().getLocation();

        if (recoveryType.equals(CommonRecoveryRequest.RecoveryType.CUSTOM)) {
            if (recLoc.equals(CommonRecoveryRequest.ExportLocation.CIFS) ||
                    recLoc.equals(CommonRecoveryRequest.ExportLocation.NFS)) {
                recoveryTarget = event.getFileLevelRecoveryRequest().getPathToTheShare();
                targetObject = Lang.get("activity.recovery.target.exportshare");
            }
        }
        return Lang.get("activity.recovery.filelevel.description", activityName, recoveryTarget, targetObject);
    }

    /**
     * @param event nas recovery complete event
     * @throws ActivityRecoveryServiceException ActivityRecoveryServiceException
     */
    @EventListener
    private void onNasRecoveryCompleteEvent(final NasRecoveryCompleteEvent event) throws ActivityRecoveryServiceException {
        // Same completion pattern for NAS recoveries.
        try {
            ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null, "operationUuid", event.getOperationUuid());
            // update Activity nas recovery object
            activityService.update(activityRecovery.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * @param event file-level recovery complete event
     * @throws ActivityRecoveryServiceException ActivityRecoveryServiceException
     */
    @EventListener
    private void onFileLevelRecoveryCompleteEvent(final FileLevelRecoveryCompleteEvent event) throws ActivityRecoveryServiceException {
        // Same completion pattern for file-level recoveries.
        try {
            ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null, "operationUuid", event.getOperationUuid());
            // update Activity file-level recovery object
            activityService.update(activityRecovery.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }


    // Agent based (RTS) recovery

    ////// GENERIC FILE
    // start recovery
    @EventListener
    private void onFileRecoveryStartedEvent(final FileRecoveryStartedEvent event) throws ActivityRecoveryServiceException {
        // Generic file recoveries run through an agent, so the agent session uuid is the session
        // id stored on the ActivityRecovery.
        try {
            String details = gson.toJson(new FileRecoveryDto().setSessionRequest(event.getSessionRequest())
                    .setFileRecoveryRequestDto(event.getFileRecovery())
                    .setAgentSessionRequestDto(event.getAgentSessionRequestDto())
            );
            // create Activity and ActivityRecovery global objects
            processDownloadForwardStarted(ActivityRecovery.TYPE.SOURCE_FILE,
                    event.getAgentSessionUuid(),
                    event.getOperationUuid(),
                    createFileRecoveryActivityName(event), details);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    // generate name for Activity object
    private String createFileRecoveryActivityName(FileRecoveryStartedEvent event) {
        // CUSTOM to CIFS or NFS names the path with the export-share label. Every other case names
        // the agent machine, or its IP address, with the hypervisor source-object label, where
        // hvType starts from the session request and is replaced by the inventory object's type
        // when that object is HypervisorTypeAware.
        String activityName = Lang.get("activity.recovery.name.file");
        String recoveryTarget = null;
        FileRecoveryRequestDto.RECOVERY_TYPE recoveryType = event.getFileRecovery().getRecoveryType();
        FileRecoveryRequestDto.LOCATION recLoc = event.getFileRecovery().getLocation();
        CommonConstants.HvType hvType = event.getSessionRequest().getHvType();

        String targetObject;
        // The non-share CUSTOM branch and the non-CUSTOM else branch resolve the target in the
        // same way.
        if (recoveryType.equals(FileRecoveryRequestDto.RECOVERY_TYPE.CUSTOM)) {
            if (recLoc.equals(FileRecoveryRequestDto.LOCATION.CIFS) ||
                    recLoc.equals(FileRecoveryRequestDto.LOCATION.NFS)) {
                recoveryTarget = event.getFileRecovery().getPath();
                targetObject = Lang.get("activity.recovery.target.exportshare");
            } else {
                Identifiable vm = InventoryUtils.get(gr, event.getAgentSessionRequestDto().getVid());
                if (Objects.nonNull(vm)) {
                    recoveryTarget = vm.getName();
                    if (vm instanceof HypervisorTypeAware) {
                        hvType = ((HypervisorTypeAware) vm).getHvType();
                    }
                }
                // This test covers both a missing inventory object and an empty object name;
                // either way the agent IP address is used.
                if (StringUtils.isEmpty(recoveryTarget)) {
                    recoveryTarget = event.getAgentSessionRequestDto().getIpAddress();
                }
                // The descriptor is taken after any override, so a hypervisor-aware inventory
                // object decides the wording rather than the session request.
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, hvType);
                targetObject = Lang.getString(jobTypeDescriptor.getSourceObject(false));
            }
        } else {
            Identifiable vm = InventoryUtils.get(gr, event.getAgentSessionRequestDto().getVid());
            if (Objects.nonNull(vm)) {
                recoveryTarget = vm.getName();
                if (vm instanceof HypervisorTypeAware) {
                    hvType = ((HypervisorTypeAware) vm).getHvType();
                }
            }
            if (StringUtils.isEmpty(recoveryTarget)) {
                recoveryTarget = event.getAgentSessionRequestDto().getIpAddress();
            }
            JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, hvType);
            targetObject = Lang.getString(jobTypeDescriptor.getSourceObject(false));
        }
        // For example, restoring to a share yields file.description(file name, share path,
        // export-share label).
        return Lang.get("activity.recovery.file.description", activityName, recoveryTarget, targetObject);
    }


    //// Office 365
    // start recovery
    @EventListener
    private void onOffice365RecoveryStartedEvent(final Office365RecoveryStartedEvent event) throws ActivityRecoveryServiceException {
        // Office 365 recoveries are keyed by the event session uuid; the naming below may throw
        // for an unknown target type, in which case no activity is created.
        try {
            String details = gson.toJson(new Office365RecoveryDto()
                    .setSessionRequest(event.getSessionRequest())
                    .setOffice365RecoveryRequest(event.getOffice365RecoveryRequest())
            );
            // create Activity and ActivityRecovery global objects
            processDownloadForwardStarted(ActivityRecovery.TYPE.SOURCE_OFFICE365, event.getSessionUuid(), event.getOperationUuid(), createOffice365RecoveryActivityName(event), details);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    // generate name for Activity object
    private String createOffice365RecoveryActivityName(Office365RecoveryStartedEvent event) {
        // Original-location restores mention only the object wording; every other recovery type
        // adds the formatted target from getOffice365RecoveryActivityTarget.
        String activityName = Lang.get("activity.recovery.name.office365.object");
        Office365RecoveryRequest request = event.getOffice365RecoveryRequest();
        if (request.getRecoveryType() == CommonRecoveryRequest.RecoveryType.ORIGINAL) {
            return Lang.get("activity.recovery.original.location.description", activityName);
        }
        return Lang.get("activity.recovery.office365.description", activityName, getOffice365RecoveryActivityTarget(request));
    }

    /**
     * Formats the target mailbox and, when a distinct location id is given, appends that location,
     * but only when it resolves to a OneDrive. Example: mailbox id A with location id B that is a
     * OneDrive gives target.locations(mailbox text, OneDrive text); location id A, an empty one,
     * or a non-OneDrive location gives the mailbox text alone.
     */
    public String getOffice365RecoveryActivityTarget(Office365RecoveryRequest request) {
        // The display name comes from the request, not the inventory object; the inventory object
        // only decides the type label.
        String target = formatOffice365RecoveryActivityTarget(InventoryUtils.get(gr, request.getTargetMailboxId()), request.getTargetMailboxName(), request.getTargetMailboxId());
        String targetLocationId = request.getTargetLocationId();
        if (!StringUtils.isEmpty(targetLocationId) && !Objects.equals(request.getTargetMailboxId(), targetLocationId)) {
            Identifiable targetLocation = InventoryUtils.get(gr, targetLocationId);
            // only adding description for OneDrive type location
            if (!(targetLocation instanceof OneDrive)) {
                return target;
            }
            String location = formatOffice365RecoveryActivityTarget(targetLocation, request.getTargetLocationName(), targetLocationId);
            return Lang.get("activity.recovery.office365.target.locations", target, location);
        }
        return target;
    }

    /**
     * Chooses the type label from the object's runtime class: a mailbox is reported as a group
     * when its owner type is GROUP, and a null object gets the "n/a" label. Any other non-null
     * class throws FeatureNotSupportedException carrying the id, which callers of the public
     * target method receive as well.
     */
    private String formatOffice365RecoveryActivityTarget(Identifiable target, String targetName, String targetId) {
        String targetType;
        // The pattern variable gives the mailbox's owner type without a separate cast.
        if (target instanceof ExchangeMailbox mailbox) {
            targetType = mailbox.getOwnerType() == Office365Constants.OWNER_TYPE.GROUP
                    ? Lang.get("activity.recovery.target.group") : Lang.get("activity.recovery.target.mailbox");
        } else if (target instanceof OneDrive) {
            targetType = Lang.get("activity.recovery.target.onedrive");
        } else if (target instanceof SharePoint) {
            targetType = Lang.get("activity.recovery.target.site");
        } else if (target instanceof Team) {
            targetType = Lang.get("activity.recovery.target.teams");
        } else if (target != null) {
            throw new FeatureNotSupportedException("unsupported Office 365 recovery activity target: " + targetId);
        } else {
            targetType = Lang.get("common.na");
        }
        return Lang.get("activity.recovery.office365.target.location", targetName, targetType);
    }


    // complete recovery
    @EventListener
    private void onOffice365RecoveryCompleteEvent(final Office365RecoveryCompleteEvent event) throws ActivityRecoveryServiceException {
        // Same completion pattern for Office 365 recoveries.
        try {
            ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null, "operationUuid", event.getOperationUuid());
            // update Activity global recovery object
            activityService.update(activityRecovery.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    // Office 365 recovery progress
    @EventListener
    private void onOffice365RecoveryProgressEvent(final Office365RecoveryProgressEvent event) throws ActivityRecoveryServiceException {
        // Progress events change only the processedItem count on the ActivityRecovery and save it
        // directly; the Activity status is left as it is. getSpecificInfo reports this count.
        try {
            ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null, "operationUuid", event.getOperationUuid());
            // update ActivityRecovery global recovery object progress
            activityRecovery.setProcessedItem(event.getRecoveredItem());
            gr.save(activityRecovery);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    ////// MSEXCHANGE
    // start recovery
    @EventListener
    private void onExchangeRecoveryStartedEvent(final ExchangeRecoveryStartedEvent event) throws ActivityRecoveryServiceException {
        // Exchange recoveries use the agent session uuid and are stored as SOURCE_EXCHANGE.
        try {
            String details = gson.toJson(new ExchangeRecoveryDto().setSessionRequest(event.getSessionRequest())
                    .setExchangeRecoveryRequestDto(event.getRecoveryRequestDto())
                    .setAgentSessionRequestDto(event.getAgentSessionRequestDto())
            );
            // create Activity and ActivityRecovery global objects
            processDownloadForwardStarted(ActivityRecovery.TYPE.SOURCE_EXCHANGE, event.getAgentSessionUuid(), event.getOperationUuid(), createExchangeRecoveryActivityName(event), details);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    // generate name for Activity object
    private String createExchangeRecoveryActivityName(ExchangeRecoveryStartedEvent event) {
        // Picks the target in priority order: an EXPORT to CIFS names the export path; otherwise a
        // target mailbox, then a target database, then the inventory machine when hvType is not
        // NONE, with the agent IP address as the last fallback.
        ExchangeRecoveryRequestDto.RecoveryType recoveryType = event.getRecoveryRequestDto().getRecoveryType();
        ExchangeRecoveryRequestDto.ExportLocation exportLocation = event.getRecoveryRequestDto().getExportLocation();
        CommonConstants.HvType hvType = event.getSessionRequest().getHvType();
        String targetObject = null;
        String recoveryTarget = null;
        String activityName = Lang.get("activity.recovery.name.object");
        // Objects.equals keeps a null recovery type or export location from throwing; such
        // requests go to the else branch.
        if (Objects.equals(ExchangeRecoveryRequestDto.RecoveryType.EXPORT, recoveryType) &&
                Objects.equals(ExchangeRecoveryRequestDto.ExportLocation.CIFS, exportLocation)) {
            recoveryTarget = event.getRecoveryRequestDto().getExportPath();
            targetObject = Lang.get("activity.recovery.target.exportshare");
        } else {
            // The emptiness test reads getTargetMailbox, but the shown name comes from
            // getMailboxName.
            if (!StringUtils.isEmpty(event.getRecoveryRequestDto().getTargetMailbox())) {
                recoveryTarget = event.getRecoveryRequestDto().getMailboxName();
                targetObject = Lang.get("activity.recovery.target.mailbox");
            } else if (!StringUtils.isEmpty(event.getRecoveryRequestDto().getTargetDatabase())) {
                recoveryTarget = event.getRecoveryRequestDto().getTargetDatabase();
                // Keeps only the part after the last backslash, for example "SRV\\DB01" becomes
                // "DB01"; a name without a backslash is used unchanged.
                if (recoveryTarget.indexOf('\\') >= 0) {
                    recoveryTarget = recoveryTarget.substring(recoveryTarget.lastIndexOf('\\') + 1);
                }
                targetObject = Lang.get("activity.recovery.target.database");
            } else if (hvType != CommonConstants.HvType.NONE) {
                Identifiable vm = InventoryUtils.get(gr, event.getAgentSessionRequestDto().getVid());
                if (Objects.nonNull(vm)) {
                    recoveryTarget = vm.getName();
                }
            }
            if (StringUtils.isEmpty(recoveryTarget)) {
                recoveryTarget = event.getAgentSessionRequestDto().getIpAddress();
            }
            // The descriptor is computed on every non-export path, but its label is used only when
            // neither the mailbox nor the database branch set a target wording.
            JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.NONE, hvType);
            if (StringUtils.isEmpty(targetObject)) {
                targetObject = Lang.getString(jobTypeDescriptor.getSourceObject(false));
            }
        }
        return Lang.get("activity.recovery.exchange.description", activityName, recoveryTarget, targetObject);
    }

    // complete recovery
    @EventListener
    private void onExchangeRecoveryCompleteEvent(final ExchangeRecoveryCompleteEvent event) throws ActivityRecoveryServiceException {
        // Same completion pattern for Exchange recoveries.
        try {
            ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null, "operationUuid", event.getOperationUuid());
            // update Activity exchange recovery object
            activityService.update(activityRecovery.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    //// MS-FILE
    // complete recovery
    @EventListener
    private void onFileRecoveryCompleteEvent(final FileRecoveryCompleteEvent event) throws ActivityRecoveryServiceException {
        // Same completion pattern for generic file recoveries.
        try {
            ActivityRecovery activityRecovery = gr.getSingleByAttribute(ActivityRecovery.class, null, "operationUuid", event.getOperationUuid());
            // update Activity file recovery object
            activityService.update(activityRecovery.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, event.getStatus()), event.getStatusDesc(), DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Wraps the single backup object id in a list so the same scan as the bulk event can be
     * reused.
     */
    @EventListener
    private void onBackupObjectRemovedEvent(BackupObjectRemovedEvent event) throws ActivityRecoveryServiceException {
        try {
            List<Long> boIdList = new ArrayList<>();
            boIdList.add(event.getBoId());
            removeByBoIds(boIdList);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Delegates straight to the scan; a null or empty id list returns without loading anything.
     */
    @EventListener
    private void onBackupObjectBulkRemovedEvent(BackupObjectBulkRemovedEvent event) throws ActivityRecoveryServiceException {
        try {
            removeByBoIds(event.getBoIds());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * This event already carries a list of savepoint ids, so it shares the bulk path.
     */
    @EventListener
    private void onSavepointRemovedEvent(SavepointRemovedEvent event) throws ActivityRecoveryServiceException {
        try {
            removeBySavepointIds(event.getSpIdList());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Same savepoint scan with the bulk event's id list.
     */
    @EventListener
    private void onSavepointBulkRemovedEvent(SavepointBulkRemovedEvent event) throws ActivityRecoveryServiceException {
        try {
            removeBySavepointIds(event.getSpIds());
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Reopens an item recovery session for an existing activity. It rebuilds an OpenRequest from
     * the stored session request and the caller's current user session, then stores the new
     * session uuid on the ActivityRecovery; operationUuid is kept. Only the session request part
     * of the details is read, so this works for every recovery type.
     */
    public void start(final Long activityId) throws ActivityRecoveryServiceException {
        try {
            final ActivityRecovery activityRecovery = getByActivityId(activityId);
            RecoveryDto dto = gson.fromJson(activityRecovery.getDetails(), RecoveryDto.class);
            SessionRequestDto sr = dto.getSessionRequest();
            OpenRequest orq = new OpenRequest()
                    .setHvType(sr.getHvType())
                    .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setType(sr.getTargetType())
                    .setId(sr.getTargetId())
                    .setSpId(sr.getSavePointId())
                    .setOlrSupport(sr.getOlrSupport())
                    .setAppScan(sr.getAppScan())
                    .setApplicationType(DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, sr.getAppType()))
                    .setProxyTransporterVid(sr.getProxyTransporterVid());

            // The returned session uuid replaces the stored one, so any later stop or crash check
            // works against the new session.
            OpenResponse or = itemRecoveryService.createSession(orq);
            activityRecovery.setSessionUuid(or.getSessionUuid());
            gr.save(activityRecovery);
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * @param activityId        id of activity
     * @param reason            {@link ActivityConstants.STOP_REASON}
     * @param reasonDescription reason description
     * @throws ActivityRecoveryServiceException ActivityRecoveryServiceException
     */
    public void stop(final Long activityId, final ActivityConstants.STOP_REASON reason, Object reasonDescription) throws ActivityRecoveryServiceException {
        // The ActivityRecovery is looked up by activity id; when none exists nothing is stopped,
        // and otherwise the stored session and operation uuids together with the description are
        // passed to the item recovery service.
        try {
            ActivityRecovery recoveryDownload = getByActivityId(activityId);
            if (recoveryDownload != null) {
                itemRecoveryService.stopOperation(recoveryDownload.getSessionUuid(), recoveryDownload.getOperationUuid(), reasonDescription);
            }
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Deletes only the ActivityRecovery rows linked to the activity id; the Activity row is left
     * to its own service.
     */
    public void remove(final Long activityId) throws ActivityRecoveryServiceException {
        try {
            gr.removeByAttribute(ActivityRecovery.class, null,
                    new Object[]{"activity.id", activityId}
            );
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Loads every ActivityRecovery and parses each details string, so the cost grows with all
     * stored recoveries; the null or empty check avoids that scan when there is nothing to match.
     * A row is removed when its session request's target id is in the list, and rows without
     * details or a session request are kept.
     */
    private void removeByBoIds(final List<Long> boIdList) throws ActivityRecoveryServiceException {
        try {
            if (boIdList == null || boIdList.isEmpty()) return;

            List<ActivityRecovery> activityRecoveries = gr.getAll(ActivityRecovery.class);
            activityRecoveries.forEach(activityRecovery -> {
                RecoveryDto dto = gson.fromJson(activityRecovery.getDetails(), RecoveryDto.class);
                if (dto != null && dto.getSessionRequest() != null
                        && boIdList.contains(dto.getSessionRequest().getTargetId())) {
                    gr.remove(activityRecovery);
                }
            });
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Same full scan as removeByBoIds, but matching the session request's savepoint id against the
     * removed savepoint ids.
     */
    private void removeBySavepointIds(final List<Long> spIdList) throws ActivityRecoveryServiceException {
        try {
            if (spIdList == null || spIdList.isEmpty()) return;

            List<ActivityRecovery> activityRecoveries = gr.getAll(ActivityRecovery.class);
            activityRecoveries.forEach(activityRecovery -> {
                RecoveryDto dto = gson.fromJson(activityRecovery.getDetails(), RecoveryDto.class);
                if (dto != null && dto.getSessionRequest() != null
                        && spIdList.contains(dto.getSessionRequest().getSavePointId())) {
                    gr.remove(activityRecovery);
                }
            });
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    // SERVICE BASED

    public Long createNew(final Activity activity, ActivityRecovery activityRecovery) throws ActivityRecoveryServiceException {
        // Links the recovery to its Activity before saving, and reads the generated id from the
        // object that save returns.
        try {
            activityRecovery.setActivity(activity);
            activityRecovery = gr.save(activityRecovery);
            return activityRecovery.getId();
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Returns -1 for every activity; getSpecificInfo passes this value on as the progress, while
     * actual advancement is carried by processedItem.
     */
    public int getProgress(Activity activity) throws ActivityRecoveryServiceException {
        return -1;
    }

    /**
     * @param activity activity
     * @return INFO TO BE USED IN GENERIC CONTEXT
     * @throws ActivityRecoveryServiceException ActivityRecoveryServiceException
     */
    public ActivitySpecificInfoDto getSpecificInfo(final @NN Activity activity) throws ActivityRecoveryServiceException {
        // Builds the generic summary. For SOURCE_OFFICE365 the details are parsed a second time as
        // Office365RecoveryDto to read the skipped count, for example 3 skipped items gives 3, and
        // an absent count stays 0. The details as RecoveryDto then decide OLR or FLR, and FLR is
        // used when they parse to null.
        try {
            ActivityRecovery activityRecovery = getByActivityId(activity.getId());

            long skippedItemsCount = 0;

            if (activityRecovery.getType() == ActivityRecovery.TYPE.SOURCE_OFFICE365) {
                Office365RecoveryDto office365RecoveryDto = gson.fromJson(activityRecovery.getDetails(), Office365RecoveryDto.class);
                if (office365RecoveryDto != null && office365RecoveryDto.getSkippedItemsCount() != null) {
                    skippedItemsCount = office365RecoveryDto.getSkippedItemsCount();
                }
            }

            RecoveryDto recoveryDto = gson.fromJson(activityRecovery.getDetails(), RecoveryDto.class);
            // OLR is reported only when the stored session request has the OLR flag set; download
            // and forward names earlier used the same flag.
            String specificType = recoveryDto != null ?
                    (recoveryDto.getSessionRequest().getOlrSupport() ? ActivityRecovery.SUPPORT_TYPE.OLR.name() :
                            ActivityRecovery.SUPPORT_TYPE.FLR.name()) :
                    ActivityRecovery.SUPPORT_TYPE.FLR.name();

            return new ActivitySpecificInfoDto().setSpecificType(specificType)
                    .setSpecificUuid(activityRecovery.getOperationUuid())
                    .setProcessedItem(activityRecovery.getProcessedItem())
                    .setSkippedItemsCount(skippedItemsCount)
                    .setSpecificActivityRunType(activityRecovery.getType())
                    .setProgress(getProgress(activity));
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }


    /**
     * Matches on the joined activity's id through the "activity" alias; stop and
     * cleanCrashedRunningActivity handle a null result, while start and getSpecificInfo expect a
     * row to exist.
     */
    public ActivityRecovery getByActivityId(final Long activityId) throws ActivityRecoveryServiceException {
        try {
            return gr.getSingleByAttribute(ActivityRecovery.class, Restriction.withAlias("activity"),
                    new Object[]{"activity.id", activityId}
            );
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

    /**
     * Tidies an activity left behind by an ungraceful stop. An Activity with no ActivityRecovery
     * is deleted as an orphan; a RUNNING one whose operation the item recovery service no longer
     * reports as started is marked FAILED with a localized message; any other activity is left as
     * it is.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityRecoveryServiceException {
        try {
            ActivityRecovery ar = getByActivityId(activity.getId());
            if (ar == null) {
                gr.remove(activity); // clean an orphan activity
            } else {
                // Checking the status first means finished activities never cause a query to the
                // item recovery service.
                if ((activity.getStatus() == Activity.STATUS.RUNNING) && !itemRecoveryService.isStartedOperation(ar.getSessionUuid(), ar.getOperationUuid())) {
                    activityService.update(activity.getId(), Activity.STATUS.FAILED, Lang.get("activity.is.failed.by.director.stopped.ungracefully"), DatetimeUtils.getCurrentDatetime());
                }
            }
        } catch (Throwable t) {
            throw new ActivityRecoveryServiceException(t);
        }
    }

}
