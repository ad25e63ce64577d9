package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Detects the transporters available for the objects of a VMware failback action before its items run.
 */
@Component("SiteRecoveryVmwareFailbackDetectTransporterAvailability")
@Scope("prototype")
public class SiteRecoveryVmwareFailbackDetectTransporterAvailability extends AbstractDetectTransporterAvailability {

    /**
     * The objects the action processes: those the run selected, else all of the action's.
     */
    @Override
    List<? extends SourceObject> getSourceObjects(RunSiteRecoveryActionRequest request) {
        List<SourceObject> selected = request.getActionRunContext().getActionObjects();
        return selected != null ? selected : new ArrayList<>(request.getSiteRecoveryActionWithDetails().getObjects());
    }
}
