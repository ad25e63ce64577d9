/*
 * Carries everything one script run needs: the agent session context, the resources to upload, the
 * ordered script requests, the overwrite behaviour, a path and whether scripts are kept. Each
 * setter and add method returns this, so a request is built by chaining calls. The two lists are
 * created on first access, so their getters never return null. The add methods append through
 * those getters, so items stay in the order they were added.
 */
package com.company.product.services.rts.rts.core.recovery;

import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.upload.UploadResource;

import java.util.ArrayList;
import java.util.List;

public class ExecuteRequest {

    private AgentSessionContext context;

    private List<UploadResource> uploadResourceList;

    private List<ScriptRequest> requestList;

    private FileRecoveryRequest.OVERWRITE_BEHAVIOUR overwriteBehaviour;

    private String path;

    private boolean keepScripts;

    public AgentSessionContext getContext() {
        return context;
    }

    public ExecuteRequest setContext(AgentSessionContext context) {
        this.context = context;
        return this;
    }

    /**
     * The list is created lazily, and the live list is returned, so callers can add to it directly
     * as well as through addUploadResource.
     */
    public List<UploadResource> getUploadResourceList() {
        if (null == uploadResourceList) {
            uploadResourceList = new ArrayList<>();
        }
        return uploadResourceList;
    }

    public ExecuteRequest addUploadResource(UploadResource resource) {
        getUploadResourceList().add(resource);
        return this;
    }

    /**
     * This is lazily created like the upload list. Script requests keep the order in which they
     * were added.
     */
    public List<ScriptRequest> getRequestList() {
        if (null == requestList) {
            requestList = new ArrayList<>();
        }
        return requestList;
    }

    public ExecuteRequest addScriptRequest(ScriptRequest request) {
        getRequestList().add(request);
        return this;
    }

    public String getPath() {
        return path;
    }

    public ExecuteRequest setPath(final String path) {
        this.path = path;
        return this;
    }

    public FileRecoveryRequest.OVERWRITE_BEHAVIOUR getOverwriteBehaviour() {
        return overwriteBehaviour;
    }

    public ExecuteRequest setOverwriteBehaviour(FileRecoveryRequest.OVERWRITE_BEHAVIOUR overwriteBehaviour) {
        this.overwriteBehaviour = overwriteBehaviour;
        return this;
    }

    public boolean isKeepScripts() {
        return keepScripts;
    }

    public ExecuteRequest setKeepScripts(boolean keepScripts) {
        this.keepScripts = keepScripts;
        return this;
    }
}
