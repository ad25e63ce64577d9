/*
 * Carries the target host and path, the bytes to write as a stream and an optional stop listener
 * to uploadFile. That method checks the listener once before copying, creates missing parent
 * folders, replaces any existing file and closes the stream.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Write the stream to the file (smb://host/share/path), creating its folder.
 */
public class UploadFileRequest {

    private final HostInfo hostInfo;
    private final String path;
    /**
     * uploadFile closes this stream, so a request can be uploaded only once.
     */
    private final InputStream inputStream;
    private final StopListener stopListener;

    public UploadFileRequest(HostInfo hostInfo, String path, InputStream inputStream, StopListener stopListener) {
        this.hostInfo = hostInfo;
        this.path = path;
        this.inputStream = inputStream;
        this.stopListener = stopListener;
    }

    /**
     * Uploads the text (UTF-8).
     */
    public UploadFileRequest(HostInfo hostInfo, String path, String content, StopListener stopListener) {
        // The whole text is encoded into memory at construction; a null content throws
        // NullPointerException here.
        this(hostInfo, path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), stopListener);
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
