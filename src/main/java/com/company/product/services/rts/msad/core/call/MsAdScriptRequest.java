package com.company.product.services.rts.msad.core.call;

import com.company.product.services.rts.rts.core.recovery.ScriptRequest;

import java.util.List;

/**
 * The parameters of the Active Directory recovery script run on the recovery target through its
 * agent: the script {@code method} to run, the item ({@code path}) it acts on, the port of the mounted
 * backup's database ({@code mountPort}) and, to find the backup's files, the mounted disks
 * ({@code mapping}) and partitions ({@code mounted}).
 *
 * @param <T> the concrete request type
 */
public class MsAdScriptRequest<T extends MsAdScriptRequest<T>> extends ScriptRequest<T> {

    private String method;
    private String path;
    private int mountPort;
    private List<String> mapping;
    private List<String> mounted;

    public String getMethod() {
        return method;
    }

    public T setMethod(String method) {
        this.method = method;
        return me();
    }

    public String getPath() {
        return path;
    }

    public T setPath(String path) {
        this.path = path;
        return me();
    }

    public int getMountPort() {
        return mountPort;
    }

    public T setMountPort(int mountPort) {
        this.mountPort = mountPort;
        return me();
    }

    public List<String> getMapping() {
        return mapping;
    }

    public T setMapping(List<String> mapping) {
        this.mapping = mapping;
        return me();
    }

    public List<String> getMounted() {
        return mounted;
    }

    public T setMounted(List<String> mounted) {
        this.mounted = mounted;
        return me();
    }

    // Redeclared here so that a chain on a raw MsAdScriptRequest keeps this type.

    @Override
    public T setScriptName(String scriptName) {
        return super.setScriptName(scriptName);
    }

    @Override
    public T setLogFile(String logFile) {
        return super.setLogFile(logFile);
    }

    @Override
    public T setDebug(boolean debug) {
        return super.setDebug(debug);
    }
}
