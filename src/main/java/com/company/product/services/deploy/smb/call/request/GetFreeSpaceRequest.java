/*
 * Pairs a host with one path for getFreeSpace; the path need not exist, since the answer comes
 * from its nearest existing ancestor, or is 0 when no ancestor exists.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Free bytes on the share of the path (smb://host/share/path).
 */
public class GetFreeSpaceRequest {

    private final HostInfo hostInfo;
    private final String path;

    public GetFreeSpaceRequest(HostInfo hostInfo, String path) {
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
