package com.company.product.api.services.globalsearch.dto.savepoint;

import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The details of a found recovery point: the point, its backup, and where it is kept (a repository, or the last tape cartridge it is on).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SavepointDetailResponse {

    private SavepointDto savepoint;
    private BackupObjectDto backupObject;
    private BackupRepositoryDto backupRepository;
    private TapeCartridgeDto tapeCartridge;
}
