/*
 * Attaches, creates or imports a backup repository according to its pending change status, and
 * drives the scheduled attach that can first destroy the repository and reset it to new. A request
 * enters run, which takes an exclusive lock; then doAttachRepository registers a unique operation,
 * marks the repository UPDATING, detaches it first if critical changes are pending, and dispatches
 * to create, attach or import. AMAZON_EBS repositories add volume mounting, volume creation and
 * resize steps that use the transporter host's SSH details. Results come back as a
 * RepositoryCallResponse, and a non-OK result becomes a silent BackupServiceException. When the
 * attach fails, run raises an alarm or alert and may mark the repository INACCESSIBLE; its finally
 * block emits a finish event and releases the lock.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentService;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.AutoResizeRepositoryRequest;
import com.company.product.services.backup.core.event.AttachmentPointInUseAlarm;
import com.company.product.services.backup.core.event.AzureBackupRepositoryHasPageBlobTypeAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryAttachedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryAttachingFinishEvent;
import com.company.product.services.backup.core.event.BackupRepositoryCreatedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRemoveFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryRemovedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryUpdateStartedEvent;
import com.company.product.services.backup.core.event.EventError96;
import com.company.product.services.backup.core.exception.AttachmentPointInUseException;
import com.company.product.services.backup.core.exception.BackupRepositoryBusyException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.DuplicateRepositoryException;
import com.company.product.services.backup.core.operations.AttachDetachOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryAttributeRequest;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.backup.volume.call.CreateRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.FixOldRepositoryRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoResponse;
import com.company.product.services.backup.volume.call.IsMountedRequest;
import com.company.product.services.backup.volume.call.MountRequest;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.RemoveBackupObjectsFromJobsResponse;
import com.company.product.services.transporter.management.LinuxTransporterManagementService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AttachRepositoryOperation")
public class AttachRepositoryOperation extends AbstractRepositoryDiscoveryOperation {

    /**
     * Reloads the repository's schedules after doRecreateAndAttach has reset the repository to
     * new.
     */
    @Autowired
    private ReloadRepositorySchedulesOperation reloadRepositorySchedulesOperation;
    /**
     * Runs the resize step that follows a successful attach of an AMAZON_EBS repository.
     */
    @Autowired
    private AutoResizeRepositoryOperation autoResizeRepositoryOperation;
    /**
     * Used with the AWS deployment service to switch the transporter host's boot config to labels
     * before new EBS volumes are created.
     */
    @Autowired
    private LinuxTransporterManagementService linuxTransporterManagementService;
    @Autowired
    private AwsTransporterDeploymentService awsTransporterDeploymentService;

    /**
     * Entry point for one attach request. The repository's change status chooses the path in
     * doAttachRepository. The request can skip locking, and skipOnLockFail turns a lock or
     * registration conflict into a quiet return instead of an error.
     */
    public void run(AttachBackupRepositoryRequest request) throws BackupServiceException {
        LockContainer lock = null;
        // This call and the status read below run outside the try, so an error here skips the
        // alarm, the state change and the finish event.
        BackupRepository br = gr.reattach(request.getBr());
        boolean silent = request.isSilent();
        AbstractRequest.ERROR_TARGET preferredErrorTarget = request.getPreferredErrorTarget();
        AbstractRequest.INITIATOR initiator = request.getInitiator();
        // First read of the change status. It feeds the start log, and the alert and error text if
        // locking fails, and is replaced once the lock is held.
        StateInfo.CHANGE_STATUS changeStatus = br.getStateInfo().getChangeStatus();

        try {
            alerter.l7info(
                "services.backup.repo.attach.start",
                request.getInitiator(),
                silent,
                changeStatus,
                String.valueOf(br)
            );

            // Exclusive lock with reason ATTACH. When the request skips locking, lock stays null,
            // so a later failure does not mark the repository INACCESSIBLE.
            if (!request.isSkipLocking()) {
                lock = lockExclusively(
                    br,
                    toLockOwner(Lang.get("services.backup.repo.lock.attach")),
                    LockingConstants.LOCK_REASON.ATTACH
                );
            }

            br = gr.reattach(br);
            // Read again under the lock, so the branch taken in doAttachRepository and the alert
            // title on failure follow the status at the moment the attach starts.
            changeStatus = br.getStateInfo().getChangeStatus();

            doAttachRepository(br, changeStatus, silent, initiator, preferredErrorTarget);
        } catch (Throwable t) {
            // registerUnique in doAttachRepository throws DuplicateOperationException when it
            // cannot register the operation for this repository.
            boolean cannotRegister = t instanceof DuplicateOperationException;
            // A lock failure counts only when no lock was granted. A LockServiceException raised
            // after the lock was obtained is handled as an ordinary failure.
            boolean cannotLock = (lock == null || lock.notGranted()) && t instanceof LockServiceException;

            // With skipOnLockFail, these conflicts end quietly: no alarm, no state change and no
            // exception. The finally block still emits the finish event and calls unlock with the
            // lock as it stands.
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                return;
            }

            // report alarm
            try {
                // Silence comes from the request or from the exception itself.
                // repositoryCallFailure builds silent exceptions, so a non-OK repository response
                // is reported here only as a transient alarm, or not at all when the target is not
                // an alarm.
                boolean keepSilence = silent ||
                    (t instanceof BackupServiceException) && ((BackupServiceException) t).isSilent();

                AbstractEvent alarm = getAlarmError(br, t, keepSilence);

                // For an alarm target the alarm is raised even when silent, only marked transient.
                // For other targets an alert is attached to the repository only when not silent.
                // If getAlert rejects the status, the exception is logged below instead.
                if (preferredErrorTarget.isAlarm()) {
                    alerter.alarmError(SOURCE.BACKUP, alarm);
                } else if (!keepSilence) {
                    repositoryService.attachAlert(br, getAlert(changeStatus, alarm.getDescription()));
                }
            } catch (Exception alarmError) {
                alerter.error(alarmError);
            }

            // Only when lockExclusively returned a lock and the failure is not a registration
            // conflict is the repository, and for an allocated repository its master tenant copy,
            // set to INACCESSIBLE. If that update fails, the error is logged and the original
            // error is kept.
            if (lock != null && !cannotRegister) {
                // mark the repository as inaccessible after the failed attach
                try {
                    UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest(br, Stateful.STATE.INACCESSIBLE);

                    repositoryService.updateRepositoryState(stateRequest);

                    if (br.isAllocatedRepository()) {
                        repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), stateRequest);
                    }

                } catch (RepositoryServiceException e) {
                    alerter.error(e);
                }
            }

            // The original throwable is wrapped. For a pending import whose cause chain holds a
            // DuplicateRepositoryException, the repository alert text names the duplicate case;
            // otherwise it is null.
            throw new BackupServiceException(t)
                .setRepositoryAlertText(duplicateImportAlertTextOrNull(changeStatus, t));
        } finally {
            // Runs after success and failure alike, so a member of a federated repository has the
            // federated repository's state updated after every attempt.
            if (br.isFederatedRepositoryMember()) {
                // update the state of the federated repository
                updateFederatedRepositoryState(br);
            }
            // The finish event and unlock also run after a quiet return for a lock conflict.
            // unlock is called even when lock is null, as when locking was skipped.
            alerter.eventInfo(SOURCE.BACKUP, new BackupRepositoryAttachingFinishEvent(br));
            lockService.unlock(lock);
        }
    }

    /**
     * Maps the change status to an alert title key: CREATE_PENDING and RECREATE_PENDING share
     * title1, CHANGE_PENDING gets title2, NONE title3 and IMPORT_PENDING title4. Any other status
     * throws FeatureNotSupportedException, which run catches and logs in place of the alert.
     */
    private Alert getAlert(StateInfo.CHANGE_STATUS changeStatus, String description) {
        final String title;
        switch (changeStatus) {
            case CREATE_PENDING:
            case RECREATE_PENDING:
                title = "services.backup.alert.title1";
                break;
            case CHANGE_PENDING:
                title = "services.backup.alert.title2";
                break;
            case IMPORT_PENDING:
                title = "services.backup.alert.title4";
                break;
            case NONE:
                title = "services.backup.alert.title3";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported status " + changeStatus);
        }

        // The alert id is passed as 0. The title is localized here, while the description arrives
        // already built from the alarm event.
        return new Alert(0L, Lang.get(title), description);
    }

    /**
     * Turns a non-OK discovery response into an exception whose message is the result value's
     * string form. It is marked silent, so in run the resulting alarm is transient and no
     * repository alert is attached.
     */
    BackupServiceException repositoryCallFailure(BackupRepository br, RepositoryCallResponse response) {
        return new BackupServiceException(String.valueOf(response.getResult()))
            .setRepositoryAlertText(repositoryAlertTextOrNull(br, response))
            .setSilent(true);
    }

    /**
     * Builds the alert text for a repository response. Any failure while building it, checked or
     * not, is logged and yields null, so the failure exception is still built without the text.
     */
    String repositoryAlertTextOrNull(BackupRepository br, RepositoryCallResponse response) {
        try {
            return getRepositoryResponseAlertText(br, response);
        } catch (Throwable t) {
            alerter.error(t);

            return null;
        }
    }

    /**
     * Returns localized text only for a pending import that failed because of a duplicate
     * repository: the pending key when the existing repository still awaits import approval, the
     * exists key otherwise. A null status, a non-import status, a chain without a duplicate, or
     * any error while mapping gives null.
     */
    String duplicateImportAlertTextOrNull(StateInfo.CHANGE_STATUS changeStatus, Throwable t) {
        try {
            if (changeStatus == null || !changeStatus.importIsPending()) {
                return null;
            }

            DuplicateRepositoryException duplicate = findDuplicateRepository(t);

            if (duplicate == null) {
                return null;
            }

            return Lang.get(
                duplicate.isExistingImportApprovalPending()
                    ? "services.backup.repo.import.duplicate.pending"
                    : "services.backup.repo.import.duplicate.exists"
            );
        } catch (Throwable mappingFailure) {
            alerter.error(mappingFailure);

            return null;
        }
    }

    /**
     * Walks the throwable and then its causes in order and returns the first
     * DuplicateRepositoryException, so the outermost match wins. getAlarmError instead checks only
     * the single throwable returned by Utils.getRootCause, while this method checks every link of
     * the chain.
     */
    private static DuplicateRepositoryException findDuplicateRepository(Throwable t) {
        if (t == null) {
            return null;
        }

        for (Throwable link : ExceptionUtils.getThrowableList(t)) {
            if (link instanceof DuplicateRepositoryException) {
                return (DuplicateRepositoryException) link;
            }
        }

        return null;
    }

    /**
     * Chooses the alarm by the root cause's type: EventError64 with the existing repository for a
     * DuplicateRepositoryException, AttachmentPointInUseAlarm with the cause's message for an
     * AttachmentPointInUseException, and otherwise EventError63 with the description of the whole
     * throwable. The type name is the localized label for a backup repository.
     */
    private AbstractEvent getAlarmError(BackupRepository br, Throwable t, boolean keepSilence) {
        Throwable rootCause = Utils.getRootCause(t);
        String typeName = Lang.get("common.type.br");

        AbstractEvent alarm;
        if (rootCause instanceof DuplicateRepositoryException) {
            alarm = new EventError64(br, typeName, ((DuplicateRepositoryException) rootCause).getExistingRepository());
        } else if (rootCause instanceof AttachmentPointInUseException) {
            alarm = new AttachmentPointInUseAlarm(br, typeName, rootCause.getMessage());
        } else {
            alarm = new EventError63(br, typeName, Utils.getDescription(t));
        }

        // A silent failure still creates the alarm object, but the alarm is marked transient.
        alarm.setTransient(keepSilence);

        return alarm;
    }

    /**
     * Scheduled attach for a repository. It skips repositories that are not ready for use or whose
     * schedule flag is off, and requires all dependent processes to stop. It may then destroy and
     * reset the repository before attaching it with the SCHEDULE initiator. Every failure leaves
     * this method as a BackupServiceException.
     */
    public void runScheduledAttach(BackupRepository br) throws BackupServiceException {
        try {
            br = gr.reattach(br);

            // do nothing if the repository is not ready for use
            if (br.isNotReadyForUse()) {
                return;
            }

            BackupRepositoryMaintenanceInfo shi = br.getMaintenanceInfo();
            // The detach-schedule flag also gates this scheduled attach. When the flag is off, the
            // only effect is a warning naming the repository.
            boolean isEnabled = shi.getUseDetachScheduleDesired();

            if (!isEnabled) {
                alerter.l7warn("services.backup.no.schedule", br.getName());
                return;
            }

            // If the dependent processes cannot all be stopped for the ATTACH action, the attach
            // is abandoned as busy.
            if (!stopAllDependentProcesses(br, AbstractRequest.INITIATOR.SCHEDULE, BackupService.REPO_ACTION.ATTACH)) {
                throw new BackupRepositoryBusyException();
            }

            // The delete-and-recreate flag comes from the same maintenance info and decides
            // whether the repository is destroyed and reset before it is attached.
            doRecreateAndAttach(br, shi.getDeleteAndRecreateOnAttachDesired());
        } catch (BackupRepositoryBusyException e) {
            // Only the busy case raises EventError96 as a warning alarm before wrapping. Other
            // failures, including those from doRecreateAndAttach, are only wrapped.
            alerter.alarmWarning(SOURCE.BACKUP, new EventError96(br, BackupService.REPO_ACTION.ATTACH));
            throw new BackupServiceException(e);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Performs the attach under run's lock: registers the operation, sets status UPDATING, pushes
     * settings and transporter info, detaches first when critical changes are pending, dispatches
     * on the change status, then records the final state and event. Each state update is mirrored
     * to the master tenant's copy for an allocated repository.
     */
    private void doAttachRepository(
        BackupRepository br,
        StateInfo.CHANGE_STATUS changeStatus,
        boolean silent,
        AbstractRequest.INITIATOR initiator,
        AbstractRequest.ERROR_TARGET preferredErrorTarget
    )
        throws BackupServiceException, RepositoryServiceException, BackupDiscoveryServiceException,
                       DuplicateOperationException {

        // Stays null if the early exit returns or a step fails before the operation is built. The
        // finally block passes it to unregister either way.
        Operation operation = null;

        try {

            Boolean attached = br.getStateInfo().getAttached();

            // Already attached, no critical changes and state OK: the only action is to restate
            // OK, mirrored with the attached flag to the master copy for an allocated repository.
            // No operation is registered and no event is sent.
            if (attached && !br.areCriticalChanges() && br.getState().isOk()) {
                repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, Stateful.STATE.OK));

                if (br.isAllocatedRepository()) {
                    repositoryService.updateMasterRepositoryState(
                        br.getMasterTenantVid(),
                        new UpdateRepositoryStateRequest(br, Stateful.STATE.OK, br.getStateInfo().getAttached())
                    );
                }

                return;
            }

            // When silent, no start event is passed, so the progress listener begins without
            // announcing the update.
            ProgressListener pl = getProgressListener(
                silent ? null : new BackupRepositoryUpdateStartedEvent(br),
                br,
                PlatformEventConstants.TYPE.EVENT,
                null);

            operation = new AttachDetachOperation(Lang.get("services.backup.operation.attach", br.getName()), pl);

            // Registration is keyed by the repository's inventory id. If it fails, the exception
            // reaches run, which then skips the INACCESSIBLE marking and, with skipOnLockFail,
            // returns quietly.
            operationService.registerUnique(InventoryTypeService.toVid(br), operation);

            // set status to UPDATING
            UpdateRepositoryStateRequest stateRequest =
                new UpdateRepositoryStateRequest(br, StateInfo.STATUS.UPDATING);

            repositoryService.updateRepositoryState(stateRequest);

            if (br.isAllocatedRepository()) {
                repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), stateRequest);
            }

            // Settings and transporter info are updated before any discovery call, so the create,
            // attach or import below runs after them.
            updateRepositoryAttributes(br);
            refreshTransporterInfo(br, initiator);

            // A repository that is already attached and has critical pending changes is detached
            // first and recorded as detached with reason AUTO, before the call below.
            if (br.getStateInfo().getChangeStatus().hasChanges() &&
                br.getStateInfo().getAttached() && br.areCriticalChanges()) {

                backupDiscoveryService.detach(br);

                UpdateRepositoryStateRequest repositoryStateRequest =
                    new UpdateRepositoryStateRequest(br, false, StateInfo.DETACH_REASON.AUTO);

                repositoryService.updateRepositoryState(repositoryStateRequest);

                if (br.isAllocatedRepository()) {
                    repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), repositoryStateRequest);
                }
            }

            final RepositoryCallResponse response;

            // changeStatus is the value read under the lock in run; it is not re-read after the
            // state updates above. CREATE_PENDING and RECREATE_PENDING create, CHANGE_PENDING and
            // NONE attach, and IMPORT_PENDING imports. Any other status throws
            // FeatureNotSupportedException.
            switch (changeStatus) {
                case CREATE_PENDING:
                case RECREATE_PENDING:
                    response = createRepository(br, pl);
                    break;
                case CHANGE_PENDING:
                case NONE:
                    response = attachRepository(br, pl, operation, initiator);
                    break;
                case IMPORT_PENDING:
                    response = importRepository(br, pl);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported status " + changeStatus);
            }

            // Progress is set to 100 before the response is examined, whether or not the response
            // is OK.
            pl.report(100);

            handleRepositoryResponse(br, response, false, silent, preferredErrorTarget);

            // handleRepositoryResponse has already run. A non-OK result then updates the state for
            // the error and throws a silent failure, so the OK state and success events below are
            // reached only for REPOSITORY_RESULT.OK.
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                updateRepositoryStateOnError(br, response);

                throw repositoryCallFailure(br, response);
            }

            // notify if azure repo has page blob type
            if (br.isAzurePageBlobRepository()) {
                alerter.alarmWarning(SOURCE.BACKUP, new AzureBackupRepositoryHasPageBlobTypeAlarm(br));
            }

            // Success sets state OK, attached true and detach reason USER, mirrored to the master
            // copy for an allocated repository.
            UpdateRepositoryStateRequest repoStateRequest = new UpdateRepositoryStateRequest(
                br, Stateful.STATE.OK, true, StateInfo.DETACH_REASON.USER);

            repositoryService.updateRepositoryState(repoStateRequest);

            if (br.isAllocatedRepository()) {
                repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), repoStateRequest);
            }

            // report event about successful attach/create operation.
            if (changeStatus.createIsPending()) {
                // A pending create reports a creation event. Otherwise the attached event carries
                // the operation's duration in seconds and is transient when silent.
                alerter.eventInfo(SOURCE.BACKUP, new BackupRepositoryCreatedEvent(br));
            } else {
                alerter.eventInfo(SOURCE.BACKUP, new BackupRepositoryAttachedEvent(br, operation.getDurationSeconds())
                    .setTransient(silent));
            }

        } finally {
            // Runs on every exit from the try, including the early return and thrown failures, so
            // a registered operation is unregistered when this call ends.
            operationService.unregister(operation);
        }
    }

    /**
     * Copies five system settings into a repository attribute update: S3 upload chunk size in MB,
     * download chunk size in KB, minimum retry delay in seconds, maximum retry count, and whether
     * to use a CA certificate. Only the CA certificate flag gets a default, false. The integer
     * settings are passed as read.
     */
    private void updateRepositoryAttributes(BackupRepository br) throws RepositoryServiceException {
        Integer s3UploadChunkSize = settingsService
            .getIntegerValue("system.repository.s3.upload.chunk");
        Integer s3DownloadChunkSize = settingsService
            .getIntegerValue("system.repository.s3.download.chunk");
        Integer s3MinRetryDelay = settingsService
            .getIntegerValue("system.repository.s3.min.retry.delay");
        Integer s3MaxRetryCount = settingsService
            .getIntegerValue("system.repository.s3.max.retry.count");
        Boolean s3UseCaCertificate = settingsService
            .getBooleanValue("system.repository.s3.use.ca.certificate", false);

        UpdateRepositoryAttributeRequest request = new UpdateRepositoryAttributeRequest()
            .setBackupRepository(br)
            .setS3UploadChunkSizeInMb(s3UploadChunkSize)
            .setS3DownloadChunkSizeInKb(s3DownloadChunkSize)
            .setS3MinRetryDelayInSecond(s3MinRetryDelay)
            .setS3MaxRetryCount(s3MaxRetryCount)
            .setS3UseCaCertificate(s3UseCaCertificate);

        repositoryService.updateRepositoryAttributes(request);
    }

    /**
     * Attaches within the 0–40% progress span. If handleSpecialRepositoryResponse returns true, it
     * attaches once more within 40–60%. Progress then moves to 60. For an AMAZON_EBS repository
     * that attached OK, an auto-resize runs within 60–90%, and the response is replaced by a
     * discovery refresh, so the caller judges the refreshed result.
     */
    private RepositoryCallResponse attachRepository(
        BackupRepository br,
        ProgressListener progressListener,
        Operation operation,
        AbstractRequest.INITIATOR initiator
    )
        throws BackupDiscoveryServiceException, BackupServiceException {

        RepositoryCallResponse response = backupDiscoveryService.attach(
            br, progressListener.withSpan(0, 40));

        if (handleSpecialRepositoryResponse(br, response, operation, true, initiator)) {
            response = backupDiscoveryService.attach(br, progressListener.withSpan(40, 60));
        }

        progressListener.report(60);

        boolean isOk = response.getResult().equals(REPOSITORY_RESULT.OK);

        if (isOk && br.getTypeDesired() == BackupRepository.TYPE.AMAZON_EBS) {
            final AutoResizeRepositoryRequest request = (AutoResizeRepositoryRequest) new AutoResizeRepositoryRequest()
                .setBackupRepository(br)
                .setProgressListener(progressListener.withSpan(60, 90))
                .setInitiator(initiator);

            autoResizeRepositoryOperation.run(request);

            // refresh the repository in the discovery service after the resize
            response = backupDiscoveryService.discoverRefresh(br);
        }

        return response;
    }

    /**
     * Import opens the existing repository through discovery for every listed type except
     * AMAZON_EBS, whose volumes must be mounted first. Any unlisted type throws
     * FeatureNotSupportedException.
     */
    private RepositoryCallResponse importRepository(BackupRepository br, ProgressListener progressListener)
        throws BackupDiscoveryServiceException, BackupServiceException {

        final RepositoryCallResponse response;

        switch (br.getTypeDesired()) {
            case SHARE:
            case LOCAL:
            case NFS_SHARE:
            case AMAZON_S3:
            case SAAS:
            case DEDUPLICATION_APPLIANCE:
            case WASABI:
            case AZURE_BLOB:
            case BACKBLAZE:
            case S3_COMPATIBLE:
                response = backupDiscoveryService.open(br, progressListener);
                break;
            case AMAZON_EBS:
                response = importEc2Repository(br, progressListener);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported repository type " + br.getTypeDesired());
        }

        return response;
    }

    /**
     * Uses the same type list as import. For AMAZON_EBS the status is read from the repository
     * itself rather than from the caller's changeStatus: only a first create builds volumes, while
     * RECREATE_PENDING goes straight to discovery.
     */
    private RepositoryCallResponse createRepository(BackupRepository br, ProgressListener progressListener)
        throws BackupDiscoveryServiceException, BackupServiceException {

        final RepositoryCallResponse response;

        switch (br.getTypeDesired()) {
            case SHARE:
            case LOCAL:
            case NFS_SHARE:
            case AMAZON_S3:
            case SAAS:
            case DEDUPLICATION_APPLIANCE:
            case WASABI:
            case AZURE_BLOB:
            case BACKBLAZE:
            case S3_COMPATIBLE:
                response = backupDiscoveryService.create(br, progressListener);
                break;
            case AMAZON_EBS:
                // a recreated repository is created directly, without creating new volumes
                if (br.getStateInfo().getChangeStatus() == StateInfo.CHANGE_STATUS.RECREATE_PENDING) {
                    response = backupDiscoveryService.create(br, progressListener);
                } else {
                    response = createEc2Repository(br, progressListener);
                }
                break;
            default:
                throw new FeatureNotSupportedException("unsupported repository type " + br.getTypeDesired());
        }

        return response;

    }

    /**
     * Imports an EBS repository by trying to mount its volumes on the transporter host. If they
     * are not mounted, it returns REPO_NOT_EXIST as a response rather than an exception, so
     * doAttachRepository treats it as a non-OK result. If mounted, it calls fixOldRepository,
     * stores capacity, chunk size and volume type, then opens the repository. Any failure is
     * wrapped in BackupServiceException.
     */
    private RepositoryCallResponse importEc2Repository(BackupRepository br, ProgressListener pl)
        throws BackupServiceException {

        final RepositoryCallResponse response;
        try {
            MountRequest mountRequest = constructMountRequest(br);
            volumeManagerService.tryToMount(mountRequest);

            IsMountedRequest mountCheckRequest = constructIsMountedRequest(br);
            boolean mounted = volumeManagerService.isMounted(mountCheckRequest);

            if (!mounted) {
                response = new RepositoryCallResponse(REPOSITORY_RESULT.REPO_NOT_EXIST,false);
            } else {
                FixOldRepositoryRequest fixOldRepositoryRequest = constructFixOldRepositoryRequest(br);
                volumeManagerService.fixOldRepository(fixOldRepositoryRequest);

                GetVolumeInfoRequest request = constructGetVolumeInfoRequest(br);
                GetVolumeInfoResponse volumeInfo = volumeManagerService.getVolumeInfo(request);

                repositoryService.setVolumeInfo(br,
                                                volumeInfo.getExternalCapacity(),
                                                volumeInfo.getExternalChunkSize(),
                                                volumeInfo.getVolumeType());

                // The repository goes through gr.reattach again here, after setVolumeInfo has
                // stored the volume data and before the open.
                response = backupDiscoveryService.open(gr.reattach(br), pl);
            }
        } catch (Throwable e) {
            throw new BackupServiceException(e);
        }

        return response;
    }

    /**
     * Creates an EBS repository. If the volumes are already mounted, the result is a REPO_EXIST
     * response and nothing is created. Otherwise it switches the boot config to labels, creates
     * volumes within 0–70% progress, then creates the repository through discovery within 70–100%.
     */
    private RepositoryCallResponse createEc2Repository(BackupRepository br, ProgressListener pl)
        throws BackupServiceException {
        boolean volumesCreated = false;

        try {
            MountRequest mountRequest = constructMountRequest(br);
            volumeManagerService.tryToMount(mountRequest);

            IsMountedRequest mountCheckRequest = constructIsMountedRequest(br);
            boolean mounted = volumeManagerService.isMounted(mountCheckRequest);

            final RepositoryCallResponse response;

            if (mounted) {
                response = new RepositoryCallResponse(REPOSITORY_RESULT.REPO_EXIST, false);
            } else {
                // change the boot config of the transporter host to use labels

                TransporterHost th = gr.reattach(br.getTransporterHostDesired());
                // The boot config change targets the desired transporter host and uses the SSH
                // connection info from the AWS deployment service.
                linuxTransporterManagementService.changeBootConfigByLabel(
                    awsTransporterDeploymentService.getSshConnectionInfo(th));

                CreateRepositoryVolumesRequest request = constructCreateRepositoryVolumesRequest(br, pl.withSpan(0, 70));

                volumeManagerService.createRepositoryVolumes(request);
                // Set only after createRepositoryVolumes returns, so the cleanup below deletes
                // volumes only when this call created them. A failure in the boot config change or
                // in volume creation itself deletes nothing.
                volumesCreated = true;

                // Only a thrown failure starts the cleanup. A non-OK response from create is
                // returned to the caller, and the new volumes are kept.
                response = backupDiscoveryService.create(br, pl.withSpan(70, 100));
            }

            return response;

        } catch (Throwable e) {
            // delete repository volumes in case of error
            if (volumesCreated) {
                // Deletion errors are logged and dropped, so the thrown exception is built from
                // the original failure and its message.
                try {
                    DeleteRepositoryVolumesRequest deleteVolumesRequest = constructDeleteVolumesRequest(br);
                    volumeManagerService.deleteRepositoryVolumes(deleteVolumesRequest);

                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            throw new BackupServiceException(e.getMessage(), e);
        }
    }

    /**
     * When delete-and-recreate is set, this first destroys the repository under a
     * DELETE_BACKUP_REPOSITORY lock, resets it to new, releases the lock and reloads its
     * schedules. After that step, or right away when the flag is off, it calls run with a fresh
     * request and the SCHEDULE initiator. A failure in the delete step ends the method before the
     * attach.
     */
    private void doRecreateAndAttach(
        BackupRepository br,
        boolean isDeleteAndRecreateOnAttach
    ) throws BackupServiceException {

        if (isDeleteAndRecreateOnAttach) {
            LockContainer lock = null;
            br = gr.reattach(br);

            try {
                lock = lockExclusively(
                    br,
                    toLockOwner(Lang.get("services.backup.repo.lock.br.remove")),
                    LockingConstants.LOCK_REASON.DELETE_BACKUP_REPOSITORY
                );

                br = gr.reattach(br);
                // The plugin form is built before the reset, and the destroy call below uses this
                // snapshot, not the reset repository.
                PluginBackupRepository pbr = toPluginType(br, false);

                // Clear all alarms for the br before update
                alerter.clearAlarmsForItem(br);

                // remove the repository's backup objects from jobs
                RemoveBackupObjectsFromJobsResponse removeResponse = jobService.removeBackupObjectsFromJobs(br);

                // Backup objects that jobs could not release are marked INACCESSIBLE, and the
                // reset goes ahead anyway.
                if (!CollectionUtils.isEmpty(removeResponse.getCannotBeRemoved())) {
                    backupObjectService.updateState(removeResponse.getCannotBeRemoved(), Hierarchical.CONDITION.INACCESSIBLE);
                }

                // remember the uuid before the repository is reset
                String repositoryUuid = br.getUuid();

                // reset all fields in backup repository to its default values
                br = repositoryService.resetBackupRepositoryToNew(br);

                // A destroy failure, thrown or reported as a non-OK result, does not stop the
                // flow; it only lowers the removal event from INFO to WARNING.
                boolean wasDestroyed = false;

                try {
                    RepositoryCallResponse response = backupDiscoveryService.destroyBackupRepository(pbr);
                    wasDestroyed = response.getResult() == REPOSITORY_RESULT.OK;
                } catch (Throwable t) {
                    // do not raise alarm on fail, simply record the error to log
                    alerter.error(t);
                }

                // The removal event combines the id and name of the reset repository with the uuid
                // saved before the reset.
                alerter.event(
                    !wasDestroyed ? SEVERITY.WARNING : SEVERITY.INFO,
                    SOURCE.BACKUP,
                    new BackupRepositoryRemovedEvent(br.getId(), repositoryUuid, br.getName(), true, wasDestroyed, true, true)
                );
            } catch (Throwable t) {
                // A LockServiceException before any lock was granted ends the scheduled run
                // quietly and skips the attach. Any other failure raises a remove-failed warning
                // alarm and is rethrown wrapped, which also skips the attach.
                if (lock == null || lock.notGranted()) {
                    if (t instanceof LockServiceException) {
                        return;
                    }
                }

                alerter.alarmWarning(SOURCE.BACKUP, new BackupRepositoryRemoveFailedAlarm(br, Utils.getDescription(t)));

                throw new BackupServiceException(t);
            } finally {
                lockService.unlock(lock);
            }

            // Schedules are reloaded for the reset repository only after the delete lock has been
            // released.
            reloadRepositorySchedulesOperation.run(br);
        }

        // The request sets only the repository and the SCHEDULE initiator; every other flag keeps
        // the default of AttachBackupRepositoryRequest.
        AttachBackupRepositoryRequest attachRequest = (AttachBackupRepositoryRequest) new AttachBackupRepositoryRequest()
            .setBr(br)
            .setInitiator(AbstractRequest.INITIATOR.SCHEDULE);

        run(attachRequest);
    }

    /**
     * Fills the volume-creation request inside gr.read. The region and AWS discovery item of the
     * transporter host's EC2 instance feed a new AwsEc2Cloud, and the repository supplies
     * encryption, password, chunk size, volume type, desired size and path. The progress listener
     * is the 0–70% span from createEc2Repository.
     */
    private CreateRepositoryVolumesRequest constructCreateRepositoryVolumesRequest(BackupRepository repository,
                                                                                   ProgressListener progressListener)
        throws Exception {
        CreateRepositoryVolumesRequest request =
            new CreateRepositoryVolumesRequest();

        gr.read(() -> {
            BackupRepository br = gr.reattach(repository);

            TransporterHost th = br.getTransporterHostDesired();

            Region region = th.getAwsDeploymentInfo().getEc2Instance().getRegion();
            AwsDiscoveryItem di = region.getDiscoveryItem();
            AwsEc2Cloud cloud = new AwsEc2Cloud(di, region.getUuid(), alerter, brandingResolver, volatileObjectService);

            AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
            request
                .setEncrypted(br.getEncryption())
                .setEncryptionPassword(br.getEncryptionPassword())
                .setChunkSize(br.getChunkSize())
                .setVolumeType(br.getVolumeType())
                .setStorageSize(br.getStorageSizeDesired())
                .setOsPath(br.getPathDesired())
                .setHost(th.getHost())
                .setInstance(deploymentInfo.getEc2Instance())
                .setKeyMaterial(deploymentInfo.getKeyMaterial())
                .setProgressListener(progressListener)
                .setCloud(cloud)
                .setUserName(deploymentInfo.getUserName())
                .setSshPort(deploymentInfo.getSshPort());

        });

        return request;
    }

    /**
     * Collects the desired transporter host's address, key material, user name and SSH port, plus
     * the repository's encryption flag, all read inside gr.read.
     */
    private IsMountedRequest constructIsMountedRequest(BackupRepository repository) throws Exception {
        IsMountedRequest request = new IsMountedRequest();

        gr.read(() -> {
            BackupRepository br = gr.reattach(repository);

            TransporterHost th = br.getTransporterHostDesired();
            AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
            request
                .setHost(th.getHost())
                .setKeyMaterial(deploymentInfo.getKeyMaterial())
                .setEncrypted(br.getEncryption())
                .setUserName(deploymentInfo.getUserName())
                .setSshPort(deploymentInfo.getSshPort());
        });

        return request;
    }

    /**
     * Carries the same host access fields as the mount check, without the encryption flag.
     */
    private FixOldRepositoryRequest constructFixOldRepositoryRequest(BackupRepository repository) throws Exception {
        FixOldRepositoryRequest request = new FixOldRepositoryRequest();

        gr.read(() -> {
            BackupRepository br = gr.reattach(repository);

            TransporterHost th = br.getTransporterHostDesired();
            AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
            request
                .setHost(th.getHost())
                .setKeyMaterial(deploymentInfo.getKeyMaterial())
                .setUserName(deploymentInfo.getUserName())
                .setSshPort(deploymentInfo.getSshPort());
        });

        return request;
    }

}
