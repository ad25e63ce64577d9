package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.discovery.core.VcloudDiscoveryService;
import com.company.product.hypervisors.vcloud.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.job.run.action.job.state.VcloudRecoveryActionState;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The Cloud Director side of a vCloud recovery: composing the empty vApp a recovered vApp's VMs go into, and
 * importing a VM the data copy recovered on the backing vCenter into its vApp (through the program's Cloud Director
 * client), after which the VM is taken into the inventory as the source object's target.
 */
@Service
public class VcloudVappImportService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VcloudDiscoveryService vcloudDiscoveryService;

    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    /**
     * The name the recovered VM or vApp of the source object gets, as the job names it.
     */
    public String targetName(SourceObject sourceObject) throws Exception {
        return gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                SourceObject local = gr.reattach(sourceObject);
                Job job = local.getJob();
                BackupObject backup = InventoryUtils.getExisting(gr, local.getSourceVid());
                return (T) jobOperationUtilityService.createTargetObjectName(job.getType(),
                        job.getJobOptions() == null ? null : job.getJobOptions().getNamingType(), backup.getName(), local.getTargetName());
            }
        });
    }

    /**
     * Composes an empty vApp in the VDC and returns it as the inventory holds it after a refresh of its discovery item.
     */
    public Vapp composeVapp(VirtualDatacenter vdc, String name, String description) throws Exception {
        VcloudDiscoveryItem di = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) Hibernate.unproxy(gr.reattach(vdc).getDiscoveryItem());
            }
        });
        String uuid;
        try (VcloudService vcloud = VcloudUtils.createVcloudService(di)) {
            uuid = vcloud.composeVapp(vdc.getUuid(), name, description);
        }
        vcloudDiscoveryService.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
        Vapp vapp = gr.getByUuid(Vapp.class, uuid);
        if (vapp == null) {
            throw new JobRunnerException(Lang.get("services.inventory.cannot.find", name));
        }
        return vapp;
    }

    /**
     * Imports the VM the data copy of the source object recovered into the vApp, takes it into the inventory and
     * records it as the source object's target. Fails when the copy recovered no VM.
     */
    public VirtualMachine importRecoveredVm(VcloudRecoveryActionState state, SourceObject sourceObject, Vapp vapp) throws Exception {
        String sourceObjectVid = InventoryTypeService.toVid(sourceObject);
        String morId = state == null ? null : state.getRecoveredVmMorId(sourceObjectVid);
        if (morId == null) {
            throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "recovered VM of " + sourceObject.getSourceVid()));
        }
        String name = targetName(sourceObject);
        String[] ids = new String[2];
        VcloudDiscoveryItem di = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Vapp local = gr.reattach(vapp);
                ids[0] = local.getVirtualCenter().getVcloudUuid();
                ids[1] = local.getUuid();
                return (T) Hibernate.unproxy(local.getDiscoveryItem());
            }
        });
        try (VcloudService vcloud = VcloudUtils.createVcloudService(di)) {
            vcloud.importVmIntoExistingVapp(ids[0], ids[1], morId, name);
        }
        VirtualMachine vm = vcloudDiscoveryService.accountVirtualMachine(new AccountVirtualMachineRequest(morId, vapp)).getVirtualMachine();
        if (vm == null) {
            throw new JobRunnerException(Lang.get("services.inventory.cannot.find", name));
        }
        String vmVid = InventoryTypeService.toVid(vm);
        gr.write(() -> {
            SourceObject local = gr.reattach(sourceObject);
            local.setTargetVid(vmVid);
            local.applyEditChanges();
            gr.save(local);
        });
        state.removeRecoveredVmMorId(sourceObjectVid);
        return vm;
    }
}
