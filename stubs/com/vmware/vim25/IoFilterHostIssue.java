// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** Installation problems of an I/O filter on one host */
public class IoFilterHostIssue {

    private ManagedObjectReference host;

    private LocalizedMethodFault[] issue;

    public ManagedObjectReference getHost() {
        return host;
    }

    public void setHost(ManagedObjectReference host) {
        this.host = host;
    }

    public LocalizedMethodFault[] getIssue() {
        return issue;
    }

    public void setIssue(LocalizedMethodFault[] issue) {
        this.issue = issue;
    }
}
