/*
 * Keeps an activity in step with each federated-repository member migration, whose record is
 * matched by the migration uuid the backup events carry. A started event creates the activity
 * together with its migration record. The finished, failed and stopped events look that record up
 * by uuid and set the activity's status. Calls from the activities page load the record by
 * activity id and either run the migration again or stop it through the backup service. Every
 * failure, including errors, reaches callers as ActivityServiceException.
 */
package com.company.product.services.activity.core.integration.repository.service;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.dto.ActivitySpecificInfoDto;
import com.company.product.services.activity.core.integration.repository.model.ActivityFederatedBackupRepoMigration;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.MigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.call.StopMigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationFailedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationFinishedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationStartedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationStoppedEvent;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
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
 * Keeps the activities of moving backups off a member of a federated repository: created when the
 * migration starts, finished by its finished, failed or stopped event (found by the migration's uuid),
 * started again and stopped from the activities page.
 */
@Service
public class ActivityFederatedRepoMigrationService {

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private BackupService backupService;

    @PostConstruct
    private void init() {
        // Runs after injection, so the alerter is already set when this instance is handed to it
        // for listener registration.
        alerter.addListenersForInstance(this);
    }

    @EventListener
    private void onMigrationStarted(final FederatedRepositoryMigrationStartedEvent event) throws ActivityServiceException {
        try {
            // A started event whose uuid already has a record creates nothing, so a repeated event
            // cannot make a second activity for the same migration.
            if (gr.getByUuid(ActivityFederatedBackupRepoMigration.class, event.getUuid()) != null) {
                return;
            }
            // The member repository id is read from the event's lParam; the backup object id is
            // null when the whole member moves.
            ActivityFederatedBackupRepoMigration migration = new ActivityFederatedBackupRepoMigration()
                    .setUuid(event.getUuid())
                    .setBackupRepositoryId(event.getLParam())
                    .setBackupObjectId(event.getBackupObjectId())
                    .setTotalBackupObject(event.getTotalBackupObject());
            // A single-backup migration is named after the backup and its repository; a
            // whole-member migration is named after the member and its federated repository.
            String name = event.getBackupObjectName() != null
                    ? Lang.get("activity.repository.migration.bo.name", event.getBackupObjectName(), event.getBackupRepositoryName())
                    : Lang.get("activity.repository.migration.name", event.getBackupRepositoryName(), event.getFederatedRepositoryName());
            // The migration record goes in as the activity's specific record. A started event
            // without an initiator user stores a null user id.
            activityService.createNew(name, Activity.TYPE.BACKUP_REPO_MIGRATION, Activity.STATUS.RUNNING,
                    DatetimeUtils.getCurrentDatetime(), migration, activityService.convertFrom(event.getInitiator()),
                    event.getInitiatorUser() == null ? null : event.getInitiatorUser().getUserId());
        } catch (Throwable t) {
            // Catching Throwable wraps unchecked exceptions and errors as well, so the event
            // dispatcher only ever sees ActivityServiceException.
            throw new ActivityServiceException(t);
        }
    }

    @EventListener
    private void onMigrationFinished(final FederatedRepositoryMigrationFinishedEvent event) throws ActivityServiceException {
        // Finishing, failing and stopping differ only in the status written; only a failure
        // carries a reason, the event's description.
        updateStatus(event.getUuid(), Activity.STATUS.COMPLETED, null);
    }

    @EventListener
    private void onMigrationFailed(final FederatedRepositoryMigrationFailedEvent event) throws ActivityServiceException {
        updateStatus(event.getUuid(), Activity.STATUS.FAILED, event.getDescription());
    }

    @EventListener
    private void onMigrationStopped(final FederatedRepositoryMigrationStoppedEvent event) throws ActivityServiceException {
        updateStatus(event.getUuid(), Activity.STATUS.STOPPED, null);
    }

    /**
     * A uuid with no record is ignored, so events for migrations that never had an activity change
     * nothing. The record is expected to hold its activity.
     */
    private void updateStatus(final String uuid, final Activity.STATUS status, final String reason) throws ActivityServiceException {
        try {
            ActivityFederatedBackupRepoMigration migration = gr.getByUuid(ActivityFederatedBackupRepoMigration.class, uuid);
            if (migration != null) {
                activityService.update(migration.getActivity().getId(), status, reason, DatetimeUtils.getCurrentDatetime());
            }
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Migrates again the member repository (or the one backup) of the activity.
     */
    public void start(Long activityId) throws ActivityServiceException {
        try {
            ActivityFederatedBackupRepoMigration migration = getByActivityId(activityId);
            // Both a missing record and a member repository that no longer exists end in the same
            // "no item" error.
            BackupRepository member = migration == null ? null : gr.get(BackupRepository.class, migration.getBackupRepositoryId());
            if (member == null) {
                throw new ActivityServiceException(Lang.get("common.no.item"));
            }
            // If the stored backup object has since been deleted, bo is null, which is the same
            // value a whole-member migration passes.
            BackupObject bo = migration.getBackupObjectId() == null ? null : gr.get(BackupObject.class, migration.getBackupObjectId());
            MigrateFederatedRepositoryRequest request = new MigrateFederatedRepositoryRequest().setBackupRepository(member).setBackupObject(bo);
            // The request is async and marked as user-initiated, so this call does not wait for
            // the migration to run.
            request.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.migrateFederatedRepositoryMember(request);
        } catch (ActivityServiceException e) {
            // Rethrown as is, so the "no item" message is not wrapped a second time by the catch
            // below.
            throw e;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * Stops the running migration of the activity; one that no longer runs (the program stopped meanwhile) is
     * marked stopped.
     */
    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, Object reasonDescription) throws ActivityServiceException {
        try {
            ActivityFederatedBackupRepoMigration migration = getByActivityId(activityId);
            if (migration == null) {
                throw new ActivityServiceException(Lang.get("common.no.item"));
            }
            boolean stopping = backupService.stopMigrateFederatedRepositoryMember(new StopMigrateFederatedRepositoryRequest()
                    .setUuid(migration.getUuid()));
            // Only when the backup service reports it is not stopping, and the activity still
            // shows a running status, is STOPPED written here. When stopping is true, nothing is
            // written by this method.
            if (!stopping && Activity.STATUS.RUNNING_STATUS.contains(migration.getActivity().getStatus())) {
                activityService.update(activityId, Activity.STATUS.STOPPED, null, DatetimeUtils.getCurrentDatetime());
            }
        } catch (ActivityServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public void remove(Long activityId) throws ActivityServiceException {
        try {
            // Deletes the migration record through its activity alias; the Activity row itself is
            // not removed by this call.
            gr.removeByAttribute(ActivityFederatedBackupRepoMigration.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public Long createNew(final Activity activity, final ActivityFederatedBackupRepoMigration migration) throws ActivityServiceException {
        try {
            // Links the record to its activity before saving; the returned id is the record's, not
            // the activity's.
            migration.setActivity(activity);
            return gr.save(migration).getId();
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public int getProgress(Activity activity) throws ActivityServiceException {
        // There are no steps in between: a RUNNING activity reports 0 and any finished status
        // reports 100.
        return Activity.STATUS.RUNNING_STATUS.contains(activity.getStatus()) ? 0 : 100;
    }

    public ActivitySpecificInfoDto getSpecificInfo(Activity activity) throws ActivityServiceException {
        try {
            // With no record, the info still names the type but its uuid is null.
            ActivityFederatedBackupRepoMigration migration = getByActivityId(activity.getId());
            return new ActivitySpecificInfoDto()
                    .setSpecificType(Activity.TYPE.BACKUP_REPO_MIGRATION.name())
                    .setSpecificUuid(migration == null ? null : migration.getUuid());
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public ActivityFederatedBackupRepoMigration getByActivityId(Long activityId) throws ActivityServiceException {
        try {
            return gr.getSingleByAttribute(ActivityFederatedBackupRepoMigration.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    /**
     * An activity with no migration record is deleted outright. A RUNNING one is marked FAILED
     * because the director stopped ungracefully. Any other status is left as it is.
     */
    public void cleanCrashedRunningActivity(Activity activity) throws ActivityServiceException {
        try {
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
