/*
 * Job-object action that, for backup and file-level jobs whose target storage is a federated
 * repository, picks a concrete member repository and stores the choice as a FederatedBackupState
 * in the run context. run checks the licence and skips when an earlier state exists without a
 * retry request. It then asks the backup-mode service whether this run is full and delegates the
 * member choice to the selector service, making up to sixteen attempts one minute apart while the
 * selector allows retrying. Space needed on the chosen member is added to a usage statistic during
 * run and removed in postRun, using the same stored state. Prototype scope gives a new instance
 * for each bean lookup.
 */
package com.company.product.services.job.run.processing.action.jobObject.federated;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError27;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError342;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError362;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorService;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorServiceException;
import com.company.product.services.job.run.processing.service.federated.SelectFederatedRepositoryResponse;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectTargetBackupRepository.BEAN_NAME)
@Scope("prototype")
public class SelectTargetBackupRepository extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsPostJoRun {

    public static final String BEAN_NAME = "SelectTargetBackupRepository";
    /**
     * Job types accepted by the assertSupportedJob check at the start of run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
            CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.FILE_LEVEL);

    @Autowired
    private FederatedRepositoryMemberSelectorService federatedRepositoryMemberSelectorService;
    @Autowired
    private FederatedRepositorySpaceUsageStatisticService federatedRepositorySpaceUsageStatisticService;
    @Autowired
    private SelectBackupModeService selectBackupModeService;
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private BrandingResolver brandingResolver;

    /* Wait for max 15 mins */
    private static final int MAX_RETRIES = 15;
    /**
     * Combined with MAX_RETRIES, this gives sixteen selector attempts separated by fifteen sleeps
     * of 60000 ms each.
     */
    private static final int WAIT_TIME_MS = 60000;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // The outer try covers context access, the job-type check and the inventory lookup done
        // before the inner try.
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            ProgressListener progressListener = request.getJobObjectRunListener().getProgressListener();

