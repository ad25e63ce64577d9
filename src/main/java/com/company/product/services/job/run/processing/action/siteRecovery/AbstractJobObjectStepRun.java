package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the site recovery item steps that do for the object of a site recovery action what the
 * replica failover/failback (or replication) job does for a job object: the job object step named
 * by {@link #getJobObjectStepName()} is created as its prototype bean and run for the item.
 * <p>
 * It runs on a job object run context made once per item from the item's request (the site
 * recovery object, its source info, the replication job object protecting it) and kept among the
 * item's action states, so what one delegated step leaves there (locks, selected transporters,
 * differential mode, temporary snapshot...) is seen by the next one, as in a job run. The item
 * values the site recovery steps share (failover target, temporary snapshot and savepoints,
 * backup state, selected transporters, differential mode) are copied into that context before
 * each call and back after it, so the site recovery data copies find them on the item.
 */
public abstract class AbstractJobObjectStepRun extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    /**
     * The action states that the item's site recovery steps and the job object steps both use:
     * the selected transporters, the differential mode and the data copy's failure history.
     */
    private static final Class<?>[] SHARED_STATES = {
            SelectAndLockTransportersResponse.class, GetDifferentialModeResponse.class, DataCopyExternalState.class};

    @Autowired
    private BeanFactory beanFactory;

    /**
     * The job object step of this instance, created on the first call.
     */
    private volatile JobObjectAction step;

    /**
     * The bean name of the job object step that does this step's work.
     */
    protected abstract String getJobObjectStepName();

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            if (request.getActionItemContext().isReplicaFailedOver()) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            JobObjectAction action = getStep(request);
            if (action == null) {
                return stepNotAvailable();
            }
            if (!(action instanceof SupportsMainJoRun mainRun)) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            RunJobObjectActionRequest joRequest = toJobObjectRequest(request);
            RunJobObjectActionResponse response = mainRun.run(joRequest);
            copyBack(joRequest.getContext(), request.getActionItemContext());
            return toItemResponse(response);
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * The job object step, or null when no bean of that name is defined.
     */
    protected JobObjectAction getStep(RunSiteRecoveryActionItemRequest request) {
        if (step == null) {
            String name = getJobObjectStepName();
            if (!beanFactory.containsBean(name)) {
                return null;
            }
            JobObjectAction created = (JobObjectAction) beanFactory.getBean(name);
            EventConstants.ACTIVITY activity = request.getActionRunContext() == null ? null : request.getActionRunContext().getActivity();
            created.setActivity(activity != null ? activity : EventConstants.ACTIVITY.SITE_RECOVERY);
            if (created instanceof AbstractJobObjectAction abstractAction && getStopListener() != null) {
                abstractAction.setParentStopListener(getStopListener());
            }
            step = created;
        }
        return step;
    }

    /**
     * The step created by an earlier call, or null.
     */
    protected JobObjectAction getCreatedStep() {
        return step;
    }

    protected RunSiteRecoveryActionItemResponse stepNotAvailable() {
        alerter.info("site recovery step " + getClass().getSimpleName() + ": the job object step " + getJobObjectStepName() + " is not available");
        return RunSiteRecoveryActionItemResponse.failed("The step " + getJobObjectStepName() + " is not available.");
    }

    /**
     * The job object request for the item, on the item's shared job object run context.
     */
    protected RunJobObjectActionRequest toJobObjectRequest(RunSiteRecoveryActionItemRequest request) {
        RunSiteRecoveryActionItemContext itemContext = request.getActionItemContext();
        JobObjectRunContext context = getContext(request);
        context.setSourceObject(getStepObject(request));
        context.setSuccess(itemContext.isSuccess())
                .setFailoverTargetVid(itemContext.getFailoverTargetVid())
                .setTemporarySnapshotId(itemContext.getTemporarySnapshotId())
                .setTemporarySavePointUuids(itemContext.getTemporarySavePointUuids())
                .setTemporaryAmiVid(itemContext.getTemporaryAmiVid())
                .setBackupCustomState(itemContext.getBackupCustomState())
                .setBackupTargetVid(itemContext.getBackupTargetVid());
        for (Class<?> stateClass : SHARED_STATES) {
            Object state = itemContext.getActionState(stateClass);
            if (state != null) {
                context.addActionState(state);
            }
        }
        JobRunContext jobRunContext = request.getJobRunContext();
        return new RunJobObjectActionRequest()
                .setContext(context)
                .setJobObjectRunListener(new JobObjectRunListener(null, null, null, null, null, null))
                .setJobRunListener(new JobRunListener(jobRunContext == null ? null : jobRunContext.getJobExecutionId(), null));
    }

    /**
     * The item's shared job object run context.
     */
    protected JobObjectRunContext getContext(RunSiteRecoveryActionItemRequest request) {
        RunSiteRecoveryActionItemContext itemContext = request.getActionItemContext();
        synchronized (itemContext) {
            ItemJobObjectRunContext holder = itemContext.getActionState(ItemJobObjectRunContext.class);
            if (holder == null) {
                JobObjectRunContext created = new JobObjectRunContext(request.getJobRunContext(), request.getSiteRecoveryObject(),
                        itemContext.getSrcInfo(), false, itemContext.getMaxRetryCount(), null, false);
                created.setReplicationJobObject(itemContext.getReplicationJobObject());
                holder = new ItemJobObjectRunContext(created);
                itemContext.addActionState(holder);
            }
            return holder.context;
        }
    }

    /**
     * The object the job object step runs for: the site recovery object.
     */
    protected SourceObject getStepObject(RunSiteRecoveryActionItemRequest request) {
        return request.getSiteRecoveryObject();
    }

    /**
     * Hands what the job object step left in its context back to the item (a shared state the step
     * removed is removed from the item too).
     */
    protected void copyBack(JobObjectRunContext context, RunSiteRecoveryActionItemContext itemContext) {
        itemContext.setFailoverTargetVid(context.getFailoverTargetVid())
                .setTemporarySnapshotId(context.getTemporarySnapshotId())
                .setTemporarySavePointUuids(context.getTemporarySavePointUuids())
                .setTemporaryAmiVid(context.getTemporaryAmiVid())
                .setBackupCustomState(context.getBackupCustomState())
                .setBackupTargetVid(context.getBackupTargetVid());
        for (Class<?> stateClass : SHARED_STATES) {
            Object state = context.getActionState(stateClass);
            if (state != null) {
                itemContext.addActionState(state);
            } else {
                itemContext.removeActionState(stateClass);
            }
        }
    }

    /**
     * The item result of the job object step's result; a waiting step is retried.
     */
    protected static RunSiteRecoveryActionItemResponse toItemResponse(RunJobObjectActionResponse response) {
        String reason = response.getReason() == null ? null : String.valueOf(response.getReason());
        if (response.getResult() == null) {
            return RunSiteRecoveryActionItemResponse.failed(reason);
        }
        switch (response.getResult()) {
            case OK:
                return RunSiteRecoveryActionItemResponse.succeeded().setReason(reason);
            case SKIPPED:
            case SKIP_RUN:
                return RunSiteRecoveryActionItemResponse.skipped(reason);
            case STOPPED:
                return RunSiteRecoveryActionItemResponse.stopped().setReason(reason);
            case WAITING:
                return RunSiteRecoveryActionItemResponse.failed(reason).setCanRetry(true);
            case FAILED_CRITICALLY:
                return RunSiteRecoveryActionItemResponse.failed(reason);
            default:
                return RunSiteRecoveryActionItemResponse.failed(reason).setCanRetry(response.getCanRetry());
        }
    }

    /**
     * The job object run context of one site recovery item, kept among the item's action states.
     */
    static final class ItemJobObjectRunContext {
        private final JobObjectRunContext context;

        ItemJobObjectRunContext(JobObjectRunContext context) {
            this.context = context;
        }
    }
}
