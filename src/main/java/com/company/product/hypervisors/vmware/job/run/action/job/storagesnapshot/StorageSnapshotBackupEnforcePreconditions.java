package com.company.product.hypervisors.vmware.job.run.action.job.storagesnapshot;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.AbstractStorageSnapshotAction;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.BackupFromStorageSnapshotInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before the VMware VMs of a backup from a storage snapshot are snapshotted together, runs the
 * infrastructure change tracking of each of their job objects once (the job objects reuse the
 * answer after the storage snapshot, when the VMs are no longer what ICT would look at). A VM
 * whose ICT fails is failed and one that ICT skips is left out of the storage snapshot. A run
 * whose VMs are all templates (they cannot be snapshotted) or all left out goes on without the
 * storage snapshot.
 */
@Component(StorageSnapshotBackupEnforcePreconditions.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class StorageSnapshotBackupEnforcePreconditions extends AbstractStorageSnapshotAction {

    public static final String BEAN_NAME = "VmwareStorageSnapshotBackupEnforcePreconditionsAction";

    @Autowired
    private IctService ictService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext jobRunContext = request.getContext();
        Job job = jobRunContext.getJob();
        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }
            if (isAllSourceVmTemplate(jobRunContext)) {
                // the source VMs are templates, which cannot be snapshotted
                cleanupStorageSnapshot(job, jobRunContext);
                return RunJobActionResponse.skipped();
            }
            BackupFromStorageSnapshotInfo info = getBackupFromStorageSnapshotInfo(jobRunContext);
            Map<String, SourceObject> sourceObjects = getSourceObjects(job);
            for (StorageSnapshotVmInfo vmInfo : new ArrayList<>(info.getVms().values())) {
                if (jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                SourceObject sourceObject = sourceObjects.get(vmInfo.getVid());
                if (sourceObject == null) {
                    info.removeVmInfo(vmInfo.getVid());
                    continue;
                }
                // the check walks the VM's inventory (host, pool, disks): one read for all of it, as a job object's check does
                RunIctOnSourceObjectResponse response = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() throws Exception {
                        return (T) ictService.runIctOnSourceObject(new RunIctOnSourceObjectRequest().setReason(IctService.REASON.JOB_RUN)
                                .setSourceObject(sourceObject).setSourceObjectParent(job).setActivity(activity));
                    }
                });
                if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                    info.removeVmInfo(vmInfo.getVid());
                    failedActionForSourceVm(jobRunContext, vmInfo.getVid());
                } else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                    // the job object runs its own checks, outside the storage snapshot
                    info.removeVmInfo(vmInfo.getVid());
                } else {
                    vmInfo.setIctOnSourceObject(response);
                }
            }
            if (info.getVms().isEmpty()) {
                cleanupStorageSnapshot(job, jobRunContext);
                return RunJobActionResponse.skipped();
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return handleActionFailed(job, jobRunContext, t.getMessage());
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    private Map<String, SourceObject> getSourceObjects(Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Map<String, SourceObject> result = new HashMap<>();
                List<? extends SourceObject> list = jobService.getSourceObjects(gr.reattach(initialJob));
                for (SourceObject sourceObject : list) {
                    result.putIfAbsent(sourceObject.getSourceVid(), sourceObject);
                }
                return (T) result;
            }
        });
    }
}
