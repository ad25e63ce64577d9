/*
 * Refreshes inventory data for the vApps behind a job object. When the source vid is a vApp, it
 * resolves the source and target vApps, drops each one that needs no refresh, and sends the rest
 * to the discovery service in one request. Any other source object is handled by the base class
 * run. A refresh exception is described by the discovery service and mapped to a retry flag, and
 * where possible it raises a job alarm event. The gr, jobService, alerter and
 * eventRenderingService members are inherited and shared by every method here.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.RefreshJobVirtualInfrastructureState;
import com.company.product.services.job.run.processing.action.jobObject.AbstractRefreshJobObjectResources;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError132;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError134;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError3;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes the source and target vApps of a job object; other objects are handled by the base class.
 */
@Component(RefreshJobObjectResources.BEAN_NAME)
@Scope("prototype")
public class RefreshJobObjectResources extends AbstractRefreshJobObjectResources {

  public static final String BEAN_NAME = "VcloudRefreshJobObjectResources";

  @Autowired
  private HypervisorDiscoveryService hypervisorDiscoveryService;

  @Override
  protected Set<Job.TYPE> getSupportedJobTypes() {
    return null;
  }

  @Override
  public String getSourceVid(RunJobObjectActionRequest request) {
    // The source vid is read straight from the context's source object, without reattaching.
    return request.getContext().getSourceObject().getSourceVid();
  }

  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
    JobObjectRunContext jobObjectRunContext = request.getContext();
    try {
      SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
      if (VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        Job job = jobObjectRunContext.getJob();
        // The state comes from the job-level infrastructure refresh action. resolveVapp accepts a
        // null state and then skips the already-refreshed check.
        RefreshJobVirtualInfrastructureState state = jobRunContext.getActionState(RefreshJobVirtualInfrastructureState.class);
        Vapp sourceVapp = resolveVapp(getSourceVid(request), state);
        Vapp targetVapp = resolveVapp(sourceObject.getTargetVid(), state);
        // The list can end up empty when both vApps are skipped. The refresh request is still sent
        // with that empty list.
        List<SourceItem> sourceItems = new ArrayList<>();
        if (sourceVapp != null) {
          sourceItems.add(sourceVapp);
        }
        if (targetVapp != null) {
          sourceItems.add(targetVapp);
        }

        try {
          hypervisorDiscoveryService.refresh(new RefreshSourceItemsRequest(sourceItems, getStopListener(), job));
        } catch (Exception e) {
          // Exceptions are classified against the target vApp, or the source vApp when there is no
          // target. If both are null, neither DiscoveryItemAware branch matches, and only a GENERIC
          // result can still raise an event.
          return handleException(job, targetVapp != null ? targetVapp : sourceVapp, e);
        }
        return RunJobObjectActionResponse.succeeded();
      }
      return super.run(request);

    } catch (Throwable t) {
      alerter.error(t);
      // Failures outside the refresh call are reported as not retryable, unlike refresh
      // exceptions, whose retry flag depends on the described type.
      return RunJobObjectActionResponse.failed(t).setCanRetry(false);
    }
  }

  /**
   * Returns the vApp to refresh, or null, checking in this order: an invalid or non-vApp vid or a
   * missing inventory item gives null; a non-NORMAL condition returns the vApp at once; then the
   * job service skip flag, the already-refreshed state and a recent update each give null. For
   * example, a vApp updated two minutes ago is skipped because two plus three minutes is still
   * ahead of now, while one updated four minutes ago is refreshed.
   */
  private Vapp resolveVapp(String vAppVid, RefreshJobVirtualInfrastructureState state) {
    Vapp vApp = null;
    if (ValidationUtils.isValidVid(vAppVid) && VcloudJobUtils.isVapp(vAppVid)) {
      vApp = InventoryUtils.get(gr, vAppVid);
      if (vApp != null) {
        // A vApp in a non-NORMAL condition is refreshed even when the skip flag, state or
        // freshness checks would drop it.
        if (vApp.getCondition() != null && vApp.getCondition() != Hierarchical.CONDITION.NORMAL) {
          return vApp;
        }
        if (jobService.shouldSkipInfrastructureRefresh()) {
          return null;
        }

        if (state != null && state.wasRefreshed(vAppVid)) {
          alerter.l7info("services.jobrunner.jo.action.vm.refresh.skip2", vApp.getName(), vApp.getUpdated());
          vApp = null;
        } else if (vApp.getUpdated() != null && vApp.getUpdated().plusMinutes(3).isAfterNow()) {
          alerter.l7info("services.jobrunner.jo.action.vm.refresh.skip", vApp.getName(), vApp.getUpdated());
          vApp = null;
        }
      }
    }
    return vApp;
  }

  private RunJobObjectActionResponse handleException(Job job, Vapp vApp, Exception e) {
    alerter.error(e);
    boolean canRetry = investigateVappRefreshException(job, vApp, e, getActivityType());
    return RunJobObjectActionResponse.failed(e).setCanRetry(canRetry);
  }

  /**
   * Describes the root cause of the exception against the given vApp and returns whether the job
   * object may retry. AUTHORIZATION and GENERIC are not retryable and CONNECTION is. Any other
   * type raises no event and returns false.
   */
  private boolean investigateVappRefreshException(Job job, Vapp vApp, Exception e, EventConstants.ACTIVITY activity) {
    boolean canRetry = false;
    Throwable cause = Utils.getRootCause(e);
    DescribeExceptionResponse response = hypervisorDiscoveryService.describeException(vApp, cause);
    // The one-element array lets the lambdas run by gr.write store the event they build.
    BasicEvent[] event = new BasicEvent[] {null};
    try {
      switch (response.getType()) {
        case AUTHORIZATION: {
          canRetry = false;
          if (vApp instanceof DiscoveryItemAware) {
            // The vApp is reattached inside the write so that its discovery item can be read for
            // the event.
            gr.write(() -> {
              Vapp localVapp = gr.reattach(vApp);
              DiscoveryItem di = ((DiscoveryItemAware) localVapp).getDiscoveryItem();
              event[0] = new EventError134(job, localVapp, di, eventRenderingService.describe(activity, job.getHvType()));
            });
          }
        }
        break;
        case CONNECTION: {
          canRetry = true;
          if (vApp instanceof DiscoveryItemAware) {
            gr.write(() -> {
              Vapp localVapp = gr.reattach(vApp);
              DiscoveryItem di = ((DiscoveryItemAware) localVapp).getDiscoveryItem();
              event[0] = new EventError132(job, localVapp, di, eventRenderingService.describe(activity, job.getHvType()));
            });
          }
        }
        break;
        case GENERIC: {
          canRetry = false;
          // The GENERIC event is built without reattaching and carries the discovery service's
          // description text.
          event[0] = new EventError3(job, vApp, eventRenderingService.describe(activity, job.getHvType()), response.getDescription());
        }
        break;
        default:
          break;
      }
    } catch (Throwable t) {
      alerter.error(t);
    }
    if (event[0] != null) {
      alerter.alarmError(EventConstants.SOURCE.JOB, event[0]);
    }
    return canRetry;
  }

}
