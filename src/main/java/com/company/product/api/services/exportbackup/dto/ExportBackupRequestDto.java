package com.company.product.api.services.exportbackup.dto;

import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.call.ExportSourceRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The recovery points to export, the disk format, and the target folder or share (with the share's credentials for
 * CIFS).
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExportBackupRequestDto {

    private List<ExportSourceRequest> exportSources;
    private ExportBackupConstants.FORMAT format;
    private String path;
    private String username;
    private String password;
}
