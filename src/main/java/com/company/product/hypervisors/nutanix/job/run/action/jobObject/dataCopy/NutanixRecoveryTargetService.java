package com.company.product.hypervisors.nutanix.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The target side of the Nutanix AHV recoveries (from a repository or from tape): the cluster and storage container a
 * job object recovers its machine into, and the machine the plugin reports, made the object's target.
 */
@Service
public class NutanixRecoveryTargetService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private NutanixDiscoveryService nutanixDiscoveryService;

    /**
     * The VM the object targets, or null when it recovers into a new one. Runs in a read transaction.
     */
    public VirtualMachine getTargetVm(SourceObject jobObject) {
        return InventoryUtils.get(gr, jobObject.getTargetVid()) instanceof VirtualMachine vm ? vm : null;
    }

    /**
     * The cluster of the object's target location (a cluster, or a host of it), else the cluster of the VM the object
     * targets. Runs in a read transaction.
     */
    public NutanixCluster getTargetCluster(SourceObject jobObject, VirtualMachine targetVm) {
        Object targetLu = jobObject.getTargetLuVid() == null ? null : InventoryUtils.get(gr, jobObject.getTargetLuVid());
        if (targetLu instanceof NutanixCluster cluster) {
            return cluster;
        }
        if (targetLu instanceof NutanixHost host) {
            return host.getCluster();
        }
        return targetVm == null ? null : targetVm.getCluster();
    }

    /**
     * The uuid of the storage container the object names for its disks, or null when the plugin chooses.
     */
    public String getTargetStorageContainer(SourceObject jobObject) {
        Object storage = jobObject.getTargetStorageVid() == null ? null : InventoryUtils.get(gr, jobObject.getTargetStorageVid());
        return storage instanceof StorageContainer container ? container.getUuid() : null;
    }

    /**
     * The Prism address of the cluster, through its discovery item.
     */
    public static String toPluginCluster(NutanixCluster cluster) {
        return cluster.getDiscoveryItem() == null ? cluster.getName() : cluster.getDiscoveryItem().getHost();
    }

    /**
     * Makes the machine the plugin reported the object's target (refreshing the cluster's discovery item when the
     * inventory does not know it yet) and applies the object's pending edit changes. A run stopped before the
     * machine was made records nothing.
     */
    public void accountRecoveredVm(String vmUuid, SourceObject sourceObject, boolean stopped) throws JobRunnerException {
        if (vmUuid == null) {
            if (stopped) {
                return;
            }
            throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "recovered VM of " + sourceObject.getSourceVid()));
        }
        try {
            VirtualMachine vm = gr.getByUuid(VirtualMachine.class, vmUuid);
            if (vm == null) {
                NutanixDiscoveryItem targetDi = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        SourceObject local = gr.reattach(sourceObject);
                        NutanixCluster cluster = getTargetCluster(local, getTargetVm(local));
                        NutanixDiscoveryItem di = cluster == null ? null : cluster.getDiscoveryItem();
                        // loaded here: the refresh reads it after this session closed
                        gr.initialize(di);
                        return (T) di;
                    }
                });
                if (targetDi != null) {
                    // discovers the VMs the cluster has now, the recovered one among them
                    nutanixDiscoveryService.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(targetDi));
                    vm = gr.getByUuid(VirtualMachine.class, vmUuid);
                }
            }
            if (vm == null) {
                throw new JobRunnerException(Lang.get("services.inventory.cannot.find", vmUuid));
            }
            String vmVid = InventoryTypeService.toVid(vm);
            gr.write(() -> {
                SourceObject local = gr.reattach(sourceObject);
                local.setTargetVid(vmVid);
                local.applyEditChanges();
                gr.save(local);
            });
            sourceObject.setTargetVid(vmVid);
        } catch (JobRunnerException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }
}
