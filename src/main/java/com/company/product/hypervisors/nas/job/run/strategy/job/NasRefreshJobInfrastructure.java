/*
 * Main-run action that refreshes discovery data for the distinct NAS file shares referenced by a
 * job's objects. It first collects the shares inside a read closure, keyed by source vid so each
 * share appears once. It then passes them, along with a stop listener bound to the job run
 * context, to the discovery service. A failed refresh is only logged, and the action's result then
 * depends on whether the run was stopped. Any other error fails the action without retry. The
 * whole action is skipped when the job service says infrastructure refresh should be skipped.
 */
package com.company.product.hypervisors.nas.job.run.strategy.job;

import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.utils.ValidationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes the NAS file shares referenced by the job objects.
 */
@Component(NasRefreshJobInfrastructure.BEAN_NAME)
@Scope("prototype")
/**
 * Only NasFileShare are supported in job objects for now, for other types the
 * resolveFileShare method has to resolve the job object to an inventory item
 */
public class NasRefreshJobInfrastructure extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "NasRefreshJobInfrastructure";

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            // This check runs before anything is read. A skipped response therefore leaves all
            // inventory data untouched.
            if (jobService.shouldSkipInfrastructureRefresh()) {
                return RunJobActionResponse.skipped();
            }
            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();

            Collection<SourceItem> fsList = collectFileShares(job);
            StopListener stopListener = createStopListener(jobRunContext);
            // The inner catch swallows refresh failures. The backup continues on existing
            // inventory data instead of failing at this step.
            try {
                hypervisorDiscoveryService.refresh(new RefreshSourceItemsRequest(fsList,
                    stopListener, job));
            } catch (Exception e) {
                alerter.error(e);
            }

            // A stop requested during the refresh is reported as stopped, not succeeded, even if
            // the refresh itself finished.
            return jobRunContext.isStopped() ? RunJobActionResponse.stopped()
                : RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Errors outside the refresh call, such as while collecting shares, fail the action.
            // Retry is disabled for this failure.
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Runs inside a closure passed to readAndReturn, and the job is reattached within that closure
     * before its objects are walked.
     */
    private Collection<SourceItem> collectFileShares(final Job initialJob) throws Exception {
        return this.gr.readAndReturn(new ExecuteAndReturnClosure() {
            public <T> T execute() throws Exception {
                Job job = NasRefreshJobInfrastructure.this.gr.reattach(initialJob);
                // Keyed by source vid to deduplicate shares. For example, objects with vids A, A
                // and B give a map of size 2, so two shares are refreshed.
                Map<String, NasFileShare> mbMap = new HashMap();

                for (JobObject jo : job.getObjects()) {
                    String sourceVid = jo.getSourceVid();
                    // Only vids that already resolved are skipped. A vid that resolved to null is
                    // never stored, so it is looked up again each time it repeats.
                    if (mbMap.containsKey(sourceVid)) {
                        continue;
                    }

                    NasFileShare fs = NasRefreshJobInfrastructure.this.resolveFileShare(sourceVid);
                    // Vids that do not resolve to a share are dropped silently. They are not
                    // refreshed and cause no error.
                    if (fs != null) {
                        mbMap.put(sourceVid, fs);
                    }
                }

                // Returns the map's values collection, cast to the closure's generic return type.
                return (T) mbMap.values();
            }
        });
    }


    /**
     * Resolves a job object vid to the file share stored in the inventory model.
     */
    private NasFileShare resolveFileShare(String fsId) {
        NasFileShare fs = null;
        // A vid that fails validation yields null without any inventory lookup. A valid vid's item
        // is cast to NasFileShare.
        if (ValidationUtils.isValidVid(fsId)) {
            fs = (NasFileShare) InventoryUtils.get(gr, fsId);
        }

        return fs;
    }

    /**
     * The listener delegates to the run context, so a stop requested while the refresh is in
     * progress is visible to the discovery service.
     */
    private StopListener createStopListener(final JobRunContext jobRunContext) {
        return new DefaultStopListener() {
            public boolean isStopped() {
                return jobRunContext.isStopped();
            }
        };
    }

    /**
     * Constant weight of 1, regardless of how many file shares are refreshed.
     */
    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
