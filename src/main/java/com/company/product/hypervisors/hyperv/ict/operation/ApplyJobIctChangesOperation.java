/*
 * Applies the generic ICT changes, then, for recovery-VM jobs only, gives each source object that
 * has a savepoint and no virtual-disk mapping one NORMAL mapping per recovery-point disk whose
 * identifier matches a stored VirtualDisk UUID.
 */
package com.company.product.hypervisors.hyperv.ict.operation;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.integration.operation.GenericApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hyper-V variant of applying ICT changes to a job: a VM made from a backup gets the disks of its recovery point,
 * unless the object maps disks already, each named by the Hyper-V disk the backup read it from; everything else as
 * the generic operation.
 */
@Component("HypervApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends GenericApplyJobIctChangesOperation {

    @Override
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modificationItems) throws IctServiceException {
        // The generic changes run for every job type; if they throw, the method ends before any
        // mapping is added.
        super.run(job, reason, modificationItems);
        if (job.getType() != Job.TYPE.RECOVERY_VMS) {
            return;
        }
        // Objects are taken from the job returned by gr.reattach(job), and the mappings are added
        // to those objects.
        for (SourceObject jo : gr.reattach(job).getObjects()) {
            Object source = InventoryUtils.get(gr, jo.getSourceVid());
            // An explicit savepoint vid wins. Without one, a BackupObject source falls back to its
            // last savepoint, and any other source gives null, which skips the object. Example: no
            // savepoint vid and a BackupObject source give bo.getLastSavepoint().
            Savepoint savepoint = jo.getSavepointVid() != null ? InventoryUtils.get(gr, jo.getSavepointVid())
                    : source instanceof BackupObject bo ? bo.getLastSavepoint() : null;
            // One existing mapping whose source is a virtual disk marks the object as mapped. The
            // mappings added below point at virtual disks, so a second run over the same object
            // adds nothing.
            if (savepoint == null || jo.getComponentMappings().stream().anyMatch(cm -> InventoryTypeService.isVirtualDisk(cm.getSourceVid()))) {
                continue;
            }
            for (Disk disk : savepoint.getVirtualDisks()) {
                // A disk whose identifier matches no stored VirtualDisk UUID is skipped without a
                // mapping; a matched one also passes its identifier as the last mapping argument.
                VirtualDisk vmDisk = gr.getByUuid(VirtualDisk.class, disk.getIdentifier());
                if (vmDisk != null) {
                    jo.addNewComponentMapping(InventoryTypeService.toVid(vmDisk), ComponentMapping.MAPPING_TYPE.NORMAL, null, null,
                            disk.getIdentifier());
                }
            }
        }
    }
}
