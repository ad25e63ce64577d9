/*
 * Runs as the main and post step of a vApp job object in a recovery. The main run reads the shared
 * VcloudRecoveryActionState to find the target vApp recorded under the job object's source vid. It
 * uses ExecutionStepState to map each child job object to its execution step, and hands each child
 * to the import service once all those steps are terminal. It counts successful imports to choose
 * between success and a retryable failure. The post run delegates the report on each child to
 * ImportVmToExistingVapp.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.job.run.action.job.state.VcloudRecoveryActionState;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After the recovery of a vApp: once the steps of its child job objects ended (it answers WAITING until then), imports
 * the VMs their data copies recovered on the backing vCenter into the vApp {@code VcloudRecoveryVapp} made for it, each
 * becoming its child's target. A child whose VM was not recovered is left out; the step fails when none was. The post
 * run reports recovered VMs that were not imported.
 */
@Component(ImportRecoveredVmsToVapp.BEAN_NAME)
@Scope("prototype")
public class ImportRecoveredVmsToVapp extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsPostJoRun {

    /**
     * Bean name under which this prototype-scoped action is registered.
     */
    public static final String BEAN_NAME = "VcloudImportRecoveredVmsToVapp";

    /**
     * Imports the recovered VM of one child; a throw from it counts that child as not imported.
     */
    @Autowired
    private VcloudVappImportService vcloudVappImportService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            VcloudRecoveryActionState state = context.getParentContext().getActionState(VcloudRecoveryActionState.class);
            JobObject jobObject = (JobObject) gr.reattach(context.getSourceObject());
            // No state, or no vApp recorded for this source vid, leads to the same non-retryable
            // failure; the instanceof test also rejects a vid that resolves to something other
            // than a vApp.
            String vappVid = state == null ? null : state.getTargetVappVid(jobObject.getSourceVid());
            Object target = vappVid == null ? null : InventoryUtils.get(gr, vappVid);
            if (!(target instanceof Vapp vapp)) {
                return RunJobObjectActionResponse.failed(Lang.get("services.inventory.cannot.find", "recovered vApp of " + jobObject.getSourceVid()))
                        .setCanRetry(false);
            }
            @SuppressWarnings("unchecked")
            List<ChildJobObject> children = (List<ChildJobObject>) jobService.getChildrenFromParentSourceObject(jobObject);
            // the children recover their VMs beside this job object: it waits until their steps ended
            ExecutionStepState steps = context.getParentContext().getActionState(ExecutionStepState.class);
            // A child with no mapped step is not waited for; the step answers WAITING while any
            // mapped step is not yet terminal.
            if (children.stream().map(child -> steps.getJobObjectToStep().get(InventoryTypeService.toVid(child))).anyMatch(step -> step != null
                    && !context.getParentContext().getJobRunStatistics().getStepState(step.getExecutionStepId()).isTerminal())) {
                return RunJobObjectActionResponse.waiting("the VMs of " + vapp.getName() + " are being recovered");
            }
            // For example, with three children of which one import throws, the log reads "Imported
            // 2 of 3" and the step succeeds. If all three throw, it fails and may be retried; with
            // no children it succeeds.
            int imported = 0;
            for (ChildJobObject child : children) {
                // Checked before each child, so VMs imported before a stop stay imported.
                if (getStopListener().isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }
                try {
                    vcloudVappImportService.importRecoveredVm(state, child, vapp);
                    imported++;
                } catch (Exception e) {
                    // The failure of one child is alerted and the loop goes on with the rest.
                    alerter.error(e);
                }
            }
            alerter.info("Imported " + imported + " of " + children.size() + " recovered VMs into vApp " + vapp.getName());
            return imported > 0 || children.isEmpty() ? RunJobObjectActionResponse.succeeded()
                    : RunJobObjectActionResponse.failed(Lang.get("services.inventory.cannot.find", "recovered VMs of " + jobObject.getSourceVid()))
                            .setCanRetry(true);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        // Every child is reported; the response turns to skipped if any report is not OK, and
        // never turns back.
        RunJobObjectActionResponse response = RunJobObjectActionResponse.succeeded();
        JobObject jobObject = (JobObject) gr.reattach(request.getContext().getSourceObject());
        for (SourceObject child : jobService.getChildrenFromParentSourceObject(jobObject)) {
            if (!ImportVmToExistingVapp.reportNotImported(alerter, request.getContext(), child).isOk()) {
                response = RunJobObjectActionResponse.skipped();
            }
        }
        return response;
    }
}
