/*
 * Answers three questions for backups from storage snapshots: whether a VM qualifies and through
 * which array volume, how to record a VM snapshot's removal, and whether every source VM of a run
 * is a template. The qualification check collects the distinct datastores of the VM's config
 * location and disks. It then asks each storage device integration from the locator for a mapping
 * of that one datastore, and the first mapping decides. The methods share no state beyond the
 * injected services, and each runs in a read-only transaction.
 */
package com.company.product.hypervisors.vmware.storagesnapshot;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.volatiles.VmwareVolatileObjectServiceIntegration;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.BackupFromStorageSnapshotInfo;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The VMware side of backups from storage snapshots: a VM can be backed up from a storage snapshot when its disks lie
 * on one datastore that an array's volume holds (the datastore-to-volume mapping the arrays keep); the storage snapshot
 * is then attached on the host the VM runs on. The VM snapshots taken for it are VMware snapshots of the VM's discovery
 * item.
 */
@Component
public class VmwareStorageSnapshotServiceIntegration implements StorageSnapshotServiceIntegration {

    @Autowired
    private GenericResolver gr;

    /**
     * The alerter picked by this qualifier receives volatile-object errors, which are logged
     * rather than rethrown.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Override
    @Transactional(readOnly = true)
    public GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        // Callers must pass a VMware VM, because any other implementation of the interface fails
        // this cast.
        VirtualMachine vmwareVm = gr.reattach((VirtualMachine) vm);
        // Keying by datastore id makes a config location and disks on the same datastore count
        // once. For example, a config and two disks on datastore 7 give one entry.
        Map<Long, Datastore> datastores = new LinkedHashMap<>();
        if (vmwareVm.getConfigLocation() != null) {
            datastores.put(vmwareVm.getConfigLocation().getId(), vmwareVm.getConfigLocation());
        }
        for (VirtualDisk disk : vmwareVm.getVirtualDisks()) {
            if (disk.getDatastore() != null) {
                datastores.put(disk.getDatastore().getId(), disk.getDatastore());
            }
        }
        // No datastore at all also lands here: that is, no config location and no disk with a
        // datastore. A VM whose files are split across two datastores lands here too.
        if (datastores.size() != 1) {
            return GetSupportedStorageSnapshotResponse.notSupported("the files of " + vmwareVm.getName() + " do not lie on one datastore");
        }
        Datastore datastore = datastores.values().iterator().next();
        // Devices are asked in the locator's order, and the first one holding a mapping decides
        // even when its volume is inaccessible. Later devices are not consulted.
        for (StorageSnapshotDeviceServiceIntegration device : integrationLocatorService.getIntegrations(StorageSnapshotDeviceServiceIntegration.class).getIntegrations()) {
            Optional<StorageSnapshotVolume> mapping = device.getMappingByHypervisorStorageId(CommonConstants.HvType.VMWARE, datastore.getId());
            if (mapping.isPresent()) {
                StorageSnapshotVolume volume = mapping.get();
                if (!volume.isAccessible()) {
                    return GetSupportedStorageSnapshotResponse.notSupportedByStorageInaccessible(volume.getDeviceType(), InventoryTypeService.toVid(volume),
                            volume.getVolumeName(), InventoryTypeService.toVid(datastore), "the array of " + volume.getVolumeName() + " cannot be reached");
                }
                // The host MOR id tells where the storage snapshot gets attached. It is null when
                // the VM has no host.
                return GetSupportedStorageSnapshotResponse.supported(volume.getDeviceType(), InventoryTypeService.toVid(volume), volume.getVolumeName(),
                        InventoryTypeService.toVid(datastore), vmwareVm.getHost() == null ? null : vmwareVm.getHost().getMorId());
            }
        }
        // Reached when no device maps the datastore, including when no device integration exists
        // at all.
        return GetSupportedStorageSnapshotResponse.notSupported("the datastore " + datastore.getName() + " of " + vmwareVm.getName()
                + " lies on no array volume that can take snapshots");
    }

    /**
     * The VM snapshot is reported as the job's VMware snapshot of the VM's discovery item, as the volatile objects of
     * the VMware integration are kept.
     */
    @Override
    @Transactional(readOnly = true)
    public void reportRemovalSnapshotVolatileObject(Job job, com.company.product.services.hypervisor.interfaces.VirtualMachine vm, String snapshotId) {
        try {
            // The parent is the VM's discovery item, so the reattached VM must have one. The
            // snapshot is identified by the id exactly as given.
            volatileObjectService.reportRemoval(new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.VMWARE)
                    .setIntegrationObjectType(VmwareVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM)
                    .setParentIdentifier(((VirtualMachine) gr.reattach(vm)).getDiscoveryItem().getId().toString())
                    .setObjectType(VmwareConstants.TYPE.VMWARE_SNAPSHOT)
                    .setObjectIdentifier(snapshotId)
                    .setJob(job));
        } catch (VolatileObjectServiceException e) {
            // A failed report only raises an alert, and the caller is not told of it.
            alerter.error(e);
        }
    }

    /**
     * The source VMs are those of the run's storage snapshot; none (no storage snapshot) is not all templates.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isAllSourceVmTemplate(JobRunContext jobRunContext) {
        // With no recorded state, or a state with no VMs, the run does not count as all templates.
        BackupFromStorageSnapshotInfo info = jobRunContext.getActionState(BackupFromStorageSnapshotInfo.class);
        if (info == null || info.getVms().isEmpty()) {
            return false;
        }
        for (String vid : info.getVms().keySet()) {
            // A vid that resolves to nothing, or to something other than a VMware VM, ends the
            // check with false, just as a VM that is not a template does.
            if (!(InventoryUtils.get(gr, vid) instanceof VirtualMachine vm) || !vm.isVmTemplate()) {
                return false;
            }
        }
        return true;
    }
}
