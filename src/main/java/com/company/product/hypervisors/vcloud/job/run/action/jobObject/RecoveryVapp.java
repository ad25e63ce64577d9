/*
 * Composes the target vApp of a vApp recovery, once per source vid within a run. It first finds or
 * creates the VcloudRecoveryActionState on the parent job run context. If that state already names
 * a vApp that still resolves in the inventory, it returns early. Otherwise it resolves the VDC,
 * names the vApp through VcloudVappImportService.targetName and composes it with composeVapp. It
 * then saves the new vid as the source object's target inside a write transaction and only
 * afterwards records it in the state.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.job.run.action.job.state.VcloudRecoveryActionState;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Recovers a Cloud Director vApp: composes a new empty vApp, named as the job names the recovery, in the VDC the job
 * object targets (the VDC of the target vApp when a vApp is named) through the program's Cloud Director client, and
 * records it as the job object's target and in the run's {@link VcloudRecoveryActionState}, where
 * {@code VcloudImportRecoveredVmsToVapp} finds it. A vApp made by an earlier attempt of the same run is kept.
 */
@Component(RecoveryVapp.BEAN_NAME)
@Scope("prototype")
public class RecoveryVapp extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * Spring component name of this prototype-scoped action.
     */
    public static final String BEAN_NAME = "VcloudRecoveryVapp";

    @Autowired
    private VcloudVappImportService vcloudVappImportService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobRunContext jobRunContext = context.getParentContext();
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            // The state lives on the job run context, so the first job object to arrive creates
            // and registers it, and every later job object or retry of the run shares it.
            VcloudRecoveryActionState state = jobRunContext.getActionState(VcloudRecoveryActionState.class);
            if (state == null) {
                state = new VcloudRecoveryActionState();
                jobRunContext.addActionState(state);
            }
            // This entry is keyed by the source vid, unlike the recovered VM ids, which are keyed
            // by the source object's own vid.
            String earlier = state.getTargetVappVid(sourceObject.getSourceVid());
            // A recorded vid counts only while it still resolves to a Vapp. Otherwise a new vApp
            // is composed and its vid replaces the entry.
            if (earlier != null && InventoryUtils.get(gr, earlier) instanceof Vapp) {
                return RunJobObjectActionResponse.succeeded();
            }
            Object targetLu = sourceObject.getTargetLuVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetLuVid());
            // A VDC target is used directly, and a vApp target yields its VDC. For example, a
            // target vApp X that lives in VDC D makes the new vApp go into D. Any other target, or
            // a null target vid, gives null.
            VirtualDatacenter vdc = targetLu instanceof VirtualDatacenter v ? v : targetLu instanceof Vapp existing ? existing.getVdc() : null;
            if (vdc == null) {
                // Non-retryable, because the job object names no usable VDC.
                return RunJobObjectActionResponse.failed(Lang.get("services.inventory.cannot.find", sourceObject.getTargetLuVid()))
                        .setCanRetry(false);
            }
            // Only the backup object's name is used, in the new vApp's description.
            BackupObject backup = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            String name = vcloudVappImportService.targetName(sourceObject);
            Vapp vapp = vcloudVappImportService.composeVapp(vdc, name, "Recovered from the backup of " + backup.getName());
            String vappVid = InventoryTypeService.toVid(vapp);
            // The source object is reattached inside the write transaction and saved there. The
            // sourceObject held by this method is not changed.
            gr.write(() -> {
                SourceObject local = gr.reattach(sourceObject);
                local.setTargetVid(vappVid);
                gr.save(local);
            });
            // Recorded only after the target vid has been saved, so the early return above happens
            // only for a vApp whose target was stored.
            state.setTargetVappVid(sourceObject.getSourceVid(), vappVid);
            alerter.info("Composed vApp " + name + " (" + vapp.getUuid() + ") in VDC " + vdc.getName());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Failures thrown from composing, refreshing or saving are retryable, unlike the
            // missing-VDC case above.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
