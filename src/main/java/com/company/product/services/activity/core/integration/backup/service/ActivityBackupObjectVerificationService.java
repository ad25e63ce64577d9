/*
 * Links activities to backup-object verifications and acts on them. Each
 * ActivityBackupObjectVerification row ties one activity to a backup object id; start and stop
 * resolve that backup object and hand an asynchronous request to BackupService. remove, createNew
 * and getByActivityId work on the link row through GenericResolver, while getProgress and
 * getSpecificInfo report on the activity for the page. Failures reach callers as
 * ActivityServiceException.
 */
package com.company.product.services.activity.core.integration.backup.service;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.backup.model.ActivityBackupObjectVerification;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StopBackupObjectVerificationRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the activities of verifying a backup (checking that its recovery points can be read): started
 * again and stopped from the activities page through the backup service.
 */
@Service
public class ActivityBackupObjectVerificationService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private BackupService backupService;

    /**
     * Fails with the localized "no item" message when there is no link row, when the row has no
     * backup object id, or when the object no longer exists.
     */
    private BackupObject getBackupObject(Long activityId) throws ActivityServiceException {
        ActivityBackupObjectVerification verification = getByActivityId(activityId);
        BackupObject bo = verification == null || verification.getBackupObjectId() == null ? null
                : gr.get(BackupObject.class, verification.getBackupObjectId());
        if (bo == null) {
            throw new ActivityServiceException(Lang.get("common.no.item"));
        }
        return bo;
    }

    public void start(Long activityId) throws ActivityServiceException {
        try {
            StartBackupObjectVerificationRequest request = new StartBackupObjectVerificationRequest().setBo(getBackupObject(activityId));
            // Asynchronous, so the call returns once the verification is handed to the backup
            // service; the request is marked as user-initiated.
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.startBackupObjectVerification(request);
        } catch (ActivityServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, Object reasonDescription) throws ActivityServiceException {
        try {
            StopBackupObjectVerificationRequest request = new StopBackupObjectVerificationRequest(getBackupObject(activityId));
            request.setAsync(true);
            backupService.stopBackupObjectVerification(request);
        } catch (ActivityServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public void remove(Long activityId) throws ActivityServiceException {
        try {
            // Removes the link rows that belong to the activity, matched by its id.
            gr.removeByAttribute(ActivityBackupObjectVerification.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public Long createNew(final Activity activity, final ActivityBackupObjectVerification verification) throws ActivityServiceException {
        try {
            // The link must point at the activity before it is saved; the returned id is that of
            // the saved link row, not of the activity.
            verification.setActivity(activity);
            return gr.save(verification).getId();
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public int getProgress(Activity activity) throws ActivityServiceException {
        // Progress has only two values: 0 while the status is in RUNNING_STATUS, 100 otherwise.
        return Activity.STATUS.RUNNING_STATUS.contains(activity.getStatus()) ? 0 : 100;
    }

    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            ActivityBackupObjectVerification verification = getByActivityId(activity.getId());
            // The uuid is null when the activity has no link row.
            return new ActivitySpecificInfoDto()
                    .setSpecificType(Activity.TYPE.BACKUP_OBJECT_VERIFICATION.name())
                    .setSpecificUuid(verification == null ? null : verification.getUuid());
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public ActivityBackupObjectVerification getByActivityId(Long activityId) throws ActivityServiceException {
        try {
            // Callers here treat a null result as no link row.
            return gr.getSingleByAttribute(ActivityBackupObjectVerification.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
            // An activity without a link row is removed outright. One with a link whose status is
            // exactly RUNNING is marked FAILED at the current time, and any other status is left
            // as it is.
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
