package com.company.product.services.exportbackup.core.operations;

import com.company.product.api.plugin.features.repository.model.PluginNetworkFolder;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.call.ExportToLocalRequest;

import org.springframework.stereotype.Component;

/**
 * Exports recovery points into a folder of the transporter of the repository that holds them; the
 * request's path is that folder.
 */
@Component
public class ExportToLocalOperation extends AbstractExportToFolderOperation<ExportToLocalRequest> {

    @Override
    protected ExportBackupConstants.LOCATION getLocation() {
        return ExportBackupConstants.LOCATION.LOCAL;
    }

    @Override
    protected PluginNetworkFolder getTargetShare(ExportToLocalRequest request) {
        return null;
    }

    @Override
    protected String getTargetPath(ExportToLocalRequest request) {
        return request.getPath();
    }
}
