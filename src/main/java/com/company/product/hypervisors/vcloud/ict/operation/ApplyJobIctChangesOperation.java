/*
 * Extends the generic ICT handling for backup jobs by adding Cloud Director vApp structure; other
 * job types return right after the generic run. For each container whose source is a stored vApp,
 * it ensures the job has an object for the vApp. It then adds a child object for each of the
 * vApp's VMs not yet present, mapping every disk to the container's first target storage. All
 * changes are made on a reattached job and saved with one flush. Any failure becomes
 * IctServiceException, which rolls the transaction back.
 */
package com.company.product.hypervisors.vcloud.ict.operation;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.integration.operation.GenericApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Cloud Director variant of applying ICT changes to a job: in a backup job, a vApp source (a container) gets the
 * vApp as its job object, with the vApp's VMs as child job objects (each with its disks, backed up into the container's
 * repository); everything else as the generic operation.
 */
@Component("VcloudApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends GenericApplyJobIctChangesOperation {

    @Override
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modificationItems) throws IctServiceException {
        // The generic run goes first, so the vApp pass starts from the job as the generic changes
        // leave it.
        super.run(job, reason, modificationItems);
        if (job.getType() != Job.TYPE.BACKUP) {
            return;
        }
        try {
            Job localJob = gr.reattach(job);
            // Maps source vids to existing job objects, so a vApp already in the job is reused
            // rather than added again.
            Map<String, ? extends SourceObject> objects = getSourceVidToSourceObjectMapping(localJob.getObjects(), null);
            // New vApp objects take positions after the highest one in use. For example, with a
            // maximum of 4 the first new vApp gets 5.
            int lastPosition = getMaxPosition(localJob.getContainers(), localJob.getObjects());
            for (JobContainer container : localJob.getContainers()) {
                // The vid form is checked before loading. A vApp vid whose item is no longer
                // stored yields null, and that container is skipped.
                Object vapp = VcloudJobUtils.isVapp(container.getSourceVid()) ? InventoryUtils.get(gr, container.getSourceVid()) : null;
                if (!(vapp instanceof Vapp)) {
                    continue;
                }
                // the target storage of the container's items is its first target
                String targetStorageVid = container.getTargetVid().get(0);
                SourceObject jobObject = objects.get(container.getSourceVid());
                // A new vApp object carries only its name, position and target storage. The other
                // options are null or false.
                if (jobObject == null) {
                    jobObject = constructSourceObjectForVm(localJob, container, container.getSourceVid(), ++lastPosition,
                            ((Vapp) vapp).getName(), null, targetStorageVid, null, null, null, null, null, false, null, null);
                    addSourceObjectToParent(localJob, jobObject);
                }
                Map<String, ? extends SourceObject> children = getChildSourceVidToSourceObjectMapping(jobObject);
                // Child positions continue from the count of existing children. For example, two
                // children mean new VMs get 3 and 4.
                int position = children.size();
                for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.COLUMN_VAPP, vapp)) {
                    String vid = InventoryTypeService.toVid(vm);
                    // VMs that are already children are skipped, so running the operation again
                    // adds no duplicates.
                    if (children.containsKey(vid)) {
                        continue;
                    }
                    // Each new child uses the VM name as both target names and the container
                    // storage as both storage vids. Flags are zero, and app-aware and re-IP are
                    // off.
                    ChildJobObject child = new ChildJobObject()
                            .setPosition(++position)
                            .setSourceVid(vid)
                            .setTargetName(vm.getName())
                            .setTargetCurrentName(vm.getName())
                            .setTargetStorageVid(targetStorageVid)
                            .setTargetStorageCurrentVid(targetStorageVid)
                            .setFlags(0L)
                            .setAppAwareEnabled(false)
                            .setReipEnabled(false);
                    // Every disk is mapped NORMAL to the same storage and identified by its disk
                    // identifier.
                    for (VirtualDisk disk : vm.getVirtualDisks()) {
                        child.addNewComponentMapping(InventoryTypeService.toVid(disk), ComponentMapping.MAPPING_TYPE.NORMAL, targetStorageVid,
                                null, disk.getDiskIdentifier());
                    }
                    ((JobObject) jobObject).addChild(child);
                    // The child is linked both under the vApp object and in the job's own child
                    // list.
                    localJob.getChildObjects().add(child);
                    alerter.l7info(ictOperationUtilityService.createLogPrefixOptions(localJob), "services.ict.add.ict4",
                            vm.getName(), vid, ((Vapp) vapp).getName(), container.getSourceVid());
                }
            }
            // Saves all containers' additions in one flush, inside the same transaction as the
            // generic run.
            gr.saveAndFlush(localJob);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }
}
