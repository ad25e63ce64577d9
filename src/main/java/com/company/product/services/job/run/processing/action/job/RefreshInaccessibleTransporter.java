/*
 * Gathers the transporter hosts linked to the job, keeps only those reported inaccessible, and
 * asks the transporter service to refresh each one in turn. The gathering happens inside a read on
 * a reattached job, and only the resulting list is used outside it. A stop request ends the loop
 * early. A failed refresh of one host is logged as a warning and the loop moves on.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before the job objects look for transporters, rediscovers the transporters of the job that are
 * inaccessible, so a transporter that came back since its last check can be used by this run. The
 * transporters the job is bound to (source, target, replacement, proxy and per-object mappings)
 * are checked; a job that selects transporters automatically checks all of them. The refresh is a
 * best effort: a transporter that stays inaccessible is left to the transporter selection.
 */
@Component(RefreshInaccessibleTransporter.BEAN_NAME)
@Scope("prototype")
public class RefreshInaccessibleTransporter extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "RefreshInaccessibleTransporter";

    @Autowired
    private TransporterService transporterService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        try {
            // The job is reattached inside the read so its options and mappings can be walked
            // there; the closure returns the list through an unchecked cast.
            List<TransporterHost> candidates = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    Job job = gr.reattach(context.getJob());
                    return (T) collectTransporters(job);
                }
            });
            for (TransporterHost th : candidates) {
                // Checked before each refresh, so a stop leaves the remaining transporters
                // unrefreshed and reports the action as stopped.
                if (context.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                try {
                    alerter.l7info("services.jobrunner.job.action.refresh.inaccessible.transporter", th.getName());
                    transporterService.refreshTransporterInfo(th);
                } catch (Throwable t) {
                    alerter.l7warn("services.jobrunner.job.action.refresh.inaccessible.transporter.failed", th.getName(), Utils.getDescription(t));
                }
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(true);
        }
    }

    private List<TransporterHost> collectTransporters(Job job) throws Exception {
        // Keyed by transporter id in insertion order, so a host named by several options is
        // checked once, at the place it was first seen: the bound hosts first, then the rest of
        // all transporters.
        Map<Long, TransporterHost> result = new LinkedHashMap<>();
        JobOptions options = job.getJobOptions();
        if (options != null) {
            add(result, options.getSourceTransporterHost());
            add(result, options.getTargetTransporterHost());
            add(result, options.getSourceReplacementTransporterHost());
            add(result, options.getTargetReplacementTransporterHost());
            add(result, options.getProxyTransporterHost());
            if (options.getTransporterMapping() != null) {
                for (TransporterMapping mapping : options.getTransporterMapping()) {
                    add(result, mapping.getTransporterHost());
                    add(result, mapping.getReplacementTransporterHost());
                }
            }
        }
        // Missing options count as automatic selection; only CUSTOM limits the check to the bound
        // hosts.
        boolean automatic = options == null || options.getTransporterType() != JobOptions.TRANSPORTER_TYPE.CUSTOM;
        if (automatic) {
            for (TransporterHost th : transporterService.getAllTransporters()) {
                add(result, th);
            }
        }
        // Accessible hosts are dropped after merging. Example: source T1 accessible, target T2
        // inaccessible and a mapping naming T2 again give {T1, T2}, then [T2].
        result.values().removeIf(TransporterHost::isAccessible);
        return new ArrayList<>(result.values());
    }

    private static void add(Map<Long, TransporterHost> result, TransporterHost th) {
        // Null hosts and hosts without an id are ignored; putIfAbsent keeps the first instance
        // seen for an id.
        if (th != null && th.getId() != null) {
            result.putIfAbsent(th.getId(), th);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
