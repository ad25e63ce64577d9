/*
 * Listener methods registered with the backup alerter turn maintenance events into activity
 * changes, and the started event resumes an activity already stored under the same uuid rather
 * than making a second one. The other way, getByActivityId leads from an activity to its
 * maintenance record, whose stored repository id lets start and stop send async requests to
 * BackupService. Most failures are wrapped in ActivityServiceException.
 */
package com.company.product.services.activity.core.integration.repository.service;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.repository.model.ActivityBackupRepoMaintenance;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceFinishedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceStartedEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import com.company.product.services.event.annotations.EventListener;
import org.springframework.stereotype.Service;

/**
 * Keeps the activities of backup repository maintenance (attach, detach, self-healing, space reclaim,
 * verification): created when a maintenance starts, finished by its finished or failed event (found by
 * the maintenance's uuid), and started again or stopped from the activities page.
 */
@Service
public class ActivityBackupRepoMaintenanceService {

    /**
     * init hands this bean to the backup alerter, so the event listeners below are wired to it and
     * not to the main alerter the other activity services use.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private BackupService backupService;

    /**
     * Runs after injection, so the alerter is set when registration happens.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @EventListener
    private void onMaintenanceStarted(final BackupRepositoryMaintenanceStartedEvent event) throws ActivityServiceException {
        try {
            // The uuid lookup comes first so a repeated started event for one maintenance does not
            // create a second record and activity.
            ActivityBackupRepoMaintenance existing = gr.getByUuid(ActivityBackupRepoMaintenance.class, event.getUuid());
            if (existing != null) {
                // a resumed maintenance goes on in its activity
                activityService.update(existing.getActivity().getId(), Activity.STATUS.RUNNING, null, DatetimeUtils.getCurrentDatetime());
                return;
            }
            // The event's LParam is stored as the repository id that start and stop load later.
            // The type comes from the action's name, so SPACE_RECLAIM maps to TYPE.SPACE_RECLAIM;
            // a name with no TYPE constant throws IllegalArgumentException, wrapped below.
            ActivityBackupRepoMaintenance maintenance = new ActivityBackupRepoMaintenance()
                    .setUuid(event.getUuid())
                    .setBackupRepositoryId(event.getLParam())
                    .setType(ActivityBackupRepoMaintenance.TYPE.valueOf(event.getAction().name()))
                    .setInterruptSpaceReclaim(event.getInterruptSpaceReclaim());
            String name = Lang.get("activity.repository.maintenance.name", event.getActionText(), event.getBackupRepositoryName());
            // The record goes to activityService with the new RUNNING activity; the user id is
            // null when the event names no initiator user.
            activityService.createNew(name, Activity.TYPE.BACKUP_REPO_MAINTENANCE, Activity.STATUS.RUNNING,
                    DatetimeUtils.getCurrentDatetime(), maintenance, activityService.convertFrom(event.getInitiator()),
                    event.getInitiatorUser() == null ? null : event.getInitiatorUser().getUserId());
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * A finished maintenance completes its activity with no reason.
     */
    @EventListener
    private void onMaintenanceFinished(final BackupRepositoryMaintenanceFinishedEvent event) throws ActivityServiceException {
        updateStatus(event.getUuid(), Activity.STATUS.COMPLETED, null);
    }

    /**
     * A failed maintenance fails its activity, with the alarm's description as the reason.
     */
    @EventListener
    private void onMaintenanceFailed(final BackupRepositoryMaintenanceFailedAlarm event) throws ActivityServiceException {
        updateStatus(event.getUuid(), Activity.STATUS.FAILED, event.getDescription());
    }

