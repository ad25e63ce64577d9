package com.company.product.direct.server.controller.interfaces;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file uploaded with an RPC call (an HTTP multipart part, or a file forwarded to a remote tenant).
 */
public interface UploadFileInfo {

    /** The file name the client sent. */
    String getOriginalFilename();

    /** The content. */
    InputStream getStream() throws IOException;

    /** The name of the form field that carried the file. */
    String getFileUploadFieldName();
}
