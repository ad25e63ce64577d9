/*
 * Holds a host and any number of paths for deleteFile, which deletes them in order, skips missing
 * ones and stops at the first I/O failure.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Delete the files (smb://host/share/path each).
 */
public class DeleteFileRequest {

    private final HostInfo hostInfo;
    private final String[] paths;

    /**
     * Called with no paths, the array is empty and deleteFile does nothing.
     */
    public DeleteFileRequest(HostInfo hostInfo, String... paths) {
        this.hostInfo = hostInfo;
        this.paths = paths;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public String[] getPaths() {
        return paths;
    }
}
