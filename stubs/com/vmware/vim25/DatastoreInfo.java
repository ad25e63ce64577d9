// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** Name and location of a datastore */
public class DatastoreInfo {

    private String name;

    private String url;

    private long freeSpace;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }
}
