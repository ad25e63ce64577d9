/*
 * Site recovery action item that, during failover of a VMware real-time replication job, detaches
 * the journal disks from the replica VM and can attach them again during cleanup. The main run
 * resolves the replication job object, its target VM and its job, and acts only while that job is
 * running as a VMware real-time replication. It then builds a VMware plugin, turns the replica's
 * discovery item into host info and asks the plugin's replication service to detach the disks. The
 * returned disk paths are kept in a field, and the cleanup run reads them to attach the same disks
 * back.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.realtimeReplication;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean its own instance, so the journal disk paths held
 * in the field are not shared with other instances.
 */
@Component("SiteRecoveryFailoverRealtimeReplicationDetachReplicaVm")
@Scope("prototype")
public class FailoverRealtimeReplicationDetachReplicaVm extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {
  @Autowired
  private RealtimeReplicationJobService realtimeReplicationJobService;
  @Autowired
  private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
  @Autowired
  private PluginService pluginService;
  /**
   * Paths returned by the last detach; the list starts empty and run replaces it rather than
   * appending, so cleanup on an instance whose run detached nothing attaches nothing.
   */
  List<String> journalDiskPaths = new ArrayList<>();

  @Override
  public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
    try {
      RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
      JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();
      replicationSourceObject = gr.reattach(replicationSourceObject);
      String targetVid = replicationSourceObject.getTargetVid();
      VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, targetVid);
      Job job = gr.reattach(replicationSourceObject.getJob());

      // Any other status, hypervisor or job type skips the plugin calls and still reports success;
      // for example, a stopped replication job leaves its disks untouched.
      if (job.getStatus()==Job.STATUS.RUNNING && job.getHvType() == CommonConstants.HvType.VMWARE && job.getType()==Job.TYPE.REAL_TIME_REPLICATION) {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        VmwareDiscoveryItem replicaDi = realtimeReplicationJobService.getVmwareDiscoveryItem(targetVm);
        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
        String vmMorId = targetVm.getMorId();
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
        DetachJournalDisksRequest detachJournalDisksRequest = new DetachJournalDisksRequest().setVmwareHypervisorHostInfo(replicaHostInfo).setVmMorId(vmMorId);
        // The detached paths are kept for runCleanupAfterMainRun, which passes this same list to
        // attachJournalDisks.
        journalDiskPaths = realtimeReplicationService.detachJournalDisks(detachJournalDisksRequest);
        alerter.l7info("vmware.real.time.replication.detach.journal.disks", new Object[]{vmMorId, journalDiskPaths});
      }
      return RunSiteRecoveryActionItemResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
    }
  }


  /**
   * Attaches the journal disks recorded by run back to the same replica VM. The lookups before the
   * try are not guarded, so their exceptions leave this method; failures inside the try are only
   * logged.
   */
  @Override
  public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(final RunSiteRecoveryActionItemRequest request) {
    RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
    JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();
    replicationSourceObject = gr.reattach(replicationSourceObject);
    String targetVid = replicationSourceObject.getTargetVid();
    JobObject jobObject = replicationSourceObject;
    Job job = gr.reattach(jobObject.getJob());

    try {
      if (job.getStatus()==Job.STATUS.RUNNING && job.getHvType() == CommonConstants.HvType.VMWARE && job.getType()==Job.TYPE.REAL_TIME_REPLICATION) {
        VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, targetVid);
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        VmwareDiscoveryItem replicaDi = realtimeReplicationJobService.getVmwareDiscoveryItem(targetVm);
        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
        String vmMorId = targetVm.getMorId();
        // The plugin and host info are built before this check, but the attach call is made only
        // when run recorded at least one path.
        if (!journalDiskPaths.isEmpty()) {
          RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
          AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest().setVmwareHypervisorHostInfo(replicaHostInfo).setVmMorId(vmMorId).setDisksPath(journalDiskPaths);
          realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);
          alerter.l7info("vmware.real.time.replication.attach.journal.disks", new Object[]{vmMorId, journalDiskPaths});
        }
      }
    } catch (Throwable e) {
      alerter.error(e);
    }
    // Cleanup reports success whether or not the attach worked, so errors show up only through the
    // alerter.
    return RunSiteRecoveryActionItemResponse.succeeded();
  }
}
