package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.tape.RecoveryTapeBackupToRepositoryJobService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Makes the job objects of a tape job use the tape one after another, in the cartridge order the
 * job built ({@link TapeCartridgeExecutionOrderState}): the main run waits until it is this job
 * object's turn, and as soon as the job object's main run ended its place in the order is given
 * up, so the next one goes on. A job object that ended before its turn came leaves the order, so
 * nobody waits for it; when it is tried again it does not wait any more.
 */
@Component(RunJobObjectExecutionOrder.BEAN_NAME)
@Scope("prototype")
public class RunJobObjectExecutionOrder extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun, SupportsPostJoRun {

    public static final String BEAN_NAME = "RunJobObjectExecutionOrder";

    private static final long WAIT_STEP_MS = 1000L;

    @Autowired
    private RecoveryTapeBackupToRepositoryJobService recoveryTapeBackupJobService;

    /**
     * Kept in the job object's context: the job object had its turn.
     */
    public static class Turn {
    }

    /**
     * Kept in the job object's context: the job object gave up its place in the order.
     */
    public static class Released {
    }

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        TapeCartridgeExecutionOrderState order = context.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
        if (order == null) {
            return RunJobObjectActionResponse.skipped();
        }
        if (context.hasActionState(Released.class)) {
            return RunJobObjectActionResponse.succeeded();
        }
        SourceObject sourceObject = context.getSourceObject();
        boolean waiting = false;
        try {
            while (!isMyTurn(order, sourceObject)) {
                if (context.isStopped() || getStopListener().isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }
                if (!waiting) {
                    waiting = true;
                    request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);
                    alerter.l7info("services.tape.jo.execution.order.wait", order.toStringJobObject(sourceObject), order.toOrderedSourceVidsString());
                }
                Utils.sleepPeacefully(WAIT_STEP_MS);
            }
        } finally {
            if (waiting) {
                request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
            }
        }
        context.addActionState(new Turn());
        return RunJobObjectActionResponse.succeeded();
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        // a recovery's job object gives up the transporter load of its turn before the next job object goes on
        if (request.getContext().hasActionState(Turn.class) && request.getContext().hasActionState(RecoveryBackupFromTapeJobObjectState.class)) {
            recoveryTapeBackupJobService.resetPreparedResources(request);
        }
        release(request.getContext());
        return RunJobObjectActionResponse.succeeded();
    }

    @Override
    public MODE getCleanupMode() {
        return MODE.ALWAYS;
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        release(request.getContext());
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Gives up the job object's place once: after its turn the order moves to the next job object;
     * before its turn the job object leaves the order.
     */
    private void release(JobObjectRunContext context) {
        TapeCartridgeExecutionOrderState order = context.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
        if (order == null || context.hasActionState(Released.class)) {
            return;
        }
        SourceObject sourceObject = context.getSourceObject();
        if (context.hasActionState(Turn.class)) {
            order.finish(sourceObject.getSourceVid());
        } else {
            order.remove(sourceObject.getSourceVid());
        }
        context.removeActionState(Turn.class);
        context.addActionState(new Released());
    }

    /**
     * An empty order has nobody to wait for.
     */
    private static boolean isMyTurn(TapeCartridgeExecutionOrderState order, SourceObject sourceObject) {
        try {
            return order.isMyTurn(sourceObject.getId());
        } catch (IndexOutOfBoundsException e) {
            return true;
        }
    }
}
