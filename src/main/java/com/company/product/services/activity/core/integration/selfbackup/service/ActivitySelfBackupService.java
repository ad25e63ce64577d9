package com.company.product.services.activity.core.integration.selfbackup.service;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.selfbackup.model.ActivitySelfBackup;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.selfbackup.core.event.BackupSystemFailedAlarm;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStartedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStoppedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * A service to handle self backup activities.
 */
@Service
public class ActivitySelfBackupService {

    @Autowired
    @Qualifier("AlerterSelfBackup")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private SelfBackupService selfBackupService;

    /**
     * Repository ids separator.
     */
    private static final String REPOSITORY_ID_SEPARATOR = ",";

    /**
     * Initialize a service.
     */
    @PostConstruct
    private void init() {
        // Registers this instance's @EventListener handlers with the alerter. Without this call,
        // the private handlers below never receive backup events.
        alerter.addListenersForInstance(this);
    }

    //==========================================================================
    //                                 EVENTS ROUTING
    //==========================================================================

    /**
     * Handle notification.
     *
     * @param event The started event.
     * @throws ActivitySelfBackupServiceException If there are errors.
     */
    @EventListener
    private void onBackupSystemStartedEvent(final BackupSystemStartedEvent event) throws ActivitySelfBackupServiceException {

        try {
            // Example: targets with ids 3 and 7 give targetIds "3,7". start() later splits this
            // string back into the same ids to restart the backup.
            List<BackupRepository> targets = event.getTargets();
            String targetNames = CommonUtils.toNamesString(targets);
            String name = Lang.get("activity.selfbackup.backup.name", targetNames);
            String targetIds = targets.stream().map(br -> br.getId().toString()).collect(Collectors.joining(REPOSITORY_ID_SEPARATOR));
            // The process uuid is the key that lets later finished, stopped and failed events find
            // this row in updateStatus.
            ActivitySelfBackup activitySelfBackup = new ActivitySelfBackup()
                    .setUuid(event.getProcessUuid())
                    .setTargets(targetIds);
            Activity.INITIATOR initiator = activityService.convertFrom(event.getInitiator());
            // The activity is created as RUNNING at the current time. The user id is null when the
            // event carries no initiating user.
            this.activityService.createNew(name, Activity.TYPE.BACKUP_SYSTEM,
                    Activity.STATUS.RUNNING, DatetimeUtils.getCurrentDatetime(),
                    activitySelfBackup, initiator, event.getInitiatorUser() == null ? null : event.getInitiatorUser().getUserId());
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Handle notification.
     *
     * @param event The finished event.
     * @throws ActivitySelfBackupServiceException If there are errors.
     */
    @EventListener
    private void onBackupSystemFinishedEvent(final BackupSystemFinishedEvent event) throws ActivitySelfBackupServiceException {

        try {
            updateStatus(event.getProcessUuid(),
                    Activity.STATUS.COMPLETED, null);
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Handle notification.
     *
     * @param event The stopped event.
     * @throws ActivitySelfBackupServiceException If there are errors.
     */
    @EventListener
    private void onBackupSystemStoppedEvent(final BackupSystemStoppedEvent event) throws ActivitySelfBackupServiceException {
        // No try block is needed here, since updateStatus already wraps every failure in
        // ActivitySelfBackupServiceException.
        updateStatus(event.getProcessUuid(),
                Activity.STATUS.STOPPED, null);
    }

    /**
     * Handle notification.
     *
     * @param event The failed alarm.
     * @throws ActivitySelfBackupServiceException If there are errors.
     */
    @EventListener
    private void onBackupSystemFailedEvent(final BackupSystemFailedAlarm event) throws ActivitySelfBackupServiceException {
        // The failure reason text is built from the event description and stored on the activity.
        updateStatus(event.getProcessUuid(),
                Activity.STATUS.FAILED, event.getReason(event.getDescription()).toString());
    }

    //==========================================================================
    //                                      BUSINESS
    //==========================================================================

    /**
     * Start process.
     *
     * @param activityId The activity id.
     * @throws ActivitySelfBackupServiceException If there are errors.
     */
    public void start(Long activityId) throws ActivitySelfBackupServiceException {
        try {
            ActivitySelfBackup asb = getByActivityId(activityId);
            // An empty targets string splits to one empty part, which makes Long.valueOf throw
            // NumberFormatException. That exception is wrapped below.
            String[] targetIds = asb.getTargets().split(REPOSITORY_ID_SEPARATOR);
            List<Long> brIds = new ArrayList<>();
            for (String brId : targetIds) {
                brIds.add(Long.valueOf(brId));
            }
            List<BackupRepository> brTargets = gr.get(BackupRepository.class, brIds);
            // If fewer repositories come back than ids were stored, the restart is refused rather
            // than run against a partial target set.
            if (brTargets.size() != brIds.size()) {
                throw new ActivitySelfBackupServiceException(Lang.get("selfbackup.restart.activity.error"));
            }
            // The encryption password id comes from the current self backup options at restart
            // time, not from the stored row.
            Long protectionPasswordId = selfBackupService.getSelfBackupOptions().getEncryptionPasswordId();
            StartBackupSystemRequest request = new StartBackupSystemRequest(brTargets, protectionPasswordId);
            // The restart runs asynchronously and is always marked as user initiated.
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            this.selfBackupService.startBackupSystem(request);
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Stop process.
     *
     * @param activityId The activity id.
     * @param reason The stop reason.
     * @param reasonDescription The stop reason description.
     * @throws ActivitySelfBackupServiceException If there are errors.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, Object reasonDescription) throws ActivitySelfBackupServiceException {
        try {
            // The request is async and carries none of the arguments. The activity id, reason and
            // description go no further than this method.
            StopBackupSystemRequest request = (StopBackupSystemRequest) new StopBackupSystemRequest().setAsync(true);
            this.selfBackupService.stopBackupSystem(request);
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Remove entity.
     *
     * @param activityId The activity id.
     * @throws ActivitySelfBackupServiceException If there are errors.
     */
    public void remove(Long activityId) throws ActivitySelfBackupServiceException {
        try {
            // Matches on the nested activity id path, so every self backup row of that activity is
            // removed.
            this.gr.removeByAttribute(ActivitySelfBackup.class, null, ActivitySelfBackup.COLUMN_ACTIVITY + ".id", activityId);
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Update status.
     *
     * @param uuid The entity uuid.
     * @param status The status to update.
     * @param reason The failed reason.
     * @throws ActivitySelfBackupServiceException If there are errors.
     */
    private void updateStatus(final String uuid, final Activity.STATUS status, final String reason) throws ActivitySelfBackupServiceException {
        try {
            ActivitySelfBackup asb = this.gr.getByUuid(ActivitySelfBackup.class, uuid);
            // Events whose uuid matches no self backup row leave every activity unchanged.
            if (asb == null) {
                return;
            }
            this.activityService.update(asb.getActivity().getId(), DtoHelperService.convertTo(Activity.STATUS.class, status), reason, DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Create new activity.
     *
     * @param activity The activity object.
     * @param activitySelfBackup The add on activity object.
     * @return The activity id.
     * @throws ActivitySelfBackupServiceException If there are errors.
     */
    public Long createNew(final Activity activity, final ActivitySelfBackup activitySelfBackup) throws ActivitySelfBackupServiceException {

        try {
            // The activity must be linked before save because the join column is not nullable. The
            // association cascades ALL, so the activity is saved with the row.
            activitySelfBackup.setActivity(activity);
            // Returns the generated id of the self backup row.
            return this.gr.save(activitySelfBackup).getId();
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Get progress.
     *
     * @param activity The activity entity.
     * @return The progress number.
     * @throws ActivitySelfBackupServiceException If something happens.
     */
    public int getProgress(Activity activity) throws ActivitySelfBackupServiceException {
        try {
            ProgressListener progressListener = selfBackupService.getStateCopy().getProgressListener();
            // Before a progress listener exists, progress is reported as 0.
            return progressListener == null ? 0 : progressListener.getCurrentProgress();
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Get activity specific info.
     *
     * @param activity The activity entity.
     * @return The specific info.
     * @throws ActivitySelfBackupServiceException If something happens.
     */
    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivitySelfBackupServiceException {
        try {
            ActivitySpecificInfoDto activitySpecificInfoDto = new ActivitySpecificInfoDto();
            // Only the type is set; the specific uuid is always null.
            activitySpecificInfoDto.setSpecificType(Activity.TYPE.BACKUP_SYSTEM.name()).setSpecificUuid(null);
            return activitySpecificInfoDto;
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * Get the self backup entity by activity id.
     *
     * @param activityId The activity id.
     * @return The self backup entity.
     * @throws ActivitySelfBackupServiceException If there are errors.
     */
    public ActivitySelfBackup getByActivityId(Long activityId) throws ActivitySelfBackupServiceException {
        try {
            return this.gr.getSingleByAttribute(ActivitySelfBackup.class, Restriction.withAlias(ActivitySelfBackup.COLUMN_ACTIVITY), ActivitySelfBackup.COLUMN_ACTIVITY + ".id", activityId);
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

    /**
     * When a running self backup activity is crashed, we try to verify whether
     * it has been backed up successfully or not.
     *
     * @param activity The activity.
     * @throws ActivitySelfBackupServiceException If there's error.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivitySelfBackupServiceException {
        try {
            ActivitySelfBackup asb = this.getByActivityId(activity.getId());
            // An activity with no self backup row is removed outright.
            if (asb == null) {
                this.gr.remove(activity);
            } else if (activity.getStatus() == Activity.STATUS.RUNNING) {
                SelfBackupState state = selfBackupService.getStateCopy();
                // Only a SUCCEEDED state counts as completed. Every other state, including one
                // still in progress, marks the activity FAILED.
                switch (state.getState()) {
                    case SUCCEEDED:
                        activityService.update(activity.getId(), Activity.STATUS.COMPLETED, null, DatetimeUtils.getCurrentDatetime());
                        break;
                    default:
                        activityService.update(activity.getId(), Activity.STATUS.FAILED, Lang.get("activity.is.failed.by.director.stopped.ungracefully"), DatetimeUtils.getCurrentDatetime());
                }
            }
        } catch (Throwable t) {
            throw new ActivitySelfBackupServiceException(t);
        }
    }

}
