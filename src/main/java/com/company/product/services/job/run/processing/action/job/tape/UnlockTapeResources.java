/*
 * Releases the tape cartridge locks that the job run keeps in its shared action state, as a step
 * after the job has run. The class is a prototype-scoped Spring bean, so each lookup gets a new
 * instance. Any error is reported through the alerter and returned as a failed response instead of
 * being thrown.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.util.lock.LockService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(UnlockTapeResources.BEAN_NAME)
@Scope(value = "prototype")
public class UnlockTapeResources extends AbstractJobTapeAction implements SupportsPostRun {

    /**
     * Used as the component name above, so the bean can be looked up by this name.
     */
    public static final String BEAN_NAME = "UnlockTapeResources";

    @Autowired
    protected LockService lockService;

    /**
     * {@inheritDoc}
     *
     * @see SupportsPostRun#postRun(RunJobActionRequest)
     */
    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            // Precondition: an earlier action must have stored a TapeCartridgeExecutionOrderState
            // in this run's context.
            TapeCartridgeExecutionOrderState tapeCartridgeState = request.getContext().getActionState(TapeCartridgeExecutionOrderState.class);
            lockService.unlock(tapeCartridgeState.getLocks());
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // The reason is passed as an i18n key rather than as resolved text.
            return RunJobActionResponse.failed(Lang.toKey("services.tape.job.unlock.resources.failed"));
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see SupportsPostRun#getPostRunWeight(JobRunContext)
     */
    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        // The weight is always 1 and the run context is ignored.
        return 1;
    }
}
