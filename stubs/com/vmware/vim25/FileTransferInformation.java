// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** Where a guest file can be fetched over HTTPS */
public class FileTransferInformation {

    private GuestFileAttributes attributes;

    private long size;

    private String url;

    public GuestFileAttributes getAttributes() {
        return attributes;
    }

    public void setAttributes(GuestFileAttributes attributes) {
        this.attributes = attributes;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
