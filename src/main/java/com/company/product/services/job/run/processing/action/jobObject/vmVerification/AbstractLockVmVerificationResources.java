package com.company.product.services.job.run.processing.action.jobObject.vmVerification;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Locks the VM verification target (host, cluster or resource pool the verified VM is booted on) shared for the
 * job object, the same for every hypervisor, so that it is not removed or edited while the VM runs there; released
 * after the main run. A job object that is not verified, or whose verification the licence does not allow, locks
 * nothing, nor does a replica (verified in place, under the replication's locks). A target that cannot be locked
 * skips the verification only.
 */
public abstract class AbstractLockVmVerificationResources extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    @Autowired
    private LockService lockService;

    @Autowired
    private LicensingService licensingService;

    private LockResult lock;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        if (context.isSkipVmVerification()) {
            return RunJobObjectActionResponse.skipped();
        }
        try {
            Job job = gr.reattach(context.getJob());
            JobOptions.VM_VERIFICATION_TYPE type = job.getJobOptions().getVmVerificationType();
            if (type == null || type == JobOptions.VM_VERIFICATION_TYPE.NONE) {
                context.setSkipVmVerification(true);
                return RunJobObjectActionResponse.skipped();
            }
            if (job.getType() == Job.TYPE.REPLICATION) {
                // the replica is verified where it is, under the locks of the replication itself
                return RunJobObjectActionResponse.succeeded();
            }
            if (!licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false)) {
                context.setSkipVmVerification(true);
                return RunJobObjectActionResponse.skipped("the licence does not allow VM verification");
            }
            Identifiable target = InventoryUtils.get(gr, job.getJobOptions().getVmVerificationTargetVid());
            if (target == null) {
                context.setSkipVmVerification(true);
                return RunJobObjectActionResponse.skipped("no VM verification target");
            }
            release();
            LockResult result = lockService.lock(LockRequest.shared(target, LockOwner.create(job), false, LockingConstants.LOCK_REASON.FLASH_BOOT));
            if (result == null || !result.granted()) {
                lockService.unlock(result);
                context.setSkipVmVerification(true);
                return RunJobObjectActionResponse.skipped("the VM verification target " + target.getName() + " is locked");
            }
            lock = result;
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            context.setSkipVmVerification(true);
            return RunJobObjectActionResponse.skipped(t);
        }
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        release();
        return RunJobObjectActionResponse.succeeded();
    }

    private void release() {
        if (lock != null) {
            lockService.unlock(lock);
            lock = null;
        }
    }
}
