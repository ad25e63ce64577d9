/*
 * Serves stored Cloud Director VMs to discovery and backup code. Lookups by discovery item,
 * storage policy, host and UUID read through the generic resolver. Changes to condition, power
 * state or presence are made inside gr.write on a reattached copy of the VM passed in.
 * refreshVmPowerState and destroyVm first read the VM's managed object id in its own read
 * transaction. They then open a connection to the vCenter that VcloudUtils resolves from the VM,
 * and close it when done. Each method that declares VirtualMachineServiceException wraps any
 * failure in it.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.ServiceInstance;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Cloud Director VMs: as stored, their power state read from the backing vCenter, their removal
 * there and in the inventory, and the metadata a VM backup records.
 */
@Service("VcloudVirtualMachineService")
public class VirtualMachineService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Scans every stored VM and compares discovery item ids rather than entities, so a detached di
     * instance still matches. VMs with no discovery item are skipped. di must not be null once any
     * VM has an item.
     */
    public List<VirtualMachine> getByDiscoveryItem(VcloudDiscoveryItem di) {
        List<VirtualMachine> result = new ArrayList<>();
        for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
            if (vm.getDiscoveryItem() != null && vm.getDiscoveryItem().getId().equals(di.getId())) {
                result.add(vm);
            }
        }
        return result;
    }

    /** The VMs with at least one disk on the storage policy. */
    public List<VirtualMachine> getAllByVdcStorageProfile(VdcStorageProfile profile) {
        // The LinkedHashSet keeps a VM that has several disks on the profile only once, in
        // first-seen order. For example, disks d1 and d2 in VM A and d3 in VM B give [A, B]. Disks
        // not installed in a VM are skipped.
        Set<VirtualMachine> result = new LinkedHashSet<>();
        for (VirtualDisk disk : gr.getMultipleByAttribute(VirtualDisk.class, null, "storageProfile", profile)) {
            if (disk.getInstalledInVm() != null) {
                result.add(disk.getInstalledInVm());
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Counts the VMs whose host attribute equals the given host, without returning them.
     */
    public Integer countByEsxHost(Host host) {
        return gr.getInstanceCount(VirtualMachine.class, null, "host", host);
    }

    /** The VMs of the request's discovery item, optionally only those with the given UUIDs. */
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws VirtualMachineServiceException {
        try {
            List<VirtualMachine> result = new ArrayList<>();
            // The scan runs in a read transaction, and its matches are collected into a list
            // declared outside the lambda.
            gr.read(() -> {
                for (VirtualMachine vm : gr.getAllSortedByName(VirtualMachine.class)) {
                    // A request with no discovery item applies no item filter. Otherwise, VMs
                    // without an item, or whose item id differs, are skipped.
                    if (request.getDiscoveryItem() != null && (vm.getDiscoveryItem() == null
                            || !vm.getDiscoveryItem().getId().equals(request.getDiscoveryItem().getId()))) {
                        continue;
                    }
                    // A null UUID collection means no UUID filter; an empty one matches no VM.
                    if (request.getUuids() != null && !request.getUuids().contains(vm.getUuid())) {
                        continue;
                    }
                    result.add(vm);
                }
            });
            return result;
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    public boolean exists(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            // Short-circuits to false for a null VM or an unsaved one with no id, without querying
            // the store.
            return vm != null && vm.getId() != null && gr.exists(VirtualMachine.class, vm.getId());
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    public boolean isRunning(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            // Reads the stored copy by id, so the answer is the last stored power state, not a
            // live vCenter read. A VM no longer stored gives false.
            VirtualMachine stored = gr.get(VirtualMachine.class, vm.getId());
            return stored != null && stored.isPoweredOn();
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /** Reads the VM's power state from its backing vCenter and stores it. */
    public void refreshVmPowerState(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            String morId = morId(vm);
            // The one-element array holds the connection so the finally block can close it when
            // createVm or the write fails. It stays null if connecting fails, and then nothing is
            // closed.
            ServiceInstance[] si = {null};
            try {
                si[0] = VcloudUtils.createServiceInstance(VcloudUtils.toVcenterHostInfo(gr, vm));
                com.vmware.vim25.mo.VirtualMachine raw = VcloudUtils.createVm(morId, si[0]);
                // The power state is read from vCenter inside the write. It is converted to the
                // stored form and time-stamped on the reattached copy, which is then saved.
                gr.write(() -> {
                    VirtualMachine local = gr.reattach(vm);
                    local.setPowerState(VcloudUtils.convertPowerState(raw.getRuntime().getPowerState()))
                            .setUpdated(DatetimeUtils.getCurrentDatetime());
                    gr.save(local);
                });
            } finally {
                if (si[0] != null) {
                    si[0].close();
                }
            }
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /** Powers the VM off and deletes it on its backing vCenter. */
    public void destroyVm(VirtualMachine vm) throws VirtualMachineServiceException {
        try {
            String morId = morId(vm);
            // The connection is closed by try-with-resources whether or not the tasks succeed.
            try (ServiceInstance si = VcloudUtils.createServiceInstance(VcloudUtils.toVcenterHostInfo(gr, vm))) {
                com.vmware.vim25.mo.VirtualMachine raw = VcloudUtils.createVm(morId, si);
                // Power-off is awaited but its outcome is not checked. Only the destroy task's
                // final state must equal success; any other state raises IllegalStateException,
                // which is wrapped below.
                raw.powerOffVM_Task().waitForTask();
                if (!TaskInfoState.SUCCESS.value().equals(raw.destroy_Task().waitForTask())) {
                    throw new IllegalStateException("The vCenter did not delete VM " + morId);
                }
            }
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Reattaches the VM in a read transaction to read its managed object id. The one-element array
     * passes the value out of the lambda.
     */
    private String morId(VirtualMachine vm) throws Exception {
        final String[] morId = {null};
        gr.read(() -> morId[0] = gr.reattach(vm).getMorId());
        return morId[0];
    }

    public void setCondition(VirtualMachine vm, Hierarchical.CONDITION condition, Alert alert) throws VirtualMachineServiceException {
        try {
            // When the VM is no longer stored, reattach yields null and nothing is written.
            gr.write(() -> {
                VirtualMachine local = gr.reattach(vm);
                if (local != null) {
                    local.setCondition(condition);
                    gr.save(local);
                }
            });
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Removes the VM (with its disks and NICs) from the inventory.
     *
     * @param now whether to flush the removal at once
     */
    public void remove(VirtualMachine vm, boolean now) throws VirtualMachineServiceException {
        try {
            gr.write(() -> {
                // A VM already gone from the store makes the removal a no-op rather than an error.
                VirtualMachine local = gr.reattach(vm);
                if (local == null) {
                    return;
                }
                if (now) {
                    gr.removeAndFlush(local);
                } else {
                    gr.remove(local);
                }
            });
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }

    /**
     * Builds a new VmMetadata from the job fields of the savepoint request plus the vApp UUID. The
     * protected policy is converted to the plugin constant enum through DtoHelperService.
     */
    public VmMetadata collectVmMetadata(CreateSavepointMetadataRequest request, String vappUuid) throws VirtualMachineServiceException {
        try {
            return new VmMetadata()
                    .setJobUuid(request.getJobUuid())
                    .setJobName(request.getJobName())
                    .setJobScheduleName(request.getJobScheduleName())
                    .setExpired(request.getExpired())
                    .setUseJobRetention(request.getUseJobRetention())
                    .setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
                            request.getProtectedPolicy()))
                    .setBackupEncryptionInfo(request.getBackupEncryptionInfo())
                    .setVappUuid(vappUuid);
        } catch (Throwable t) {
            throw new VirtualMachineServiceException(t);
        }
    }
}
