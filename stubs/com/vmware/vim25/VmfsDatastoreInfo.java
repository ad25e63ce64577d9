// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** Name and location of a VMFS datastore, with the VMFS volume behind it */
public class VmfsDatastoreInfo extends DatastoreInfo {

    private HostVmfsVolume vmfs;

    public HostVmfsVolume getVmfs() {
        return vmfs;
    }

    public void setVmfs(HostVmfsVolume vmfs) {
        this.vmfs = vmfs;
    }
}
