/*
 * Refreshes the hypervisor inventory of a job object's source and target VMs as a main-run action
 * of a job-object run. run resolves each VM from its vid and lets resolveVm decide whether a
 * refresh is worth doing. It then asks the discovery service to refresh the source and after that
 * the target. When a refresh fails, investigateVmRefreshException raises an alarm event for it and
 * decides whether a retry may help, and that decision goes into the failed response. Subclasses
 * supply where the source vid comes from and which job types are accepted.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.RefreshJobVirtualInfrastructureState;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError132;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError134;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError3;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.transporter.core.event.EventNovpn2;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRefreshJobObjectResources extends AbstractJobObjectAction implements SupportsMainJoRun {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    
    /**
     * Set in the finally block of run after every attempt, whatever its outcome.
     */
    private boolean runOnce = false;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        
        // Job-level state shared by the job objects of the run. It may be null, and resolveVm then
        // skips its already-refreshed check.
        RefreshJobVirtualInfrastructureState state = jobRunContext.getActionState(RefreshJobVirtualInfrastructureState.class);
        try {

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            Job job = jobObjectRunContext.getJob();
            
            // With no supported types (null or an empty set), any job type is accepted. Otherwise
            // assertSupportedJob checks the job against the set.
            if(getSupportedJobTypes()!=null && !getSupportedJobTypes().isEmpty()) {
                assertSupportedJob(job, getSupportedJobTypes());
            }
            
            // The source vid comes from the subclass and the target vid from the source object.
            // Either may resolve to null, which skips that refresh.
            VirtualMachine sourceVm = resolveVm(getSourceVid(request), state);
            VirtualMachine targetVm = resolveVm(sourceObject.getTargetVid(), state);
            // The source is refreshed first. If that fails, the method returns at once and the
            // target is not refreshed in this attempt.
            if(sourceVm!=null) {
                try {
                    hypervisorDiscoveryService.refresh(sourceVm, getStopListener());
                } catch (Exception e) {
                    // A failure of the refresh call itself gets a classified response that may
                    // allow a retry, unlike the catch-all below.
                    return handleException(job, sourceVm, e);
                }
            }
            if(targetVm!=null) {
                try {
                    hypervisorDiscoveryService.refresh(targetVm, getStopListener());
                } catch (Exception e) {
                    return handleException(job, targetVm, e);
                }
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        } finally {
            runOnce = true;
        }
    }
    
    /**
     * Returns the VM to refresh, or null to skip it. An invalid vid, a non-VM vid or an unknown VM
     * gives null. A VM in any condition other than NORMAL, or a clustered VM, is always refreshed,
     * even when infrastructure refresh is switched off. Any other VM is skipped if the switch is
     * off, if the job state lists it as already refreshed, or if it was updated within the past
     * three minutes.
     */
    private VirtualMachine resolveVm(String vmVid, RefreshJobVirtualInfrastructureState state) {
        VirtualMachine vm = null;
        if(ValidationUtils.isValidVid(vmVid) && InventoryTypeService.isVm(vmVid)) {
            vm = InventoryUtils.get(gr, vmVid);
            if(vm!=null) {
                if(vm.getCondition()!=null && vm.getCondition()!=Hierarchical.CONDITION.NORMAL) {
                    return vm; // Always refresh
                }
                if(vm.isClustered()) {
                    return vm; // Always refresh
                }
                if(jobService.shouldSkipInfrastructureRefresh()) {
                    return null; // Infrastructure refresh is switched off
                }
                if(state!=null && state.wasRefreshed(vmVid)) {
                    alerter.l7info("services.jobrunner.jo.action.vm.refresh.skip2", vm.getName(), vm.getUpdated());
                    vm = null;
                } else if(vm.getUpdated()!=null && vm.getUpdated().plusMinutes(3).isAfterNow()) {
                    // Was recently synced. Note: We skip the refresh if it was refreshed in the last couple of minutes
                    alerter.l7info("services.jobrunner.jo.action.vm.refresh.skip", vm.getName(), vm.getUpdated());
                    vm = null;
                }
            }
        }
        return vm;
    }
    
    /**
     * Logs the failure, then lets investigateVmRefreshException raise an alarm for it and decide
     * whether the runner may retry.
     */
    private RunJobObjectActionResponse handleException(Job job, VirtualMachine vm, Exception e) {
        alerter.error(e);
        
        boolean canRetry = investigateVmRefreshException(job, vm, e, getActivityType());
        return RunJobObjectActionResponse.failed(e).setCanRetry(canRetry);
    }
    
    protected abstract String getSourceVid(RunJobObjectActionRequest request);
    
    protected abstract Set<Job.TYPE> getSupportedJobTypes();
    
    /**
     * Returns {@code true} if the exception looks temporary and retrying might help.
     */
    private boolean investigateVmRefreshException(Job job, VirtualMachine vm, Exception e, EventConstants.ACTIVITY activity) {
        boolean canRetry = false;
        // The root cause, not the wrapping exception, is what the discovery service classifies.
        Throwable cause = Utils.getRootCause(e);
        DescribeExceptionResponse response = hypervisorDiscoveryService.describeException(vm, cause);
        // A one-element array, so the lambdas given to the write call can hand the built event
        // back out. A local captured by a lambda must be effectively final.
        final BasicEvent[] event = new BasicEvent[1];
        try {
            // Only CONNECTION errors allow a retry. Authorization, generic, proxy and any other
            // types do not. Events for authorization, connection and proxy errors are built only
            // when the VM implements DiscoveryItemAware, so other VMs get no alarm for those
            // types. The default case builds no event at all.
            switch (response.getType()) {
            case AUTHORIZATION: {
                canRetry = false;
                if(vm instanceof DiscoveryItemAware) {
                    gr.write(()->{
                        VirtualMachine localVm = gr.reattach(vm);
                        DiscoveryItem di = ((DiscoveryItemAware)localVm).getDiscoveryItem();
                        event[0] = new EventError134(job, localVm, di, eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(localVm)));
                    });
                }
                break;
            }
            case CONNECTION: {
                canRetry = true;
                if(vm instanceof DiscoveryItemAware) {
                    gr.write(()->{
                        VirtualMachine localVm = gr.reattach(vm);
                        DiscoveryItem di = ((DiscoveryItemAware)localVm).getDiscoveryItem();
                        event[0] = new EventError132(job, localVm, di, eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(localVm)));
                    });
                }
                break;
            }
            case GENERIC: {
                canRetry = false;
                // Only the GENERIC event carries the description text from the describe response.
                event[0] = new EventError3(job, vm, eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(vm)), response.getDescription());
                break;
            }
            case PROXY_CONNECTION: {
                canRetry = false;
                if(vm instanceof DiscoveryItemAware) {
                    gr.write(()->{
                        VirtualMachine localVm = gr.reattach(vm);
                        DiscoveryItem di = ((DiscoveryItemAware)localVm).getDiscoveryItem();
                        // The transporter host is looked up only when the discovery item names a
                        // proxy transporter. Otherwise the event gets null.
                        TransporterHost transporterHost = di.getProxyTransporterVid()==null ? null : InventoryUtils.get(gr, di.getProxyTransporterVid());
                        event[0] = new EventNovpn2(job, vm, transporterHost, eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(vm)), new Throwable(Lang.get("notification.error119.text.reason")));
                    });
                }
                break;
            }
            default:
                break;
            
            }
        } catch (Throwable t) {
            // Failed to add a prettier error. Fall-back to the less prettier rendering.
            alerter.error(t);
        }
        // The alarm is raised only if an event was built. Each case assigns canRetry before
        // building its event, so a failure caught while building the event still returns that
        // case's retry decision.
        if(event[0]!=null) {
            alerter.alarmError(EventConstants.SOURCE.JOB, event[0]);
        }
        return canRetry;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A fixed weight of 2 for every job object, whatever its context.
        return 2;
    }

}
