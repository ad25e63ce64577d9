/*
 * Adapts a file uploaded over the socket to UploadFileInfo, exposing the action uuid as the field
 * name, the filename, and a stream over the stored bytes.
 */
package com.company.product.services.msp.shared.socket.dto;

import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SocketUploadStreamInfo implements UploadFileInfo {
    private String actionUuid;
    private byte[] bytes;
    private String filename;
    private InputStream inputStream;

    @Override
    public String getOriginalFilename() {
        return filename;
    }

    @Override
    public InputStream getStream() {
        // Built lazily and cached, so later calls return the same, possibly already read, stream;
        // with bytes also null, ByteArrayInputStream throws NullPointerException.
        if (inputStream == null) {
            inputStream = new ByteArrayInputStream(bytes);
        }
        return inputStream;
    }

    /**
     * Always throws, so content is reachable only through getStream.
     */
    public void transferTo(File targetFile) throws FeatureNotSupportedException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getFileUploadFieldName() {
        return actionUuid;
    }
}
