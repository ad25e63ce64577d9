/*
 * A read-only file data source that remembers every input stream it opens, so closeAndKill can
 * close them all and then delete the file. Both methods lock the instance, and once it is closed
 * new stream requests fail.
 */
package com.company.product.services.notification.message.email.util;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import jakarta.activation.FileDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * DataSource to support attached file streaming from, and to be able to manually delete the
 * file and ensure it was already closed.
 */
public class AttachmentFileDataSource extends FileDataSource {
    /**
     * Streams opened and not yet closed; read and changed only under the instance lock.
     */
    private final List<FileInputStream> createdStreams = new ArrayList<>(2);
    private volatile boolean isClosed = false;

    public AttachmentFileDataSource(File attachmentTempFile) {
        super(attachmentTempFile);
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        if (this.isClosed) {
            throw new IOException("datasource is already closed");
        }
        FileInputStream fis = new FileInputStream(this.getFile());
        // Tracked so closeAndKill can close it even if the caller never does.
        this.createdStreams.add(fis);
        return fis;
    }

    @Override
    public OutputStream getOutputStream() {
        throw new FeatureNotSupportedException("cannot write to attachment file");
    }

    public synchronized boolean closeAndKill() {
        // Set first so any later getInputStream call fails instead of reopening a file about to be
        // deleted.
        this.isClosed = true;

        Iterator<FileInputStream> iterator = this.createdStreams.iterator();
        while (iterator.hasNext()) {
            FileInputStream fis = iterator.next();
            try {
                fis.close();
                // A stream whose close threw stays in the list.
                iterator.remove();
            } catch (IOException e) {
                // log and ignore
                e.printStackTrace();
            }
        }

        final File file = this.getFile();
        // Returns false instead of throwing when the file cannot be deleted.
        return FileUtils.deleteQuietly(file);
    }
}
