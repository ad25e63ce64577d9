package com.company.product.services.exportbackup.core.operations;

import com.company.product.api.plugin.features.repository.model.PluginNetworkFolder;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.call.ExportToNfsRequest;

import org.springframework.stereotype.Component;

/**
 * Exports recovery points into an NFS share: the request's path is the share address with the
 * folder (host:/export[/folder]), mounted with default options. Only a Linux transporter writes to
 * NFS shares.
 */
@Component
public class ExportToNfsOperation extends AbstractExportToFolderOperation<ExportToNfsRequest> {

    @Override
    protected ExportBackupConstants.LOCATION getLocation() {
        return ExportBackupConstants.LOCATION.NFS;
    }

    @Override
    protected PluginNetworkFolder getTargetShare(ExportToNfsRequest request) {
        return new PluginNfsFolder(request.getPath(), null);
    }

    /**
     * The folder is part of the share address.
     */
    @Override
    protected String getTargetPath(ExportToNfsRequest request) {
        return "";
    }
}
