/*
 * Keeps a lock on the job between the main run and the post run. run() acquires it and stores the
 * result in a field, and postRun() gives that same result back to the lock service. The field
 * belongs to this prototype-scoped instance, so run and post run must be called on the same
 * instance.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Holds a shared lock on the job for the whole run, so the job cannot be removed or edited in a
 * way that conflicts with the run; the post run releases it. A job locked exclusively by someone
 * else (e.g. being removed) fails the run.
 */
@Component(LockJob.BEAN_NAME)
@Scope("prototype")
public class LockJob extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "LockJob";

    @Autowired
    private LockService lockService;

    /**
     * Volatile so the post run sees the value written by run() even from another thread; null
     * means this instance holds no lock.
     */
    private volatile LockResult lock;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            LockResult result = lockService.lock(LockRequest.shared(job, LockOwner.create(job), false, LockingConstants.LOCK_REASON.RUN));
            // A refused result is still passed to unlock before returning; the failure names the
            // first blocking lock and is marked retryable.
            if (!result.granted()) {
                lockService.unlock(result);
                return RunJobActionResponse.failed("the job is locked: " + result.getFirstBlockingLockInfo()).setCanRetry(true);
            }
            lock = result;
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Errors from the lock service are also marked retryable.
            return RunJobActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        LockResult current = lock;
        // Nothing to release when run() failed or was never called, so the post run is skipped.
        if (current == null) {
            return RunJobActionResponse.skipped();
        }
        try {
            lockService.unlock(current);
            // Cleared only after unlock returns; if unlock throws, the field keeps the result.
            lock = null;
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
