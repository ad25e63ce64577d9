package com.company.product.direct.server.controller;

import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import lombok.Getter;
import lombok.Setter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a running RPC call knows about its origin: the request and response (an HTTP request, or
 * the RemoteCall of a call forwarded from an MSP), the caller's address and the uploaded files.
 */
public class CallMetadata {

    /** The HTTP request (WrappedHttpRequestImpl) or the RemoteCall of a forwarded call. */
    @Getter
    private final Object request;

    /** The HTTP response (WrappedHttpResponseImpl); null for a forwarded call. */
    @Getter
    private final Object response;

    /** The caller's address: the key of per-caller limits such as login lockouts. */
    @Getter
    private final String callIdentifier;

    /** The uploaded files as received, in upload order. */
    @Getter
    private List<UploadFileInfo> originalFiles = Collections.emptyList();

    /** Temporary file of each upload, with its original name, in upload order. */
    private final Map<File, String> fileNames = new LinkedHashMap<>();
    private final List<File> fileOrder = new ArrayList<>();

    /** The file name a downloaded result should get (set by the method or a remote tenant). */
    @Getter
    @Setter
    private String responseCustomFileName;

    public CallMetadata(Object request, Object response, String callIdentifier) {
        this.request = request;
        this.response = response;
        this.callIdentifier = callIdentifier;
    }

    public CallMetadata setOriginalFiles(List<UploadFileInfo> originalFiles) {
        this.originalFiles = originalFiles == null ? Collections.emptyList() : originalFiles;
        return this;
    }

    /** Records the temporary file an upload was saved to. */
    public void addFile(File file, String originalName) {
        fileNames.put(file, originalName);
        fileOrder.add(file);
    }

    /** The temporary files of the uploads, in upload order. */
    public List<File> getFiles() {
        return Collections.unmodifiableList(fileOrder);
    }

    /** The name the client gave an uploaded file; the file's own name when it was not uploaded. */
    public String getFileOriginalName(File file) {
        String name = fileNames.get(file);
        return name != null ? name : file.getName();
    }

    /** Orders uploaded files as they were uploaded; files not uploaded come last. */
    public int compareIndex(File a, File b) {
        return Integer.compare(indexOf(a), indexOf(b));
    }

    private int indexOf(File f) {
        int i = fileOrder.indexOf(f);
        return i < 0 ? Integer.MAX_VALUE : i;
    }
}
