/*
 * Pairs a host with one path for checkFile, which answers true only when the path leads to a
 * regular file, and false for a folder or a missing path.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Does the file (smb://host/share/path) exist?
 */
public class CheckFileRequest {

    private final HostInfo hostInfo;
    private final String path;

    public CheckFileRequest(HostInfo hostInfo, String path) {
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
