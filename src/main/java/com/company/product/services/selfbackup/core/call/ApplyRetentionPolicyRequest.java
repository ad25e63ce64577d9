package com.company.product.services.selfbackup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Applies the self-backup retention to the given repositories; null targets means every
 * self-backup target.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ApplyRetentionPolicyRequest {

    private List<BackupRepository> targets;
}
