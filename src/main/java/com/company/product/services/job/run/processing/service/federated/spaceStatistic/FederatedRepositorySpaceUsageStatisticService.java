package com.company.product.services.job.run.processing.service.federated.spaceStatistic;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Keeps the space that running backups have reserved on the members of federated repositories,
 * so that parallel job objects do not all pick the member that looked emptiest. A reservation is
 * made when a job object selects its member and released when the job object's run ends.
 */
@Service
public class FederatedRepositorySpaceUsageStatisticService {

    /** repository id -> reserved space of the running job objects */
    private final Map<Long, FederatedSpaceUsageInfo> usage = new ConcurrentHashMap<>();

    /**
     * Reserves space on the member for one job object of the job run.
     */
    public void addSpaceForJobRun(String jobName, Job job, Identifiable sourceItem, BackupRepository repository, Long space) {
        usage.computeIfAbsent(repository.getId(), id -> FederatedSpaceUsageInfo.initSpaceUsageInfo(repository))
                .addSpace(key(job, sourceItem), space == null ? 0L : space);
    }

    /**
     * Releases what the job object reserved on the member.
     */
    public void removeSpaceForJobRun(String jobName, Job job, Identifiable sourceItem, @N BackupRepository repository) {
        if (repository == null) {
            return;
        }
        FederatedSpaceUsageInfo info = usage.get(repository.getId());
        if (info != null) {
            info.removeSpace(key(job, sourceItem));
        }
    }

    /**
     * Space reserved on the member by running job objects, in bytes.
     */
    public long getSpaceStatistic(BackupRepository repository) {
        FederatedSpaceUsageInfo info = usage.get(repository.getId());
        return info == null || info.getSpace() == null ? 0L : info.getSpace();
    }

    /**
     * Free space of the member less the space reserved by running job objects, never below zero.
     */
    public long getFreeSpace(BackupRepository repository) {
        return Math.max(0L, repository.getFreeSpace() - getSpaceStatistic(repository));
    }

    /**
     * The space a backup of the source item needs on the target: the full size of the last backup
     * for a full backup. An incremental backup cannot be sized in advance and needs no reservation
     * beyond the repository's minimum free space.
     */
    public long calculateRequireSpace(Identifiable sourceItem, @N BackupObject targetBackupObject, boolean fullBackup) {
        if (!fullBackup || targetBackupObject == null) {
            return 0L;
        }
        Savepoint last = targetBackupObject.getLastSavepoint();
        return last == null || last.getFullSize() == null ? 0L : last.getFullSize();
    }

    private static String key(Job job, Identifiable sourceItem) {
        return job.getId() + ":" + InventoryTypeService.toVid(sourceItem);
    }
}
