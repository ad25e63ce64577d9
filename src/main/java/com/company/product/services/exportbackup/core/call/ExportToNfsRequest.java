package com.company.product.services.exportbackup.core.call;

/**
 * Export to an NFS share; the path is the share address (host:/export[/folder]).
 */
public class ExportToNfsRequest extends ExportToFolderRequest {

    /**
     * Extra mount options passed to the NFS mount, null for the defaults.
     */
    private String advancedMountOptions;

    public String getAdvancedMountOptions() {
        return advancedMountOptions;
    }

    public void setAdvancedMountOptions(String advancedMountOptions) {
        this.advancedMountOptions = advancedMountOptions;
    }

    @Override
    public String toString() {
        return "ExportToNfsRequest{" +
                "\nadvancedMountOptions='" + advancedMountOptions + '\'' +
                "} " + super.toString();
    }
}
