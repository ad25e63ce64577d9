/*
 * Adds VMware-specific behaviour to the abstract replication precondition check.
 * captureReplicaForgetContext resolves the journal-service transporter for a forgotten replica
 * from the request. onReplicaForgotten takes a transporter as its context and detaches the
 * forgotten VM's orphaned journal disks from it; when no transporter is given, it raises a warning
 * instead. Both hooks act only for real-time replication jobs whose replica is the VMware VM
 * model. isTargetLuDifferent compares the edited and current target locations after lifting
 * resource pools to their nearest non-pool parent.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForReplicationJob;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.ObjectUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so instances hold no state
 * across lookups.
 */
@Component(ReplicationEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class ReplicationEnforcePreconditions extends AbstractEnforcePreconditionsForReplicationJob {
   public static final String BEAN_NAME = "VmwareReplicationEnforcePreconditionsAfterLock";

   @Autowired
   private RealtimeReplicationJobService realtimeReplicationJobService;

   @Override
   protected TransporterHost captureReplicaForgetContext(
      RunJobObjectActionRequest request,
      Job job,
      VirtualMachine replica) {
      // Returning null means there is no transporter to use; the disk cleanup hook ignores such
      // jobs anyway.
      if (!isVmwareRtr(job, replica)) {
         return null;
      }
      return realtimeReplicationJobService.getJournalServiceTransporterForForgottenReplica(request);
   }

   @Override
   protected void onReplicaForgotten(
      RunJobObjectActionRequest request,
      Job job,
      VirtualMachine forgottenReplica,
      TransporterHost context) {
      if (!isVmwareRtr(job, forgottenReplica)) {
         return;
      }
      // Without a resolved transporter the orphaned journal disks cannot be detached, so a
      // placeholder warning is raised and the method returns without cleanup.
      if (context == null) {
         alerter.l7warn(
            "service.realtime.replication.transporter.orphan.journal.disks.incomplete",
            new Object[] {"transporter-unresolved", "", ""});
         return;
      }
      try {
         // The cast cannot fail, because isVmwareRtr has already checked the concrete VMware VM
         // type.
         realtimeReplicationJobService.detachOrphanedJournalDisksFromTransporter(
            (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) forgottenReplica,
            context);
      } catch (Throwable t) {
         // Every Throwable, Errors included, is only reported as a warning, so the method still
         // returns normally.
         alerter.warn(t);
      }
   }

   /**
    * A null replica yields false, since instanceof is false for null.
    */
   private boolean isVmwareRtr(Job job, VirtualMachine replica) {
      return job.getType() == Job.TYPE.REAL_TIME_REPLICATION &&
             replica instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
   }

   @Override
   protected boolean isTargetLuDifferent(SourceObject sourceObject) {
      // Without pending edit changes the target is treated as unchanged.
      if (sourceObject.hasEditChanges()) {
         // Equal target vids return early and skip both inventory lookups.
         if (ObjectUtils.safeEquals(sourceObject.getTargetLuVid(), sourceObject.getTargetLuCurrentVid())) {
            return false;
         }
         Hierarchical targetLu =
            (Hierarchical) InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
         Hierarchical targetCurrentLu = (Hierarchical) InventoryUtils.getExisting(
            gr, sourceObject.getTargetLuCurrentVid());
         // Lifting pools to their first non-resource-pool parent means a move between two pools
         // under the same parent compares as the same target, so the method returns false.
         if (targetLu instanceof ResourcePool) {
            targetLu = ((ResourcePool) targetLu).getFirstNonResourcePoolParent();
         }
         if (targetCurrentLu instanceof ResourcePool) {
            targetCurrentLu = ((ResourcePool) targetCurrentLu).getFirstNonResourcePoolParent();
         }
         return !InventoryUtils.isSame((Identifiable) targetLu, (Identifiable) targetCurrentLu);
      }
      return false;
   }
}
