/*
 * All of run's work happens in one gr.write lambda. It reattaches the job object, fills its empty
 * target fields from the replica's OriginalInfo, clears a target VM that no longer resolves, and
 * checks that a place to fail back to remains. Since the lambda returns nothing, it reports the
 * missing item through a one-element array that is read after the write. Fields the job object
 * already has are never overwritten.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Sets up what a VMware failback returns to, from the original info the replica keeps: the resource pool or host,
 * the datastore and the folder (where the job object names none) and the original VM as the target. A target VM
 * that is gone is dropped, and the failback makes a new one at the original place. A failback with neither a place
 * nor a VM to go back to cannot run.
 */
@Component(FailbackInitJobObject.BEAN_NAME)
@Scope("prototype")
public class FailbackInitJobObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "VmwareFailbackInitJobObject";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK, Job.TYPE.SITE_RECOVERY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = context.getSourceObject();
            // A one-element array is used because a lambda can only capture effectively final
            // locals but may still write into an array element.
            String[] missing = new String[1];
            gr.write(() -> {
                SourceObject local = gr.reattach(sourceObject);
                // In a failback the job object's source is the replica, which holds the original
                // info.
                VirtualMachine replica = InventoryUtils.getExisting(gr, local.getSourceVid());
                OriginalInfo original = replica.getOriginalInfo();
                // Without original info, only the target fields already set on the job object
                // decide whether the failback can run.
                if (original != null) {
                    if (local.getTargetLuVid() == null) {
                        local.setTargetLuVid(original.getLuVid());
                    }
                    if (local.getTargetStorageVid() == null) {
                        local.setTargetStorageVid(original.getStorageVid());
                    }
                    if (local.getTargetVmFolderVid() == null) {
                        local.setTargetVmFolderVid(original.getFolderVid());
                    }
                    if (local.getTargetVid() == null) {
                        local.setTargetVid(original.getVid());
                    }
                }
                // A target id that no longer resolves to a VM, for example because the original VM
                // was deleted after failover, is cleared so that a new VM is made.
                if (local.getTargetVid() != null && !(InventoryUtils.get(gr, local.getTargetVid()) instanceof VirtualMachine)) {
                    alerter.info("the VM " + local.getTargetVid() + " a failback of " + replica.getName() + " returns to is gone, a new one is made");
                    local.setTargetVid(null);
                }
                Object targetLu = local.getTargetLuVid() == null ? null : InventoryUtils.get(gr, local.getTargetLuVid());
                // A place is a target lu that resolves to a host, resource pool or cluster, or a
                // surviving target VM. An lu id that resolves to anything else does not count.
                boolean hasPlace = targetLu instanceof EsxHost || targetLu instanceof ResourcePool || targetLu instanceof Cluster
                        || local.getTargetVid() != null;
                if (!hasPlace) {
                    // The message names the lu id when one was set but could not be used, and the
                    // replica's name when no lu was set at all.
                    missing[0] = local.getTargetLuVid() == null ? replica.getName() : local.getTargetLuVid();
                }
                // The job object is saved even when the check failed, so the fields filled above
                // persist.
                gr.save(local);
            });
            if (missing[0] != null) {
                // A failback with no place is not retried, since the same inventory would give the
                // same answer.
                return RunJobObjectActionResponse.failed(Lang.get("services.inventory.cannot.find", missing[0])).setCanRetry(false);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
