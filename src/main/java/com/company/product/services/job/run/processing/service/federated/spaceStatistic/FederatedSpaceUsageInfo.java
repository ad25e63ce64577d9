package com.company.product.services.job.run.processing.service.federated.spaceStatistic;

import com.company.product.services.backup.repository.model.BackupRepository;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Holds federated repository space statistics with moids
 */
@Setter @Accessors(chain = true) @Getter
public class FederatedSpaceUsageInfo {
    private BackupRepository backupRepository;
    private Long space;
    private Map<String, Long> spaceStatistics;

    /**
     * Initializes new space usage info
     *
     * @param backupRepository The backup repository info for
     * @return The info with filled data
     */
    public static FederatedSpaceUsageInfo initSpaceUsageInfo(BackupRepository backupRepository) {
        // Starts the total at zero and the map empty, because addSpace and removeSpace do
        // arithmetic on the total and use the map without null checks.
        FederatedSpaceUsageInfo spaceUsageInfo = new FederatedSpaceUsageInfo();
        spaceUsageInfo.setSpace(0L);
        spaceUsageInfo.setSpaceStatistics(new HashMap<>());
        spaceUsageInfo.setBackupRepository(backupRepository);

        return spaceUsageInfo;
    }

    /**
     * Adds space combined too total and backup point
     *
     * @param key The moid of backup point
     * @param space The space of this backup point
     */
    public synchronized void addSpace(String key, Long space) {

        // A backup point already present is ignored, even with a different size, so each point
        // adds to the total only once.
        if (spaceStatistics.containsKey(key)) {
            return;
        }

        spaceStatistics.put(key, space);

        // The total always equals the sum of the map values. A null space fails here after the key
        // has been stored.
        this.space += space;
    }

    /**
     * Removes space combined too total and backup point
     *
     * @param key The moid of backup point
     */
    public synchronized void removeSpace(String key) {
        Long space = spaceStatistics.get(key);

        if (space == null) {
            return;
        }

        // Unknown keys are skipped above, so the total never goes below the sum of the remaining
        // entries.
        this.space -= space;
        spaceStatistics.remove(key);
    }

    /**
     * Checks if any backup point saved to for this object
     */
    public boolean isEmpty() {
        return spaceStatistics.size() == 0;
    }

    @Override
    public synchronized String toString() {
        // Needs backupRepository to be set, or this throws a NullPointerException.
        return "FederatedSpaceUsageInfo {backupRepository='" +
                backupRepository.getName() + "(" + backupRepository.getId() +
                ")', space=" + space +
                ", spaceStatistics=" + spaceStatistics.toString() + "}";
    }

}
