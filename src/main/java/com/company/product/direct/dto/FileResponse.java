package com.company.product.direct.dto;

import java.io.File;

/**
 * A file an RPC method returns for download. The router streams it and then calls
 * {@link #complete}, where a subclass may clean up (for example delete a temporary file).
 */
public class FileResponse {

    private final File file;

    public FileResponse(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * Called once the file was sent (or sending failed).
     *
     * @param success    whether the whole file was written to the response
     * @param wasDeleted whether the router already deleted the file
     */
    public void complete(boolean success, boolean wasDeleted) {
    }
}
