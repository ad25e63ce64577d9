/*
 * Bundles the target backup object, source item, candidate map and excluded ids that the priority
 * calculator scores each round. The constructor stores the given map and list references rather
 * than copies, so changes made by the selector show through. Lombok generates chained getters and
 * setters.
 */
package com.company.product.services.job.run.processing.service.federated;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class PriorityCalculatorRequest {

    public PriorityCalculatorRequest(BackupObject backupObject, Identifiable sourceItem, Map<Long, BackupRepository> candidates, List<Long> excludedRepositoryIds) {
        this.backupObject = backupObject;
        this.sourceItem = sourceItem;
        this.candidates = candidates;
        this.excludedRepositoryIds = excludedRepositoryIds;
    }

    private BackupObject backupObject;
    private Identifiable sourceItem;
    private Map<Long, BackupRepository> candidates;
    private List<Long> excludedRepositoryIds;
}
