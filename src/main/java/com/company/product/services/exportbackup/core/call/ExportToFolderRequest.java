/*
 * Common base for exports to a folder, holding the list of sources, the output format and the
 * destination path. The async flag and the success and failure callbacks the service calls come
 * from the AsyncSupportedRequest hierarchy. Unlike the CIFS subclass's setters, these return void,
 * so they cannot be chained.
 */
package com.company.product.services.exportbackup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.utils.CommonUtils;

import java.util.List;

public abstract class ExportToFolderRequest extends AsyncSupportedRequest {
    private List<ExportSourceRequest> exportSources;
    private ExportBackupConstants.FORMAT format;
    private String path;

    public List<ExportSourceRequest> getExportSources() {
        return exportSources;
    }

    public void setExportSources(List<ExportSourceRequest> exportSources) {
        this.exportSources = exportSources;
    }

    public ExportBackupConstants.FORMAT getFormat() {
        return format;
    }

    public void setFormat(ExportBackupConstants.FORMAT format) {
        this.format = format;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Sources are rendered with CommonUtils.toString, then the parent class's string is appended.
     */
    @Override
    public String toString() {
        return "ExportToFolderRequest{" +
                "\nexportSources=" + CommonUtils.toString(exportSources) +
                ",\n format=" + format +
                ",\n path='" + path + '\'' +
                "} " + super.toString();
    }
}
