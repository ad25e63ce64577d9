/*
 * Runs every object of a site recovery action as an item, one after another, in position order.
 * For each object, it creates an item execution record and a progress listener that feeds a
 * ProgressCalculator shared by all items. It builds a fresh item workflow from the strategy of the
 * action type, and runs a RunSiteRecoveryActionItem bean with a request that carries the contexts,
 * the replication job object and the planned failover and test flags. A failing item is logged and
 * marked failed, and the loop moves on to the next item. The action's response comes from
 * handleActionItemResults after the loop. A stop check before each item ends the loop early.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.RunSiteRecoveryActionItem;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionItemActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The step of a site recovery action that processes its objects (VMs, instances): one after the
 * other, each gets its item execution record and runs the item workflow that the item strategy of
 * the action type builds (main actions, cleanup, post actions, see RunSiteRecoveryActionItem). The
 * action's progress is the mean of its items' progress; its result follows the items' results
 * (failed items fail it, stopped items stop it).
 */
@Component("RunSiteRecoveryActionItems")
@Scope("prototype")
public class RunSiteRecoveryActionItems extends AbstractRunSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {

    /**
     * Supplies the item workflow strategy for the action's type.
     */
    @Autowired
    private JobRunnerService jobRunnerService;

    /**
     * Supplies a RunSiteRecoveryActionItem bean for each item.
     */
    @Autowired
    private BeanFactory beanFactory;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        JobRunContext jobRunContext = request.getJobRunContext();
        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        RunSiteRecoveryActionContext actionContext = request.getActionRunContext();
        try {
            // A copy, so the sort below does not reorder the list held by the context or the
            // action.
            List<SourceObject> objects = new ArrayList<>(actionContext.getActionObjects() != null ? actionContext.getActionObjects()
                    : action.getObjects());
            // the items run in the order the action keeps (the objects' position), not as they are loaded
            objects.sort(Comparator.comparing(SourceObject::getPosition, Comparator.nullsLast(Comparator.naturalOrder())));
            // An action without objects reports this through notifyNoSourceObjects, but still
            // returns the response handleActionItemResults builds.
            if (objects.isEmpty()) {
                notifyNoSourceObjects(jobRunContext.getJob(), action);
                return handleActionItemResults(request);
            }
            SiteRecoveryActionItemRunStrategy strategy = jobRunnerService.getSiteRecoveryActionItemRunStrategy(action.getType());
            // The job execution may be null; both the planned failover and test mode flags are
            // then false.
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

            // The ids follow the sorted order and start at 0 in the calculator. For example, with
            // four items, the first finishing at 10000 gives an overall progress of 2500.
            List<Long> ids = new ArrayList<>();
            for (SourceObject object : objects) {
                ids.add(object.getId());
            }
            ProgressCalculator itemProgress = new ProgressCalculator(ids, createActionExecutionProgressListener(request));

            for (SourceObject object : objects) {
                // Checked before each item. Once stopped, the remaining objects get no item
                // execution record and are not run.
                if (isStopped(request)) {
                    break;
                }
                // Created before the item runs, so a failure in the item can still be reported on
                // its record.
                SiteRecoveryActionItemExecution itemExecution = createSiteRecoveryActionItemExecution(
                        request.getSiteRecoveryActionExecution(), object.getSourceVid(), itemName(object));
                // Reports the item's progress on its own record and into the shared calculator
                // under the object's id.
                ProgressListener progressListener = createActionItemExecutionProgressListener(object.getId(), itemExecution, itemProgress);
                try {
                    SourceObjectInfo srcInfo = new SourceObjectInfo(object.getSourceVid(), object.getName(), object.getId(),
                            action.getHvType(), false);
                    RunSiteRecoveryActionItemContext itemContext = new RunSiteRecoveryActionItemContext(progressListener, srcInfo,
                            findReplicationJobObject(object.getSourceVid(), action), 0, 0);
                    // the item actions keep state, so every item gets its own workflow
                    GetSiteRecoveryActionItemActionsResponse workflow = strategy.getActions(jobRunContext);
                    // Each item gets a new request that reuses the shared job and action contexts
                    // and carries its own progress listener and execution record.
                    RunSiteRecoveryActionItemRequest itemRequest = new RunSiteRecoveryActionItemRequest()
                            .setJobRunContext(jobRunContext)
                            .setActionRunContext(actionContext)
                            .setActionItemContext(itemContext)
                            .setProgressListener(progressListener)
                            .setSiteRecoveryActionWithDetails(action)
                            .setSiteRecoveryObject(object)
                            .setSiteRecoveryActionItemExecution(itemExecution)
                            .setMainRunActions(workflow.getMainRunActions())
                            .setPostRunActions(workflow.getPostRunActions())
                            .setPlannedFailover(jobExecution != null && jobExecution.isPlannedFailover())
                            .setTestMode(jobExecution != null && jobExecution.isTestSiteRecovery());
                    // The bean is looked up again for every item.
                    RunSiteRecoveryActionItemResponse response = beanFactory.getBean(RunSiteRecoveryActionItem.class).run(itemRequest);
                    alerter.info("site recovery item " + object.getName() + " ended: " + response.getResult()
                            + (response.getReason() == null ? "" : " (" + response.getReason() + ")"));
                } catch (Throwable t) {
                    alerter.error(t);
                    reportFailedNoException(itemExecution);
                }
            }
            // Also reached when the loop broke on a stop.
            return handleActionItemResults(request);
        } catch (SiteRecoveryActionExecutionServiceException e) {
            // Passed on unchanged instead of being turned into a failed response.
            throw e;
        } catch (Throwable t) {
            alerter.error(t);
            return handleFailedAction(request, t);
        }
    }

    /**
     * The item's name; objects that keep no name of their own (start/stop VM) show their VM's.
     */
    private String itemName(SourceObject object) throws Exception {
        // Objects with their own name use it. Otherwise, the name of the inventory item found by
        // the source vid is used, and the vid itself when that item has no name.
        if (object.getName() != null) {
            return object.getName();
        }
        String[] name = {object.getSourceVid()};
        // The inventory look-up runs inside a read of the resolver.
        gr.read(() -> {
            if (com.company.product.services.inventory.core.InventoryUtils.get(gr, object.getSourceVid())
                    instanceof com.company.product.services.core.model.Identifiable item && item.getName() != null) {
                name[0] = item.getName();
            }
        });
        return name[0];
    }

    /**
     * The replication job object whose replica (target) or source is the item: a failover or
     * failback works on the replica a replication job keeps. A VM that both a replication and a
     * real-time replication job protect is failed over to the replica of the action's kind.
     * Null when no replication job protects it.
     */
    private JobObject findReplicationJobObject(String vid, SiteRecoveryAction action) throws Exception {
        // The preferred replication kind: real-time replication for VMWARE_REAL_TIME_FAILOVER,
        // plain replication for other failover actions, and none for the rest.
        Job.TYPE kind = action.getType() == SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER ? Job.TYPE.REAL_TIME_REPLICATION
                : SiteRecoveryActionUtils.isFailoverAction(action) ? Job.TYPE.REPLICATION : null;
        // the object's job is read lazily, so the look-up runs in one read
        JobObject[] found = new JobObject[2];
        gr.read(() -> {
            // The target vid is searched first, so a VM that is a replica is matched as a replica
            // before it is matched as a source.
            for (String attribute : new String[]{"targetVid", JobObject.SOURCE_VID_FIELD}) {
                for (JobObject jo : gr.getMultipleByAttribute(JobObject.class, null, attribute, vid)) {
                    Job.TYPE type = jo.getJob() == null ? null : jo.getJob().getType();
                    if (found[0] == null && (type == Job.TYPE.REPLICATION || type == Job.TYPE.REAL_TIME_REPLICATION)) {
                        found[0] = jo;
                    }
                    if (found[1] == null && kind != null && type == kind) {
                        found[1] = jo;
                    }
                }
                // Once the target vid matched any replication object, the source vid is not
                // searched, even if the preferred kind was not found there.
                if (found[0] != null) {
                    break;
                }
            }
        });
        // The preferred kind wins. For example, a replica kept by both a replication and a
        // real-time replication job gives the real-time one for VMWARE_REAL_TIME_FAILOVER and the
        // other one for other failover actions.
        return found[1] != null ? found[1] : found[0];
    }

    @Override
    public int getRunWeight() {
        return 10;
    }
}