            // Check if target repository is a federated repository
            String targetStorageVid = sourceObject.getTargetStorageVid();
            Identifiable target = InventoryUtils.getExisting(gr, targetStorageVid);
            // Any target that is not a federated BackupRepository, including one that is not a
            // repository at all, makes the action skip, so ordinary repositories are left alone.
            if (!(target instanceof BackupRepository br) || !br.isFederatedRepository()) {
                return RunJobObjectActionResponse.skipped();
            }
            try {
                // check licence for federated repositories
                if (!licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_FEDERATED, false)) {
                    // The source item is resolved only so the alarm can name it.
                    Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                    alerter.alarmError(EventConstants.SOURCE.JOB,
                            new EventError342(job, sourceItem, br, describe(job), brandingResolver));
                    // A missing licence fails without an exception attached, so neither catch
                    // block is reached.
                    return RunJobObjectActionResponse.failed();
                }
                // Skip if a target was already selected and no retry with another target is requested
                FederatedBackupState previousState = jobObjectRunContext.getActionState(FederatedBackupState.class);
                // A state flagged for retry is not skipped. It is passed on below so that its
                // history of chosen members is excluded from the new selection.
                if (previousState != null && !previousState.isRetryToSelectOtherTargetRepository()) {
                    // The skip is logged together with the stored state's text.
                    alerter.l7error(Options.prefixedBy(br),
                            "services.jobrunner.jo.action.repository.select.target.skipped",
                            previousState.toString());
                    return RunJobObjectActionResponse.skipped();
                }
                // select backup mode full or incremental
                SelectBackupModeResponse response = selectBackupModeService.doSelectFullBackupMode(
                        request.getParentContext().getJobExecutionId(),
                        job,
                        sourceObject,
                        request.getParentContext().getJobRunStatistics().getJobStarted(), false);
                // The full-backup flag feeds member selection. The resulting state goes into the
                // context, where postRun later reads it to remove the space added for this run.
                jobObjectRunContext.addActionState(getFederatedRepositoryBackupState(job, br, sourceObject, response.isFullBackup(), previousState, progressListener));
                return RunJobObjectActionResponse.succeeded();
            } catch (Throwable t) {
                // Selection failures thrown from getFederatedRepositoryBackupState end up here and
                // are reported as not retryable at job-object level; waiting for a member happens
                // inside selectTargetRepositoryMember instead.
                alerter.error(t);
                return RunJobObjectActionResponse.failed(t).setCanRetry(false);
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Runs member selection; on failure it raises an alarm and throws. On success it records the
     * required space against the chosen member and builds the new state.
     */
    private FederatedBackupState getFederatedRepositoryBackupState(Job job, BackupRepository frBr, SourceObject sourceObject,
                                                                   boolean isFullBackup, FederatedBackupState previousState,
                                                                   ProgressListener progressListener) throws Exception {

        // Null when the source object has no target vid, i.e. no backup object to compare against.
        BackupObject targetBackupObject = getTargetBackupObject(sourceObject);
        final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

        List<Long> excludedRepositoryIds;
        if (previousState != null) {
            // The previous state's history list object itself is used as the exclusion list, so it
            // is updated in place when selection succeeds.
            excludedRepositoryIds = previousState.getSelectedRepositoryIdHistory();
        } else {
            excludedRepositoryIds = new ArrayList<>();
        }
        SelectFederatedRepositoryResponse response = selectTargetRepositoryMember(frBr, sourceItem,
                targetBackupObject, isFullBackup, excludedRepositoryIds, progressListener);
        alerter.l7error(Options.prefixedBy(frBr), "services.jobrunner.jo.action.repository.select.target.finish", response.toString());
        if (!response.isSuccess()) {
            // An out-of-space failure raises an alarm that carries the configured minimum free
            // space; any other failure raises a generic selection alarm. In both cases the
            // exception thrown below lands in run's inner catch.
            if (response.isOutOfSpace()) {
                Long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
                alarm(new EventError27(job, sourceItem, frBr, minFreeSpaceByte, describe(job, InventoryTypeService.toVid(sourceItem))));
            } else {
                alarm(new EventError362(job, sourceItem, frBr, describe(job)));
            }
            throw new FederatedRepositoryMemberSelectorServiceException(Lang.get("services.jobrunner.jo.action.repository.select.target.failed", frBr.getName(), response.getReason()));
        }
        // Adds response.getSpaceRequired() for the chosen member under the job's name; postRun
        // removes the entry for the same member.
        federatedRepositorySpaceUsageStatisticService.addSpaceForJobRun(job.getName(), job, sourceItem,
                response.getBackupRepository(), response.getSpaceRequired());
        // A change means the chosen member differs from the one holding the backup object's last
        // savepoint; without a backup object there is no change. For example, last savepoint on
        // member 4 and chosen member 5 gives true.
        boolean changeTargetMember = targetBackupObject != null && !response.getBackupRepository().getId().equals(targetBackupObject.getLastSavepoint().getActualRepositoryId());
        // For example, savepoints only on member 4 with member 5 chosen counts as empty, so the
        // object's uuid is recorded. If any savepoint lived on 5, the uuid field would stay null.
        boolean newTargetMemberIsEmpty = changeTargetMember && targetBackupObject.getSavepoints().stream()
                .noneMatch(sp -> sp.getActualRepositoryId().equals(response.getBackupRepository().getId()));
        FederatedBackupState federatedBackupState = new FederatedBackupState()
                .setFederatedRepository(frBr)
                .setTargetRepository(response.getBackupRepository())
                .setChangeTargetMember(changeTargetMember)
                .setBackupObjectUuidForEmptyMember(targetBackupObject != null && newTargetMemberIsEmpty ? targetBackupObject.getUuid() : null)
                .setRetryToSelectOtherTargetRepository(previousState != null && previousState.isRetryToSelectOtherTargetRepository())
                .setAvailableMemberRemain(response.getAvailableMemberRemain());
        // The history becomes the exclusion list plus the chosen id, e.g. [4] plus chosen 5 gives
        // [4, 5]; the duplicate check keeps it from listing an id twice.
        federatedBackupState.setSelectedRepositoryIdHistory(excludedRepositoryIds)
                .addSelectedRepositoryIdHistory(response.getBackupRepository().getId());

        alerter.l7info(Options.prefixedBy(frBr), "services.jobrunner.jo.action.repository.select.target.success", federatedBackupState.toString());
        return federatedBackupState;
    }

    /**
     * Calls the selector until it succeeds, says it cannot retry, the retry budget runs out, the
     * progress listener reports stopped, or the thread is interrupted. It returns the last
     * response, successful or not.
     */
    private SelectFederatedRepositoryResponse selectTargetRepositoryMember(BackupRepository frBr, Identifiable sourceItem,
                                                                           BackupObject targetBackupObject, boolean isFullBackup,
                                                                           List<Long> excludedRepositoryIds,
                                                                           ProgressListener progressListener)
            throws FederatedRepositoryMemberSelectorServiceException {

        // Snapshot of the incoming exclusions. Each attempt works on a fresh copy, so anything a
        // failed attempt adds to its list does not carry into the next attempt.
        final var originalExcluded = new ArrayList<>(excludedRepositoryIds);
        SelectFederatedRepositoryResponse response = null;
        int retries = 0;
        while (retries <= MAX_RETRIES) {
            var excludedForAttempt = new ArrayList<>(originalExcluded);

            response = federatedRepositoryMemberSelectorService.selectTargetRepositoryMember(
                    frBr, sourceItem, targetBackupObject, isFullBackup, excludedForAttempt);

            if (response.isSuccess()) {
                // Only a successful attempt's list is written back into the caller's list, which
                // may be the previous state's history.
                excludedRepositoryIds.clear();
                excludedRepositoryIds.addAll(excludedForAttempt);
                break;
            }

            // The retries check stops the sixteenth failed attempt from sleeping again: at retries
            // 15 it breaks without waiting.
            if (!response.canRetry() || retries >= MAX_RETRIES ||
                    (progressListener != null && progressListener.isStopped())) {
                break;
            }
            try {
                Thread.sleep(WAIT_TIME_MS);
                retries++;
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns the last failed response instead of
                // throwing.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Never null, because the loop always runs at least once with retries starting at 0.
        return response;
    }

    /**
     * Returns null when the source object has no target vid. Otherwise it reads the backup object
     * inside a closure that also passes its savepoints to initialize, since
     * getFederatedRepositoryBackupState traverses them afterwards.
     */
    private BackupObject getTargetBackupObject(final SourceObject sourceObject) throws Exception {
        if (sourceObject.getTargetVid() == null) {
            return null;
        }
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject backupObject = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                gr.initialize(backupObject.getSavepoints());
                // Unchecked cast to whatever type the caller expects.
                return (T) backupObject;
            }
        });
    }

    /**
     * Removes the space entry added in run for the member stored in the state. With no state,
     * because run skipped or failed before storing one, nothing is removed; the action returns
     * success in both cases.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        final var jobObjectRunContext = request.getContext();
        final var job = jobObjectRunContext.getJob();
        final var sourceObject = jobObjectRunContext.getSourceObject();
        final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        FederatedBackupState federatedBackupState = jobObjectRunContext.getActionState(FederatedBackupState.class);
        if (federatedBackupState != null) {
            federatedRepositorySpaceUsageStatisticService.removeSpaceForJobRun(
                    job.getName(), job, sourceItem, federatedBackupState.getTargetRepository());
        }
        return RunJobObjectActionResponse.succeeded();
    }
}
