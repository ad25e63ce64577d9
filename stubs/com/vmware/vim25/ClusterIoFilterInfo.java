// Stand-in for the VMware vSphere SDK (vim25 data object) used by the program; no registry serves the
// fork of the SDK the code is written against. Minimal: only the members the job run engine calls.
package com.vmware.vim25;

/** An I/O filter installed on a cluster and the last operation done with it. */
public class ClusterIoFilterInfo {

    private String id;
    private String name;
    private String version;
    private String opType;
    private String vibUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getVibUrl() {
        return vibUrl;
    }

    public void setVibUrl(String vibUrl) {
        this.vibUrl = vibUrl;
    }
}
