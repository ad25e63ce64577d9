/*
 * Runs as a main-run step of backup copy and tape recovery jobs and works out, from inventory,
 * whether a federated repository is involved on either side. The source side counts when the
 * source backup's repository is a federated repository or one of its members; the target side
 * counts only when the target storage is a federated repository itself. When neither side counts,
 * the step is skipped and adds no state. Otherwise a FederatedBackupCopyState goes onto the shared
 * JobObjectRunContext for later steps; when the target is federated, the state also holds the
 * chosen member, the selection history and the space estimate. A licence refusal, a failed member
 * selection or any exception ends the step as failed.
 */
package com.company.product.services.job.run.processing.action.jobObject.federated;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorService;
import com.company.product.services.job.run.processing.service.federated.SelectFederatedRepositoryResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * First step of a copy of backups between repositories (or from tape) when a federated repository
 * takes part: notes whether the source backup lives in a federated repository and, when the target
 * is a federated repository, picks the member the copy writes to. The outcome is kept in the job
 * object's context as FederatedBackupCopyState (the data copy writes to the member); a copy without
 * a federated repository skips this step.
 */
@Component(FederatedBackupCopyInitial.BEAN_NAME)
@Scope("prototype")
public class FederatedBackupCopyInitial extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * Doubles as the Spring component name; with prototype scope, each lookup gets a new instance.
     */
    public static final String BEAN_NAME = "FederatedBackupCopyInitial";

    /**
     * Job types accepted by the assertSupportedJob check at the start of run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

    @Autowired
    private FederatedRepositoryMemberSelectorService federatedRepositoryMemberSelectorService;

    @Autowired
    private LicensingService licensingService;

    /**
     * Reads inventory, decides whether federation applies and, if it does, records the outcome as
     * action state; the response tells the runner whether to go on or to retry.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        try {
            Job job = context.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // The source object is reattached through gr before its source and target vids are
            // read.
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // Only a BackupObject source has a repository; any other source item leaves
            // sourceRepository null and sourceFederated false.
            BackupRepository sourceRepository = sourceItem instanceof BackupObject bo ? bo.getRepository() : null;
            boolean sourceFederated = sourceRepository != null
                    && (sourceRepository.isFederatedRepository() || sourceRepository.isFederatedRepositoryMember());
            // A source object without a target storage vid gives a null target, and
            // targetFederated is then false.
            Identifiable target = sourceObject.getTargetStorageVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
            // A member repository as the target does not count; only a federated repository itself
            // triggers member selection.
            boolean targetFederated = target instanceof BackupRepository br && br.isFederatedRepository();
            // Example: a source in a member repository with a plain target repository gives true
            // and false, so the step goes on and stores a state holding only the two flags.
            if (!sourceFederated && !targetFederated) {
                return RunJobObjectActionResponse.skipped();
            }
            // These flags are set in every stored state, whether or not a member is selected
            // below.
            FederatedBackupCopyState state = new FederatedBackupCopyState()
                    .setSourceFederatedRepository(sourceFederated)
                    .setTargetFederatedRepository(targetFederated)
                    .setFirstDetectMemberRun(true);
            if (targetFederated) {
                BackupRepository federated = (BackupRepository) target;
                // The licence is checked before any selection, and a refusal is marked as not
                // retryable.
                if (!licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_FEDERATED, false)) {
                    return RunJobObjectActionResponse.failed("the licence does not allow federated repositories: " + federated.getName()).setCanRetry(false);
                }
                // With no target vid, targetBo is null, and the selector is also told so by the
                // boolean argument.
                BackupObject targetBo = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
                // The same list object is passed to the selector and then stored in the state as
                // the history, followed by the chosen member's id.
                List<Long> excluded = new ArrayList<>();
                SelectFederatedRepositoryResponse selected = federatedRepositoryMemberSelectorService.selectTargetRepositoryMember(
                        federated, sourceItem, targetBo, targetBo == null, excluded);
                // A failed selection is reported as a warning tied to the federated repository,
                // and the retry decision is left to the selector's response.
                if (!selected.isSuccess()) {
                    alerter.l7warn(Options.prefixedBy(federated), "services.jobrunner.jo.action.repository.select.target.failed",
                            federated.getName(), selected.getReason());
                    return RunJobObjectActionResponse.failed("no member of " + federated.getName() + " can take the copy: " + selected.getReason())
                            .setCanRetry(selected.canRetry());
                }
                state.setFederatedRepository(federated)
                        .setTargetRepository(selected.getBackupRepository())
                        .setAvailableMemberRemain(selected.getAvailableMemberRemain())
                        .setSelectedRepositoryIdHistory(excluded)
                        .addSelectedRepositoryIdHistory(selected.getBackupRepository().getId());
                // A null space estimate is stored as 0.
                state.setSpaceRequired(selected.getSpaceRequired() == null ? 0L : selected.getSpaceRequired());
                alerter.info(Options.prefixedBy(federated), "copy target member: " + selected.getBackupRepository().getName());
            }
            // Reached both when the target is federated and when only the source is.
            context.addActionState(state);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }
}
