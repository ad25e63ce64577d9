/*
 * Works out which savepoints must be read back from tape to restore a backup object into a
 * repository. The selected savepoint is used if it still exists; otherwise the source object's
 * latest savepoint is used. A FULL savepoint is recovered alone and an INCREMENTAL one with its
 * full/incremental chain. When a target object exists, savepoints the target already holds are
 * dropped. The remaining list is stored on the job object context as a
 * RecoveryBackupFromTapeJobObjectState, which the transporter selection step reads later.
 */
package com.company.product.services.job.run.processing.service.tape;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class RecoveryTapeBackupToRepositoryJobService extends AbstractRecoveryTapeBackupJobService {

    /**
     * Exceptions are not caught here and propagate to the caller, unlike the VM variant, which
     * turns them into a failed response.
     */
    public RunJobObjectActionResponse calcRecoverySavepoints(final RunJobObjectActionRequest request) throws Exception {
        final SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

        // Source object, with its savepoints (read below out of the session)
        final BackupObject sourceBo = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getSourceVid());
                if (bo != null) {
                    // The savepoint collection is passed to initialize before the closure returns,
                    // so getLastSavepoint can be called on the result afterwards.
                    gr.initialize(bo.getSavepoints());
                }
                return (T) bo;
            }
        });
        // Target object
        final BackupObject targetBo = sourceObject.getTargetVid() != null ? InventoryUtils.get(gr, sourceObject.getTargetVid()) : null;

        // When no savepoint is selected, the source object's latest savepoint is taken directly;
        // the block below only handles a selected savepoint that can no longer be found.
        Savepoint selectedSp = sourceObject.getSavepointVid() != null ? InventoryUtils.get(gr, sourceObject.getSavepointVid()) : (sourceBo != null ? sourceBo.getLastSavepoint() : null);

        // Check
        if (selectedSp == null && sourceObject.getSavepointVid() != null) {
            // The selected savepoint was removed, fall back to the latest one
            selectedSp = sourceBo != null ? sourceBo.getLastSavepoint() : null;

            // Only a warning is logged: the job goes on with the latest savepoint and does not
            // fail.
            alerter.l7warn("services.job.savepoint.purged.using.latest", sourceObject.getSourceVid(), sourceObject.getSavepointVid());
        }

        // Reached when the source object is missing or has no latest savepoint.
        if (selectedSp == null) {
            return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.last.sp.not.found2"));
        }

        //
        //  In all cases we need to recover full & incremental backups, not snapshots
        //

        // FULL is recovered alone, INCREMENTAL together with its chain
        List<Savepoint> sourceSavepointChain = new ArrayList<>();

        if (selectedSp.getType() == Savepoint.TYPE.FULL) {
            sourceSavepointChain.add(selectedSp);
        } else {

            if (selectedSp.getType() == Savepoint.TYPE.INCREMENTAL) {
                sourceSavepointChain = tapeBackupService.getChainFullIncSavepoints(selectedSp);
            } else {
                // Any other savepoint type, such as a snapshot, is logged with the savepoint as
                // prefix and fails the action.
                alerter.l7error(Options.prefixedBy(selectedSp), "services.tape.job.last.sp.not.found",
                        selectedSp.toShortString());
                return RunJobObjectActionResponse.failed(Lang.get("services.tape.job.last.sp.not.found2"));
            }
        }

        // A final copy is needed because the anonymous closure below reads the chain.
        final List<Savepoint> finalSourceSavepointChain = sourceSavepointChain;

        List<Savepoint> spForRecovery;

        // With no target, the whole chain is recovered.
        if (targetBo == null) {
            spForRecovery = new ArrayList<>(sourceSavepointChain);
        } else {

            spForRecovery = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() {
                    BackupObject localTargetItem = gr.reattach(targetBo);

                    List<Savepoint> targetSpList = localTargetItem.getSavepoints();

                    List<Savepoint> spToAdd = new ArrayList<>(1);

                    // Collect source savepoints not yet present in the target
                    for (Savepoint sp : finalSourceSavepointChain) {

                        // Matching is by creation time in milliseconds only. Example: for a chain
                        // F@100, I@200, I@300 and a target holding savepoints created at 100 and
                        // 200, only I@300 is kept.
                        boolean exists = targetSpList.stream().anyMatch((spTarget) -> spTarget.getCreated().getMillis() == sp.getCreated().getMillis());

                        if (!exists) {
                            spToAdd.add(sp);
                        }
                    }

                    return (T) spToAdd;
                }
            });
        }

        // Report
        if (!spForRecovery.isEmpty()) {
            // The first kept entry is reported as the root; after filtering, it need not be the
            // first entry of the original chain.
            Savepoint rootParentSp = spForRecovery.isEmpty() ? selectedSp : spForRecovery.get(0);

            alerter.l7info("services.tape.job.savepoints.recovery.calc", spForRecovery.size(),
                    selectedSp.toShortString(),
                    rootParentSp.toShortString(),
                    spForRecovery.stream().map(Savepoint::toShortString).collect(Collectors.joining(",")));
        } else {
            alerter.l7info("services.tape.job.no.recovery.points");
        }

        // An empty list is still stored, so later steps see that nothing needs recovery.
        RecoveryBackupFromTapeJobObjectState runJobObjectState = new RecoveryBackupFromTapeJobObjectState(spForRecovery);

        request.getContext().addActionState(runJobObjectState);

        // OK
        return RunJobObjectActionResponse.succeeded();
    }
}
