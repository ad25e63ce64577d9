/*
 * Runs after the data copy has recovered a single VM, and places that VM into an existing vApp.
 * The main run checks that the job object's target is a vApp. It then passes the recovered VM's id
 * from the run-wide VcloudRecoveryActionState to VcloudVappImportService. That service imports the
 * VM, makes it the target and removes the id from the state. The post run looks up the same id, so
 * an id still present means the import did not finish, and the post run warns and reports skipped.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.job.run.action.job.state.VcloudRecoveryActionState;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After the recovery of a single Cloud Director VM: imports the VM the data copy recovered on the backing vCenter
 * into the existing vApp the job object targets, and makes it the job object's target. The post run reports a
 * recovered VM that was not imported (it stays a plain vSphere VM of the vCenter).
 */
@Component(ImportVmToExistingVapp.BEAN_NAME)
@Scope("prototype")
public class ImportVmToExistingVapp extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsPostJoRun {

    /**
     * Spring component name of this prototype-scoped action.
     */
    public static final String BEAN_NAME = "VcloudImportVmToExistingVapp";

    @Autowired
    private VcloudVappImportService vcloudVappImportService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            // When the target vid is null the lookup is skipped. Any result other than a Vapp,
            // null included, ends in the failure below.
            Object target = sourceObject.getTargetLuVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetLuVid());
            if (!(target instanceof Vapp vapp)) {
                // Marked non-retryable because the job object's target itself is wrong, while any
                // throwable caught below is retryable.
                return RunJobObjectActionResponse.failed(Lang.get("services.inventory.cannot.find", sourceObject.getTargetLuVid()))
                        .setCanRetry(false);
            }
            // The action state is read from the parent job run context, which all job objects of
            // the run share. When the state is null or holds no id for this source object,
            // importRecoveredVm throws, and the catch turns that into a retryable failure.
            VirtualMachine vm = vcloudVappImportService.importRecoveredVm(
                    context.getParentContext().getActionState(VcloudRecoveryActionState.class), sourceObject, vapp);
            alerter.l7info("vcloud.services.discovery.found.vm", vm.getName(), vm.getMorId());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Covers every Throwable, including the JobRunnerException the import service throws
            // when no recovered VM is recorded.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        // Passes the context's source object as it is, without reattaching it, because only its
        // vids are read.
        return reportNotImported(alerter, request.getContext(), request.getContext().getSourceObject());
    }

    /**
     * Warns of the VM recovered for the source object that was not imported into its vApp.
     */
    static RunJobObjectActionResponse reportNotImported(com.company.product.services.util.logging.Alerter alerter,
            JobObjectRunContext context, SourceObject sourceObject) {
        VcloudRecoveryActionState state = context.getParentContext().getActionState(VcloudRecoveryActionState.class);
        // The key is the vid of the source object itself, not its source vid, matching how
        // importRecoveredVm looks the id up and removes it after a successful import.
        String morId = state == null ? null : state.getRecoveredVmMorId(InventoryTypeService.toVid(sourceObject));
        if (morId == null) {
            // When there is no state or no leftover id, nothing was left unimported.
            return RunJobObjectActionResponse.succeeded();
        }
        alerter.warn("The VM " + morId + " recovered for " + sourceObject.getSourceVid()
                + " was not imported into its vApp; it stays a VM of the vCenter.");
        return RunJobObjectActionResponse.skipped();
    }
}
