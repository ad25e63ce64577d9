/*
 * Pairs a host with one path for createFile, which makes missing parent folders and opens the file
 * for writing, and for createEmptyFile, which leaves it zero bytes long.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Create (or truncate) the file (smb://host/share/path).
 */
public class CreateFileRequest {

    private final HostInfo hostInfo;
    private final String path;

    public CreateFileRequest(HostInfo hostInfo, String path) {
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