    /**
     * A uuid with no stored record is ignored, so events for maintenance with no activity change
     * nothing.
     */
    private void updateStatus(final String uuid, final Activity.STATUS status, final String reason) throws ActivityServiceException {
        try {
            ActivityBackupRepoMaintenance maintenance = gr.getByUuid(ActivityBackupRepoMaintenance.class, uuid);
            if (maintenance != null) {
                activityService.update(maintenance.getActivity().getId(), status, reason, DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Runs the activity's maintenance again on its repository.
     */
    public void start(Long activityId) throws ActivityServiceException {
        try {
            ActivityBackupRepoMaintenance maintenance = getByActivityId(activityId);
            // br is null both when the activity has no record and when its repository no longer
            // exists; a non-null br also means maintenance is non-null, which the switch needs.
            BackupRepository br = maintenance == null ? null : gr.get(BackupRepository.class, maintenance.getBackupRepositoryId());
            if (br == null) {
                throw new ActivityServiceException(Lang.get("common.no.item"));
            }
            // ATTACH sends a fresh attach request; SELF_HEAL, SPACE_RECLAIM and VERIFICATION send
            // a start maintenance request carrying only the repository.
            switch (maintenance.getType()) {
                case ATTACH -> {
                    AttachBackupRepositoryRequest request = new AttachBackupRepositoryRequest().setBr(br);
                    // Async and user-initiated, so the call returns before the maintenance runs.
                    request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
                    backupService.attach(request);
                }
                case SELF_HEAL, SPACE_RECLAIM, VERIFICATION -> {
                    StartMaintenanceRequest request = new StartMaintenanceRequest().setBr(br);
                    request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
                    backupService.startMaintenance(request);
                }
                // Any other type cannot be run again; the exception is wrapped below.
                default -> throw new FeatureNotSupportedException("cannot start again: " + maintenance.getType());
            }
        } catch (ActivityServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Stops the running maintenance of the activity's repository.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, Object reasonDescription) throws ActivityServiceException {
        try {
            ActivityBackupRepoMaintenance maintenance = getByActivityId(activityId);
            BackupRepository br = maintenance == null ? null : gr.get(BackupRepository.class, maintenance.getBackupRepositoryId());
            // Unlike start, a missing record or repository is not an error here.
            if (br == null) {
                return;
            }
            // Any reason other than MANUAL marks the stop as interrupted: MANUAL gives false, any
            // other reason gives true.
            StopMaintenanceRequest request = new StopMaintenanceRequest(br).setInterrupted(reason != ActivityConstants.STOP_REASON.MANUAL)
                    .setReason(reasonDescription);
            request.setAsync(true);
            backupService.stopMaintenance(request);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public void remove(Long activityId) throws ActivityServiceException {
        try {
            gr.removeByAttribute(ActivityBackupRepoMaintenance.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public Long createNew(final Activity activity, final ActivityBackupRepoMaintenance maintenance) throws ActivityServiceException {
        try {
            // The record is linked to its activity before saving; the id returned is the record's,
            // not the activity's.
            maintenance.setActivity(activity);
            return gr.save(maintenance).getId();
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Maintenance reports no progress of its own: 0 while running, 100 once finished.
     */
    public int getProgress(Activity activity) throws ActivityServiceException {
        return Activity.STATUS.RUNNING_STATUS.contains(activity.getStatus()) ? 0 : 100;
    }

    /**
     * Unlike getProgress, no progress is set here; uuid and run type are null when the activity
     * has no record.
     */
    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            ActivityBackupRepoMaintenance maintenance = getByActivityId(activity.getId());
            return new ActivitySpecificInfoDto()
                    .setSpecificType(Activity.TYPE.BACKUP_REPO_MAINTENANCE.name())
                    .setSpecificUuid(maintenance == null ? null : maintenance.getUuid())
                    .setSpecificActivityRunType(maintenance == null ? null : maintenance.getType());
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Returns null when the activity has no maintenance record, which start, stop and
     * cleanCrashedRunningActivity all check for.
     */
    public ActivityBackupRepoMaintenance getByActivityId(Long activityId) throws ActivityServiceException {
        try {
            return gr.getSingleByAttribute(ActivityBackupRepoMaintenance.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * A maintenance activity left running by a stopped server failed: the maintenance stopped with
     * the server.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            // An activity with no record is removed entirely; one with a record fails only when
            // RUNNING, and any other status is left as it is.
            if (getByActivityId(activity.getId()) == null) {
                gr.remove(activity);
            } else if (activity.getStatus() == Activity.STATUS.RUNNING) {
                activityService.update(activity.getId(), Activity.STATUS.FAILED,
                        Lang.get("activity.is.failed.by.director.stopped.ungracefully"), DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }
}
