/*
 * run is a chain of checks, and the first one that fails decides the response so later checks do
 * not run. The order is: ICT on the job object, then the target repository attachment, then the
 * existing target backup, then the free ESXi host. isOnFreeEsx reads the VM's host on a reattached
 * VM. Any throwable becomes a retryable failure.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The checks a VMware VM's backup makes once its resources are locked: the infrastructure change
 * tracking of the job object (an object that changed fails or is skipped as ICT says), the target
 * repository is attached and consistent, the backup the object writes to matches it, and the VM's
 * host offers the backup APIs (a free ESXi host does not, unless the run backs up from a storage
 * snapshot).
 */
@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

    public static final String BEAN_NAME = "VmwareBackupEnforcePreconditionsAfterLock";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);
            // FAIL fails and SKIP skips the run. Both keep ICT's retry advice and the same reason
            // key, and any other ICT result goes on to the next check.
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                return RunJobObjectActionResponse.failed().setCanRetry(response.shouldRetry()).setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
            } else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                return RunJobObjectActionResponse.skipRun().setCanRetry(response.shouldRetry()).setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
            }
            // A detached or inconsistent target repository ends the run with no retry.
            if (!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), getTargetStorageVid(jobObjectRunContext), true)) {
                return RunJobObjectActionResponse.failed().setReason(Lang.toKey("services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent")).setCanRetry(false);
            }
            // checkTargetBackup runs only when the job object already has a target. Its result is
            // not examined here, so it can stop the run only by throwing, which the catch turns
            // into a retryable failure.
            if (sourceObject.getTargetVid() != null) {
                checkTargetBackup(job, sourceObject);
            }
            // The free ESXi check applies only to VMware VirtualMachine items, and is passed over
            // when the run uses a storage snapshot.
            if (sourceItem instanceof VirtualMachine vm && !isUsedStorageSnapshot(jobObjectRunContext) && isOnFreeEsx(vm)) {
                return RunJobObjectActionResponse.failed("The host of " + vm.getName() + " runs the free ESXi licence, which offers no backup API.")
                        .setCanRetry(false);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    private boolean isOnFreeEsx(VirtualMachine vm) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                EsxHost host = gr.reattach(vm).getHost();
                // A VM with no host counts as not on free ESXi, so it passes the check.
                return (T) Boolean.valueOf(host != null && host.isFreeEsx());
            }
        });
    }
}
