package com.company.product.services.rts.file.recovery;

import com.company.product.services.rts.rts.core.recovery.ScriptRequest;

/**
 * The parameters of the script listing a folder ({@code path}) on a machine through its agent.
 */
public class ListScriptRequest extends ScriptRequest<ListScriptRequest> {

    private String path;

    public String getPath() {
        return path;
    }

    public ListScriptRequest setPath(String path) {
        this.path = path;
        return this;
    }
}
