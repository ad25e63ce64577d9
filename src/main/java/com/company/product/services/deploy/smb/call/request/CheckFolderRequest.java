/*
 * Pairs a host with one path for checkFolder, true only for an existing directory, and for
 * checkEmptyFolder, true for a missing path, a file or a directory without entries.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Does the folder (smb://host/share/path) exist (or is it empty)?
 */
public class CheckFolderRequest {

    private final HostInfo hostInfo;
    private final String path;

    public CheckFolderRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public String getPath() {
        return path;
    }
}
