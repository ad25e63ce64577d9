package com.company.product.api.services.backup.dto;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Whether a backup (or one of its recovery points) can be removed: the jobs and items that block
 * or own it, and whether the settings allow removing backups still used by a job.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CheckBackupObjectResponseDto {

    private OperationCheckResponseDto check;
    private boolean canRemoveBackupObjectsUsedByJob;

    public CheckBackupObjectResponseDto(OperationCheckResponseDto check) {
        this.check = check;
    }
}
