/*
 * Builds the plugin job of a physical machine backup by choosing which of the machine's disks go
 * into it. The job object's component mappings are first split into mapped and skipped disk vids.
 * Each machine disk is then checked against those sets, and the disks kept, in the machine's
 * order, form the job's disk list.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The data copy of a physical machine backup: the agent on the machine backs its disks (those the job object maps,
 * else every supported one) up into the target repository.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractBackupDataCopyPhysical {

    public static final String BEAN_NAME = "PhysicalBackupDataCopy";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected BackupObject.SOURCE_TYPE getSourceType() {
        return BackupObject.SOURCE_TYPE.VM_BACKUP;
    }

    @Override
    protected PhysicalBackupJob createPluginJob(SourceObject sourceObject, PhysicalMachine machine) {
        // Mappings without a source vid are ignored; a vid that is both skipped and mapped is
        // dropped, because the skip test below comes first.
        Set<String> mapped = new HashSet<>();
        Set<String> skipped = new HashSet<>();
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (cm.getSourceVid() != null) {
                (cm.isSkipped() ? skipped : mapped).add(cm.getSourceVid());
            }
        }
        List<PboDisk> disks = new ArrayList<>();
        if (machine.getDisks() != null) {
            for (Disk disk : machine.getDisks()) {
                String vid = InventoryTypeService.toVid(disk);
                // A disk is dropped when flagged unsupported (a null flag counts as supported),
                // when skipped, or when some disks are mapped but not this one; e.g. mapped {A}
                // keeps only A, mapped {} keeps every supported disk that is not skipped.
                if (Boolean.FALSE.equals(disk.getSupported()) || skipped.contains(vid) || (!mapped.isEmpty() && !mapped.contains(vid))) {
                    continue;
                }
                // The first disk kept is marked root by its place in the machine's list, so if the
                // first disk is dropped the flag moves to the next one kept.
                disks.add(new PboDisk()
                        .setIdentifier(disk.getUuid())
                        .setName(disk.getName())
                        .setCapacityKb(disk.getCapacityInKb())
                        .setIsRoot(disks.isEmpty()));
            }
        }
        // The list may be empty when no disk passes or the machine lists none.
        return new PhysicalBackupJob().setDisks(disks);
    }
}
