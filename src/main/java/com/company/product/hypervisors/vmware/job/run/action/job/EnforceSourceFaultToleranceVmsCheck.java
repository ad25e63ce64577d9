/*
 * Job action that, before a replication or backup run, finds source VMs that carry fault tolerance
 * configuration and asks the fault tolerance service for each one's primary VM. All such VMs are
 * refreshed in one discovery call first, and each is then re-read through gr. A VM with no primary
 * found has its vid marked as initially failed and its name added to a single error event. When
 * the service's flag is true, the job object is repointed to the primary and the run context
 * records the primary vid against the original vid.
 */
package com.company.product.hypervisors.vmware.job.run.action.job;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.faultTolerance.FaultToleranceService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DummyStopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.jobObject.events.EventFt1;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(EnforceSourceFaultToleranceVmsCheck.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class EnforceSourceFaultToleranceVmsCheck extends AbstractJobAction implements SupportsMainRun
{
    public static final String BEAN_NAME = "VmwareEnforceSourceFaultToleranceVmsCheck";

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private JobObjectService          jobObjectService;
    @Autowired
    private FaultToleranceService     faultToleranceService;
    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Checked by assertSupportedJob at the start of run, so any other job type fails there and is
     * caught below.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.REPLICATION, Job.TYPE.BACKUP
    );

    @Override
    public RunJobActionResponse run(RunJobActionRequest request)
    {
        try
        {
            JobRunContext jobRunContext = request.getContext();
            Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // Replication from backup reads no live source VMs, so the action returns skipped
            // before any inventory lookup.
            if(jobService.isReplicationFromBackup(job))
            {
                return RunJobActionResponse.skipped();
            }

            List<SourceObject> sourceObjects = jobService.resolveExecutionOrder(job);

            List<String> unsupportedFtVMs = new ArrayList<>();
            Map<SourceObject, SourceItem> mapJoFTVm = new HashMap<>();
            for(SourceObject sourceObject : sourceObjects)
            {
                // Every source vid is cast to VirtualMachine, and a VM whose fault tolerance info
                // is null is left out of the map.
                VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, sourceObject.getSourceVid());
                FaultToleranceConfigInfo ftInfo = sourceVm.getFaultToleranceConfigInfo();
                if(ftInfo != null)
                {
                    mapJoFTVm.put(sourceObject, sourceVm);
                }
            }

            // The refresh is skipped when no source VM has fault tolerance info, and otherwise
            // sends every such VM in one batched request.
            if(!mapJoFTVm.isEmpty())
                hypervisorDiscoveryService.refresh(new RefreshSourceItemsRequest(mapJoFTVm.values(), DummyStopListener.INSTANCE, job));

            for(Map.Entry<SourceObject, SourceItem> joFTVm : mapJoFTVm.entrySet())
            {
                SourceObject so = joFTVm.getKey();
                // Re-read through gr after the refresh, so the fault tolerance lookup sees the
                // refreshed VM rather than the copy held in the map.
                VirtualMachine sourceFTVm = (VirtualMachine) gr.reattach(joFTVm.getValue());
                String sourceFTVmVid = InventoryTypeService.toVid(sourceFTVm);
                // The pair's first value is the primary VM or null, and the second is a flag that
                // selects whether the job object is repointed.
                Pair<VirtualMachine, Boolean> primaryVm = faultToleranceService.detectPrimaryVm(sourceFTVm);
                // With no primary, the job object is left as it is; only the name is collected for
                // the event and the vid is marked as failed.
                if(primaryVm.getOne() == null)
                {
                    unsupportedFtVMs.add(sourceFTVm.getName());
                    jobRunContext.addToInitiallyFailedSourceVids(sourceFTVmVid);
                }
                else if(primaryVm.getTwo())
                {
                    String primaryVid = InventoryTypeService.toVid(primaryVm.getOne());
                    alerter.l7info(
                            "vmware.services.jobrunner.job.action.ft.source.update.component.mapping",
                            primaryVm.getOne().getName()
                    );
                    jobObjectService.updateJobObject(so, primaryVm.getOne());
                    // Keyed by the primary's vid with the original source vid as value, so later
                    // steps can map the substituted VM back to it.
                    jobRunContext.addToSubstituteMap(primaryVid, sourceFTVmVid);
                }
            }
            // One alarm lists every VM without a primary, and the action still returns succeeded
            // afterwards.
            if(!unsupportedFtVMs.isEmpty())
            {
                alerter.alarmError(EventConstants.SOURCE.JOB, new EventFt1(job, eventRenderingService.describe(activity, job.getHvType()).getAction(false),unsupportedFtVMs.toArray(new String[0])));
            }
            return RunJobActionResponse.succeeded();
        }
        catch (Throwable t)
        {
            // Catching Throwable means any error, including Errors, is logged and returned as a
            // failed response rather than thrown.
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext)
    {
        // A fixed weight of 1 whatever the number of source objects.
        return 1;
    }
}
