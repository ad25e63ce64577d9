package com.company.product.services.job.run.processing.service.federated;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.loadBalancing.dto.TransporterLoad;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Scores the candidate members of a federated repository by one criterion; the member selector
 * keeps the top scorers of each criterion in turn.
 */
@Service
public class FederatedRepositoryPriorityCalculatorService {

    public enum POINT_PRIORITY_TYPE {
        /** the member that holds the backup chain of the object scores 1, the others 0 */
        BACKUP_CHAIN,
        /** fewer running tasks on the member's transporter score higher */
        CONCURRENT_TASK,
        /** more free space scores higher */
        SPACE,
        /** the lowest id wins, to make the choice deterministic */
        DEFAULT
    }

    @Autowired
    private FederatedRepositorySpaceUsageStatisticService spaceUsageStatisticService;

    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

    /**
     * @return candidate repository id -> points
     */
    public Map<Long, Long> calculatePriority(POINT_PRIORITY_TYPE type, PriorityCalculatorRequest request) {
        Map<Long, Long> points = new HashMap<>();
        for (BackupRepository candidate : request.getCandidates().values()) {
            points.put(candidate.getId(), score(type, candidate, request.getBackupObject()));
        }
        return points;
    }

    private long score(POINT_PRIORITY_TYPE type, BackupRepository candidate, BackupObject backupObject) {
        switch (type) {
            case BACKUP_CHAIN:
                Savepoint last = backupObject == null ? null : backupObject.getLastSavepoint();
                return last != null && Objects.equals(last.getActualRepositoryId(), candidate.getId()) ? 1L : 0L;
            case CONCURRENT_TASK:
                TransporterLoad load = candidate.getTransporterHost() == null ? null : transporterLoadManagerService.getSummary(candidate.getTransporterHost());
                return load == null ? 0L : -load.getTotalLoad();
            case SPACE:
                return spaceUsageStatisticService.getFreeSpace(candidate);
            case DEFAULT:
            default:
                return -candidate.getId();
        }
    }
}
