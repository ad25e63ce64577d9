package com.company.product.services.exportbackup.core.operations;

import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.features.repository.model.PluginNetworkFolder;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.call.ExportToCifsRequest;

import org.springframework.stereotype.Component;

/**
 * Exports recovery points into a CIFS (Windows) share: the request's path is the share address
 * with the folder (two backslashes, host, share, folder), opened with the request's username
 * (the user, or the domain, a backslash and the user) and password.
 */
@Component
public class ExportToCifsOperation extends AbstractExportToFolderOperation<ExportToCifsRequest> {

    @Override
    protected ExportBackupConstants.LOCATION getLocation() {
        return ExportBackupConstants.LOCATION.CIFS;
    }

    @Override
    protected PluginNetworkFolder getTargetShare(ExportToCifsRequest request) {
        String username = request.getUsername();
        String domain = null;
        if (username != null && username.indexOf('\\') > 0) {
            domain = username.substring(0, username.indexOf('\\'));
            username = username.substring(username.indexOf('\\') + 1);
        }
        return new PluginCifsFolder(request.getPath(), username, request.getPassword(), domain);
    }

    /**
     * The folder is part of the share address.
     */
    @Override
    protected String getTargetPath(ExportToCifsRequest request) {
        return "";
    }
}
