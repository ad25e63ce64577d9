/*
 * Holds the result of choosing a member repository inside a federated repository for one job
 * object. It records the federated parent, the chosen member, whether that member differs from the
 * previous one, and the ids of members already chosen, which later selections use as exclusions.
 * Lombok generates chained getters and setters. toString renders repositories by name and id for
 * log messages.
 */
package com.company.product.services.job.run.processing.action.jobObject.federated;

import com.company.product.services.backup.repository.model.BackupRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FederatedBackupState {
    private BackupRepository federatedRepository;
    private BackupRepository targetRepository;
    private boolean changeTargetMember;
    /**
     * Set to the backup object's uuid only when switching to a member that holds none of its
     * savepoints; null otherwise.
     */
    private String backupObjectUuidForEmptyMember;
    private List<Long> selectedRepositoryIdHistory;
    /* True if another target repository should be selected on retry */
    private boolean isRetryToSelectOtherTargetRepository;
    /* Remaining available members to select */
    private int availableMemberRemain = 0;

    /**
     * Creates the list on first use and ignores an id already present, so adding 7 twice leaves
     * [7]. Returns this so calls can be chained after setters.
     */
    public FederatedBackupState addSelectedRepositoryIdHistory(Long repositoryId) {
        if (selectedRepositoryIdHistory == null) {
            selectedRepositoryIdHistory = new ArrayList<>();
        }
        if (!selectedRepositoryIdHistory.contains(repositoryId)) {
            selectedRepositoryIdHistory.add(repositoryId);
        }
        return this;
    }

    /**
     * The default of 0, or any negative count, reports that no members remain.
     */
    public boolean hasAvailableMemberRemain() {
        return availableMemberRemain > 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FederatedBackupState").append(" {");
        sb.append("federatedRepository='").append(describeRepository(this.federatedRepository)).append("'");
        sb.append(", targetRepository='").append(describeRepository(this.targetRepository)).append("'");
        sb.append(", changeTargetMember=").append(changeTargetMember);
        sb.append(", backupObjectUuidForEmptyMember='").append(backupObjectUuidForEmptyMember).append("'");
        sb.append(", isRetryToSelectOtherTargetRepository=").append(isRetryToSelectOtherTargetRepository);
        sb.append(", availableMemberRemain=").append(availableMemberRemain);
        // A null history prints as the text null; otherwise the ids are comma-joined, e.g. [3, 9]
        // prints as 3, 9.
        sb.append(", selectedRepositoryIdHistory=").append(selectedRepositoryIdHistory == null ? "null" : selectedRepositoryIdHistory.stream().map(Object::toString).collect(Collectors.joining(", ")));
        sb.append("}");
        return sb.toString();
    }

    private static String describeRepository(BackupRepository repository) {
        // A repository named X with id 12 renders as X(12).
        return repository == null ? "null" : repository.getName() + "(" + repository.getId() + ")";
    }
}
