/*
 * Queues one transporter load request per object of a site recovery action, and later removes them
 * all. The run collects each object's source vid and a request description, registers them with
 * the transporter service in one call, and stores the returned load per vid in a new
 * ManageTransporterLoadState. It adds that state to both the action and job run contexts. The post
 * run unregisters the action's run only when a registration was recorded, then clears the stored
 * loads and the recorded id.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RegisterSiteRecoveryActionRunRequest;
import com.company.product.services.transporter.core.call.RegisterSiteRecoveryActionRunResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The site recovery counterpart of the job step ManageJobTransporterLoad: queues one transporter
 * load request per object of the action (so the action's data copies wait for free transporter
 * slots like a job's) and, in the post run, removes every load request of the action. The load
 * of each object, keyed by its source vid, is kept in a ManageTransporterLoadState on the action
 * and on the job run, where the data copy steps look for it.
 */
public abstract class AbstractManageSiteRecoveryTransporterLoad extends AbstractSiteRecoveryAction
        implements SupportsMainSiteRecoveryActionRun, SupportsPostSiteRecoveryActionRun {

    /**
     * Registers the action's load requests in run.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * Removes the action's load requests in postRun.
     */
    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

    /**
     * The id of the action whose run was registered, or null. It is set only after registration
     * returned, and postRun uses it to decide whether there is anything to remove.
     */
    private volatile Long registeredActionId;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        try {
            SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
            // Objects held on the action run context take precedence over the action's own object
            // list.
            List<SourceObject> objects = request.getActionRunContext().getActionObjects() != null
                    ? request.getActionRunContext().getActionObjects() : new ArrayList<>(action.getObjects());
            // These two lists are filled in the same order, so index i names the same object in
            // both.
            List<String> vids = new ArrayList<>();
            List<RequestDescription> descriptions = new ArrayList<>();
            for (SourceObject object : objects) {
                vids.add(object.getSourceVid());
                descriptions.add(new RequestDescription(object.getName(), object.getId()).setVid(object.getSourceVid()));
            }
            ManageTransporterLoadState state = new ManageTransporterLoadState();
            // With no objects, nothing is registered, but an empty state is still added below so
            // later steps find one.
            if (!descriptions.isEmpty()) {
                RegisterSiteRecoveryActionRunResponse response = transporterService.registerSiteRecoveryActionRun(
                        new RegisterSiteRecoveryActionRunRequest(request.getJobRunContext().getJob(), action, descriptions));
                // Recorded before the results are read, so postRun still unregisters if reading
                // the results throws.
                registeredActionId = action.getId();
                List<LoadResult> results = response.getList();
                // Results follow the order of the descriptions.
                for (int i = 0; i < vids.size() && i < results.size(); i++) {
                    state.getSourceObjectToLoad().put(vids.get(i), results.get(i));
                }
            }
            request.getActionRunContext().addActionState(state);
            // The same state object goes on the job run context, where data copy steps look for
            // the loads.
            request.getJobRunContext().addActionState(state);
            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public RunSiteRecoveryActionResponse postRun(RunSiteRecoveryActionRequest request) throws Exception {
        // Read once into a local, so the check and the unregistration use the same value.
        Long actionId = registeredActionId;
        // Nothing was registered, either because run did not register or because a previous post
        // run already cleared it, so there is nothing to undo.
        if (actionId == null) {
            return RunSiteRecoveryActionResponse.succeeded();
        }
        try {
            transporterLoadManagerService.unregisterSiteRecoveryActionRun(actionId);
            // The loads are cleared only on the state found on the action run context, and only
            // when one is there.
            ManageTransporterLoadState state = request.getActionRunContext().getActionState(ManageTransporterLoadState.class);
            if (state != null) {
                state.getSourceObjectToLoad().clear();
            }
            // Cleared only after unregistration succeeded, so a repeated post run does nothing,
            // while a failed one can be tried again.
            registeredActionId = null;
            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Unlike run, a failure here does not set the retry flag.
            return RunSiteRecoveryActionResponse.failed(t);
        }
    }
}
