/*
 * Resolves the repository named in the action's details from the inventory. It then asks the
 * backup service to attach it, or to detach it for a user reason, depending on the action type.
 * Every failure, from a missing repository to an exception in the backup service, comes back as a
 * failed response and is not thrown to the caller.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryAttachDetachRepoActionDetails;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The step of an ATTACH_REPOSITORY or DETACH_REPOSITORY action: attaches (or detaches) the
 * action's repository through the backup service, and ends when the repository is attached (or
 * detached).
 */
@Component("SiteRecoveryAttachDetachRepository")
@Scope("prototype")
public class SiteRecoveryAttachDetachRepository extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {

    @Autowired
    private BackupService backupService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        SiteRecoveryAttachDetachRepoActionDetails details = action.getSiteRecoveryAttachDetachRepoActionDetails();
        // Without details there is no vid to look up, so the repository stays null and the step
        // fails below. An inventory item of another type also gives null rather than a failed
        // cast.
        BackupRepository repository = details == null ? null : gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Object item = InventoryUtils.get(gr, details.getRepositoryVid());
                return (T) (item instanceof BackupRepository br ? br : null);
            }
        });
        if (repository == null) {
            return RunSiteRecoveryActionResponse.failed((Object) ("The repository of " + action.getName() + " is not in the inventory."));
        }
        try {
            // Only ATTACH_REPOSITORY attaches; every other type that reaches this step takes the
            // detach branch.
            if (action.getType() == SiteRecoveryAction.TYPE.ATTACH_REPOSITORY) {
                backupService.attach(new AttachBackupRepositoryRequest().setBr(repository));
            } else {
                // The detach is recorded with the USER reason before the repository is set on the
                // request.
                DetachBackupRepositoryRequest detach = new DetachBackupRepositoryRequest().setDetachReason(StateInfo.DETACH_REASON.USER);
                detach.setBr(repository);
                backupService.detach(detach);
            }
            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t);
        }
    }
}
