/*
 * Pairs a host with one path for deleteFolder, which removes the folder and everything under it
 * and returns without error when the folder is missing.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Delete the folder (smb://host/share/path) with its content.
 */
public class DeleteFolderRequest {

    private final HostInfo hostInfo;
    private final String path;

    public DeleteFolderRequest(HostInfo hostInfo, String path) {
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
