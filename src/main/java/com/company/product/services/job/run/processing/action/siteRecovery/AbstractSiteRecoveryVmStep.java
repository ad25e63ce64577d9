package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the site recovery item steps that work on the two machines of a failover or failback
 * item: the source VM a replication job protects and its replica. With a replication job object
 * found for the item (RunSiteRecoveryActionItems looks it up by the item's vid) both come from it;
 * without one, the item's own source and target stand for them.
 */
public abstract class AbstractSiteRecoveryVmStep extends AbstractActionItemRunAction {

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    protected JobObject getReplicationJobObject(RunSiteRecoveryActionItemRequest request) {
        JobObject jobObject = request.getActionItemContext() == null ? null : request.getActionItemContext().getReplicationJobObject();
        return jobObject == null ? null : gr.reattach(jobObject);
    }

    /**
     * The vid of the protected (original) VM of the item.
     */
    protected String getSourceVmVid(RunSiteRecoveryActionItemRequest request) {
        JobObject jobObject = getReplicationJobObject(request);
        if (jobObject != null) {
            return jobObject.getSourceVid();
        }
        return request.getSiteRecoveryObject().getSourceVid();
    }

    /**
     * The vid of the replica of the item: the replication job object's target, else the item's
     * target (set by the failover steps), else the item itself.
     */
    protected String getReplicaVmVid(RunSiteRecoveryActionItemRequest request) {
        JobObject jobObject = getReplicationJobObject(request);
        if (jobObject != null && jobObject.getTargetVid() != null) {
            return jobObject.getTargetVid();
        }
        SourceObject object = request.getSiteRecoveryObject();
        return object.getTargetVid() != null ? object.getTargetVid() : object.getSourceVid();
    }

    /**
     * The machine (VM, instance, AMI) of the vid, or null when the vid is no machine's or it is not
     * in the inventory.
     */
    protected VirtualMachine getVm(String vid) {
        if (!ValidationUtils.isValidVid(vid)) {
            return null;
        }
        Object item = InventoryUtils.get(gr, vid);
        return item instanceof VirtualMachine vm ? vm : null;
    }

    protected JobOptions getOptions(RunSiteRecoveryActionItemRequest request) {
        JobOptions options = request.getSiteRecoveryActionWithDetails() == null ? null : request.getSiteRecoveryActionWithDetails().getOptions();
        return options != null ? options : request.getJobRunContext().getJob().getJobOptions();
    }

    protected CommonConstants.HvType getHvType(RunSiteRecoveryActionItemRequest request) {
        return request.getSiteRecoveryActionWithDetails().getHvType();
    }
}
