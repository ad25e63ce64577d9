package com.company.product.services.exportbackup.core.events.dto;

import com.company.product.services.exportbackup.ExportBackupConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Event parameter describing an export to a CIFS (Windows) share: the disk format and the target path.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CifsExportJsonDto {

    private ExportBackupConstants.FORMAT format;
    private String path;
}
