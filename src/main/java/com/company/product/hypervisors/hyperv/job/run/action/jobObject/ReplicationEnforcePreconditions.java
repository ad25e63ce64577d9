package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForReplicationJob;
import com.company.product.utils.ObjectUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Preconditions of a Hyper-V replication once its resources are locked: ICT runs, a replica gone
 * from the host is forgotten, and a replica whose target host the user changed is removed so the
 * next copy makes it anew on the new host.
 */
@Component(ReplicationEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class ReplicationEnforcePreconditions extends AbstractEnforcePreconditionsForReplicationJob {

    public static final String BEAN_NAME = "HypervReplicationEnforcePreconditionsAfterLock";

    /**
     * True for an edited object whose new target location is on another Hyper-V host than the
     * current one (a folder of the same host is the same target).
     */
    @Override
    protected boolean isTargetLuDifferent(SourceObject sourceObject) {
        if (!sourceObject.hasEditChanges()
                || ObjectUtils.safeEquals(sourceObject.getTargetLuVid(), sourceObject.getTargetLuCurrentVid())) {
            return false;
        }
        HypervHost target = toHost(InventoryUtils.get(gr, sourceObject.getTargetLuVid()));
        HypervHost current = toHost(InventoryUtils.get(gr, sourceObject.getTargetLuCurrentVid()));
        if (target == null || current == null) {
            return target != current;
        }
        return !InventoryUtils.isSame((Identifiable) target, (Identifiable) current);
    }

    private static HypervHost toHost(Object targetLu) {
        if (targetLu instanceof HypervHost host) {
            return host;
        }
        if (targetLu instanceof Path path) {
            return path.getHost();
        }
        return targetLu instanceof VirtualMachine vm ? vm.getHost() : null;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.INIT;
    }
}
