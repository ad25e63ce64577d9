package com.company.product.services.exportbackup.core.call;

/**
 * Export to a folder on the transporter of the repository that holds the backups.
 */
public class ExportToLocalRequest extends ExportToFolderRequest {

    @Override
    public String toString() {
        return "ExportToLocalRequest{} " + super.toString();
    }
}
