package com.company.product.services.job.management.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Changes to single source objects of a job made while the job runs: their runtime state (for
 * example the state of a flash-booted VM) and their source when the VM they protect is replaced.
 */
@Service
public class JobObjectService {

    @Autowired
    private GenericResolver gr;

    /**
     * Sets the runtime status of the object, creating its runtime info on first use.
     */
    public void updateJobObjectRuntimeStatus(JobObject jobObject, JobObjectRuntimeInfo.STATUS status)
            throws JobObjectServiceException {
        try {
            gr.write(() -> {
                JobObject localJobObject = gr.reattach(jobObject);
                JobObjectRuntimeInfo runtimeInfo = localJobObject.getJobObjectRuntimeInfo();
                if (runtimeInfo == null) {
                    runtimeInfo = new JobObjectRuntimeInfo();
                    localJobObject.setJobObjectRuntimeInfo(runtimeInfo);
                }
                runtimeInfo.setStatus(status);
                gr.save(localJobObject);
            });
        } catch (Throwable t) {
            throw new JobObjectServiceException(t);
        }
    }

    /**
     * Points the object's component mappings at the components of another VM that stands for the
     * same machine (for example the primary VM of a fault tolerance pair). Components are matched by
     * their identifier; mappings whose component the VM lacks are left as they are. The object's
     * own source vid stays, so that the job keeps its object.
     */
    public void updateJobObject(SourceObject sourceObject, VirtualMachine newSourceVm) throws JobObjectServiceException {
        try {
            gr.write(() -> {
                SourceObject localObject = gr.reattach(sourceObject);
                VirtualMachine localVm = gr.reattach(newSourceVm);

                Map<String, String> identifierToVid = new HashMap<>();
                if (localVm.getVirtualDisks() != null) {
                    for (VmVirtualDisk disk : localVm.getVirtualDisks()) {
                        identifierToVid.put(disk.getDiskIdentifier(), InventoryTypeService.toVid((Identifiable) disk));
                    }
                }
                if (localVm.getVirtualNics() != null) {
                    for (VmVirtualNic nic : localVm.getVirtualNics()) {
                        identifierToVid.put(nic.getNicIdentifier(), InventoryTypeService.toVid((Identifiable) nic));
                    }
                }

                if (localObject.getComponentMappings() != null) {
                    for (ComponentMapping mapping : localObject.getComponentMappings()) {
                        String newVid = identifierToVid.get(mapping.getSourceIdentifier());
                        if (newVid != null) {
                            mapping.setSourceVid(newVid);
                        }
                    }
                }
                gr.save(localObject);
            });
        } catch (Throwable t) {
            throw new JobObjectServiceException(t);
        }
    }
}
