/*
 * Supplies the Cloud Director specifics that AbstractTransporterSelectionService asks for: the
 * host a source is read from, the host a target is written to, the inventory objects around each,
 * and a host's parent vCenter. A VM resolves to its own host, and a vApp to the host of its first
 * VM that has one. A target resolves to itself if it is a host, or else to a host of its vCenter.
 * No proxy transporter is returned. selectAndLockTransportersForVapp builds one selection request
 * for a whole vApp, sized by the disks of all its VMs, and passes it to the base class's
 * selectAndLockTransporters.
 */
package com.company.product.hypervisors.vcloud.job.run.action.transporter;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterAware;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Transporter selection for Cloud Director: the ESXi hosts of the backing vCenters are where data
 * is read and written; a vApp is handled as one unit with the disks of all its VMs.
 */
@Service
public class VcloudTransporterSelectionService extends AbstractTransporterSelectionService {

    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        try {
            if (host instanceof Host h) {
                VirtualCenter vc = gr.reattach(h).getVirtualCenter();
                return vc == null ? new Identifiable[0] : new Identifiable[]{vc};
            }
            return new Identifiable[0];
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) {
        // Cloud Director and its vCenters are reached directly.
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        try {
            // A null source gives a null host, and so does any type other than a VM or vApp.
            Identifiable local = sourceObject == null ? null : gr.reattach(sourceObject);
            if (local instanceof VirtualMachine vm) {
                return vm.getHost();
            }
            // A vApp has no host of its own, so the first of its VMs with a host stands for all of
            // them, in the order the query returns. A vApp with no VM placed on a host gives null.
            if (local instanceof Vapp vapp) {
                for (VirtualMachine vm : vmsOf(vapp)) {
                    if (vm.getHost() != null) {
                        return vm.getHost();
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * A host of the target's vCenter: the target host itself, else the first accessible host of
     * the vCenter behind the target (a VDC, vApp or VM).
     */
    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        try {
            Identifiable local = targetLuObject == null ? null : gr.reattach(targetLuObject);
            if (local instanceof Host host) {
                return host;
            }
            // All hosts of the vCenter are loaded, and the first accessible one wins, else the
            // first one at all. For example, hosts [A inaccessible, B accessible] give B, [A
            // inaccessible] gives A, and no hosts give null.
            if (local instanceof VirtualCenterAware aware && aware.getVirtualCenter() != null) {
                List<Host> hosts = gr.getMultipleByAttribute(Host.class, null, "virtualCenter", aware.getVirtualCenter());
                for (Host host : hosts) {
                    if (host.isAccessible()) {
                        return host;
                    }
                }
                return hosts.isEmpty() ? null : hosts.get(0);
            }
            return null;
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        try {
            // The surrounding objects are collected from the inside out. A VM in vApp P of VDC D
            // gives [VM, P, D], a vApp alone gives [vApp, VDC], and null or any other type gives
            // an empty array.
            Identifiable local = sourceObject == null ? null : gr.reattach(sourceObject);
            List<Identifiable> result = new ArrayList<>();
            if (local instanceof VirtualMachine vm) {
                result.add(vm);
                // Falling through to the vApp branch with the VM's vApp adds the vApp and its VDC
                // after the VM.
                local = vm.getVapp();
            }
            if (local instanceof Vapp vapp) {
                result.add(vapp);
                if (vapp.getVdc() != null) {
                    result.add(vapp.getVdc());
                }
            }
            return result.toArray(new Identifiable[0]);
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) {
        // The target has no parent objects here; the array holds only the target itself, and a
        // null target gives an empty array.
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[]{targetLuObject};
    }

    /**
     * Selects and locks the transporters of a vApp job object: one source and one target
     * transporter for all the vApp's VMs, loaded with the disks of all of them.
     */
    public SelectAndLockTransportersResponse selectAndLockTransportersForVapp(RunJobObjectActionRequest request, String targetStorageVid) {
        JobObjectRunContext context = request.getContext();
        Job job = gr.reattach(context.getJob());
        SourceObject sourceObject = context.getSourceObject();
        // Disks are counted over every VM of the vApp, so the transporters are sized for the whole
        // vApp. A source that is not a vApp keeps a count of 0.
        int diskCount = 0;
        Identifiable source = InventoryUtils.get(gr, sourceObject.getSourceVid());
        if (source instanceof Vapp vapp) {
            for (VirtualMachine vm : vmsOf(vapp)) {
                diskCount += gr.getMultipleByAttribute(VirtualDisk.class, null, "installedInVm", vm).size();
            }
        }
        // The list holds only the single vApp job object.
        List<SourceObject> sourceObjects = new ArrayList<>();
        sourceObjects.add(sourceObject);
        // Both transporters are locked, and the disk count is raised to at least 1, so a vApp with
        // 0 disks asks for 1. The load result is looked up by the source object's vid in the
        // ManageTransporterLoadState on the parent run context.
        SelectAndLockTransportersRequest selection = new SelectAndLockTransportersRequest()
                .setSrcInfo(context.getSrcInfo())
                .setSourceObject(sourceObject)
                .setSourceObjects(sourceObjects)
                .setHvType(CommonConstants.HvType.VCLOUD)
                .setLockSourceTransporter(true)
                .setLockTargetTransporter(true)
                .setDiskCount(Math.max(1, diskCount))
                .setTransporterDetectionResponse(context.getParentContext().getActionState(TransporterDetectionResponse.class))
                .setTransporterLoadResult(context.getParentContext().getActionState(ManageTransporterLoadState.class).getSourceObjectToLoad()
                        .get(InventoryTypeService.toVid(sourceObject)))
                .setJob(job)
                .setJobType(job.getType())
                .setActivity(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()))
                .setTargetStorageVid(targetStorageVid);
        return selectAndLockTransporters(selection);
    }

    private List<VirtualMachine> vmsOf(Vapp vapp) {
        // The vApp's VMs are found through their vApp column and come back in the order the query
        // returns them.
        return gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.COLUMN_VAPP, vapp);
    }
}
