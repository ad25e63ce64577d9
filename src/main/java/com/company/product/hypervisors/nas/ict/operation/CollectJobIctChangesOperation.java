/*
 * Checks source objects of NAS backup jobs. The request is converted to a check request, the
 * inherited updateSourceItem produces one CheckResult, and postprocessCheckResponse folds it into
 * the response. The component hook overridden here verifies that each mapped folder still exists
 * on the file share. It fails the check with retry prohibited when a folder is missing. Only
 * backup jobs are supported; other parents or job types raise FeatureNotSupportedException,
 * wrapped in IctServiceException.
 */
package com.company.product.hypervisors.nas.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.nas.ict.events.EventIct44;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NasCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

  @Autowired
  private NasFileShareService nasFileShareService;

  @Override
  protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(
      RunIctOnSourceObjectRequest request) throws IctServiceException {
    try {
      RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
      Identifiable sourceObjectParent = request.getSourceObjectParent();

      if (!(sourceObjectParent instanceof Job)) {
        throw new FeatureNotSupportedException();
      }

      Job job = (Job) sourceObjectParent;
      List<CheckResult> checkResultList;
      switch (job.getType()) {
        case BACKUP:
          // The single result is wrapped in a list because postprocessCheckResponse takes a list
          // of results.
          checkResultList = CollectionUtils.arl(updateSourceItem(toCheckRequest(request), response));
          break;
        default:
          throw new FeatureNotSupportedException();
      }

      postprocessCheckResponse(response, checkResultList);
      return response;
    } catch (Throwable t) {
      throw new IctServiceException(t);
    }
  }

  @Override
  protected Class<? extends Enum> getValidTypeClass() {
    // Supplies NasConstants.TYPE as the enum class the inherited checks use for valid types.
    return NasConstants.TYPE.class;
  }

  @Override
  protected CheckResult updateSourceItemComponents(Job job, SourceObject sourceObject,
      SourceItem sourceItem, EventConstants.ACTIVITY activity, CommonConstants.HvType hvType,
      boolean isRunCheck) {
    if (jobService.shouldSkipInfrastructureRefresh()) {
      // No folder check is done here, and the method returns null, the same value as when every
      // folder exists.
      return null;
    }

    // Only check the component folders if the source item is accessible
    // and the flag corresponds to checking on a run
    if (isRunCheck && sourceItem.isAccessible()) {
      List<? extends ComponentMapping> componentMappings =
          sourceObject.getComponentMappings();
      for (ComponentMapping componentMapping : componentMappings) {
        // Each mapping's source identifier names a folder checked on the share behind the object's
        // source vid. The share is resolved again for every mapping.
        if (!nasFileShareService.isFolderExist(
            (NasFileShare) InventoryUtils.getExisting(gr, sourceObject.getSourceVid()),
            componentMapping.getSourceIdentifier())) {
          alerter.alarmError(
              EventConstants.SOURCE.ICT, new EventIct44(job, sourceItem, componentMapping.getSourceIdentifier(),
                  eventRenderingService.describe(activity, hvType, sourceObject.getSourceVid())));

          // The first missing folder ends the loop, so later mappings go unchecked and at most one
          // alarm is raised per call.
          return new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL,
              RunIctOnSourceObjectResponse.RETRY.PROHIBITED);
        }
      }
    }
    // Reached when the check is not for a run, the item is inaccessible, or all folders exist.
    return null;
  }
}
