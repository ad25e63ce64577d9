/*
 * Main-run action that refreshes inventory data for the virtual datacenters and vApps that a job
 * writes to. Two read closures first collect distinct vids: target LU vids from the job's source
 * objects including children, and target vApp vids from the job's own objects. The action then
 * refreshes each datacenter, then each vApp, and checks for a stop before every item. Missing
 * inventory items are skipped, and a failed refresh is reported without ending the run, so the
 * action ends as stopped or succeeded, never failed. run does not check the job type.
 */
package com.company.product.hypervisors.vcloud.job.run.action.job;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RefreshEntitiesInfo.BEAN_NAME)
@Scope("prototype")
public class RefreshEntitiesInfo extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "RefreshEntitiesInfo";

    @Autowired
    private VirtualDatacenterService virtualDatacenterService;

    @Autowired
    private VappService vappService;

    @Autowired
    private JobService jobService;


    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        return doRefresh(request.getContext());
    }

    private RunJobActionResponse doRefresh(JobRunContext jobRunContext) {
        try {
            // Both collections are gathered before any refresh, so the work list is fixed at the
            // start; they are hash sets, so each vid is refreshed once in no set order.
            Collection<String> vdcVidList = collectVdcs(jobRunContext.getJob());
            Collection<String> vappVidList = collectVapps(jobRunContext.getJob());

            for (String vdcVid : vdcVidList) {
                // A stop is checked before each datacenter, and it returns stopped at once,
                // leaving the rest of the datacenters and all vApps unrefreshed.
                if (jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }

                // The try is inside the loop, so an error on one datacenter is reported and the
                // loop goes on to the next.
                try {
                    VirtualDatacenter vdc = (VirtualDatacenter) InventoryUtils.get(gr, vdcVid);
                    // A vid with no inventory item is skipped without any report.
                    if (vdc == null) {
                        continue;
                    }
                    virtualDatacenterService.refresh(vdc);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            // vApps are refreshed only after every datacenter has been handled, and with the same
            // stop, skip and error rules.
            for (String vappVid : vappVidList) {
                if (jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }

                try {
                    Vapp vapp = (Vapp) InventoryUtils.get(gr, vappVid);
                    if (vapp == null) {
                        continue;
                    }
                    vappService.refresh(vapp);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            // An error while collecting vids is reported too, and the action still returns
            // succeeded with nothing refreshed.
            alerter.error(t);
        }

        return RunJobActionResponse.succeeded();
    }


    private Collection<String> collectVdcs(final Job initialJob) throws Exception {
        // The job and its source objects are read inside the closure passed to readAndReturn, and
        // the closure's result is what this method returns.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                Set<String> usedVdcs = new HashSet<>(5);
                List<? extends SourceObject> sourceObjects = jobService.getSourceObjectsIncludeChildren(job);
                for (SourceObject so: sourceObjects) {
                    // Sources with no target LU vid are ignored; three sources with the same
                    // target LU vid give one entry.
                    if (so.getTargetLuVid() != null) {
                        usedVdcs.add(so.getTargetLuVid());
                    }
                }
                // The set is returned through the closure's generic type by an unchecked cast, and
                // the caller receives it as a Collection of String.
                return (T) usedVdcs;
            }
        });
    }


    private Collection<String> collectVapps(final Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(initialJob);
                Set<String> usedVapps = new HashSet<>(5);
                // Only the job's direct objects are read here, not children as in collectVdcs;
                // null and empty target vApp vids are skipped.
                for (JobObject jo : job.getObjects()) {
                    if (jo.getTargetVappVid() != null && !jo.getTargetVappVid().isEmpty()) {
                        usedVapps.add(jo.getTargetVappVid());
                    }
                }
                return (T) usedVapps;
            }
        });
    }


    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // The run weight is a constant 1.
        return 1;
    }
}
