/*
 * Names the files to read from one host. downloadFile returns each file's text at the same index
 * as its path, and downloadFileToOutputStream copies only the first file.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Read the files (smb://host/share/path each).
 */
public class DownloadFileRequest {

    private final HostInfo hostInfo;
    private final StopListener stopListener;
    private final String[] paths;

    /**
     * Leaves the stop listener null; because this form takes an array, paths listed one by one
     * need the other constructor, with a listener or null before them.
     */
    public DownloadFileRequest(HostInfo hostInfo, String[] paths) {
        this(hostInfo, null, paths);
    }

    public DownloadFileRequest(HostInfo hostInfo, StopListener stopListener, String... paths) {
        this.hostInfo = hostInfo;
        this.stopListener = stopListener;
        this.paths = paths;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public String[] getPaths() {
        return paths;
    }
}
