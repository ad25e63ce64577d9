package com.company.product.services.exportbackup.core.call;

/**
 * Export to an NFS share; the path is the share address (host:/export[/folder]).
 */
public class ExportToNfsRequest extends ExportToFolderRequest {

    @Override
    public String toString() {
        return "ExportToNfsRequest{} " + super.toString();
    }
}
