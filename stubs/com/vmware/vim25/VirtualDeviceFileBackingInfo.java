// Stand-in for the VMware vSphere SDK (vim25 data object) used by the program; no registry serves the
// fork of the SDK the code is written against. Minimal: only the members the job run engine calls.
package com.vmware.vim25;

/** A device backed by a file on a datastore, e.g. "[ds1] vm1/vm1.vmdk". */
public class VirtualDeviceFileBackingInfo extends VirtualDeviceBackingInfo {

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
