/*
 * Holds the recovery parameters that FileRecoveryService fills in and sends as a script request.
 * Every setter returns this so calls can be chained, and the overrides of setDebug and setLogFile
 * narrow the return type so chaining keeps this subtype. The original-location and custom-location
 * fields are filled only for their own recovery type. Credentials are stored only in encoded form.
 */
package com.company.product.services.rts.file.recovery;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.rts.rts.core.recovery.ScriptRequest;

import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class RecoveryScriptRequest extends ScriptRequest
{
    private String recoveryType;
    private String overwriteBehaviour;
    private List<String> files;
    /**
     * Parallel to files: entry i is the type of file i.
     */
    private List<Integer> fileTypes;

    // for recovery to the original location
    private List<String> mounted;
    private List<String> mapping;

    // for recovery to a custom location
    private String location;
    private String path;
    private String credentials;

    public String getRecoveryType()
    {
        return recoveryType;
    }

    public RecoveryScriptRequest setRecoveryType(String recoveryType)
    {
        this.recoveryType = recoveryType;
        return this;
    }

    public String getOverwriteBehaviour()
    {
        return overwriteBehaviour;
    }

    public RecoveryScriptRequest setOverwriteBehaviour(String overwriteBehaviour)
    {
        this.overwriteBehaviour = overwriteBehaviour;
        return this;
    }


    public List<String> getMounted()
    {
        return mounted;
    }

    public RecoveryScriptRequest setMounted(List<String> mounted)
    {
        this.mounted = mounted;
        return this;
    }

    public List<String> getMapping()
    {
        return mapping;
    }

    public RecoveryScriptRequest setMapping(List<String> mapping)
    {
        this.mapping = mapping;
        return this;
    }

    public List<String> getFiles()
    {
        return files;
    }

    public RecoveryScriptRequest setFiles(List<String> files)
    {
        this.files = files;
        return this;
    }

    public List<Integer> getFileTypes()
    {
        return fileTypes;
    }

    public RecoveryScriptRequest setFileTypes(final List<Integer> fileTypes)
    {
        this.fileTypes = fileTypes;
        return this;
    }

    public String getLocation()
    {
        return location;
    }

    public RecoveryScriptRequest setLocation(String location)
    {
        this.location = location;
        return this;
    }

    public String getPath()
    {
        return path;
    }

    public RecoveryScriptRequest setPath(String path)
    {
        this.path = path;
        return this;
    }

    public String getCredentials()
    {
        return credentials;
    }

    public RecoveryScriptRequest setCredentials(Credential credentials)
    {
        this.credentials = convertToBase64(credentials.getUsername().replace('\\', '/'), credentials.getPassword());
        return this;
    }

    @Override
    public RecoveryScriptRequest setDebug(boolean debug)
    {
        // The cast is valid because the superclass setter returns this object.
        return (RecoveryScriptRequest) super.setDebug(debug);
    }

    @Override
    public RecoveryScriptRequest setLogFile(String logFile)
    {
        return (RecoveryScriptRequest) super.setLogFile(logFile);
    }

    /**
     * Builds a small JSON object with "user" and "key" fields and Base64-encodes it. getBytes()
     * here uses the platform default charset.
     */
    private String convertToBase64(String username, String password)
    {
        StringBuilder sb = new StringBuilder()
                .append("{\"user\":\"")
                .append(escapeSpecialChars(username))
                .append("\",\"key\":\"")
                .append(escapeSpecialChars(password))
                .append("\"}");

        byte[] bytesEncoded = Base64.encodeBase64(sb.toString().getBytes());
        return new String(bytesEncoded);
    }


}
