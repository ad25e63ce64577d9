// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** The problems of the last I/O filter operation on a cluster */
public class IoFilterQueryIssueResult {

    public String opType;

    private IoFilterHostIssue[] hostIssue;

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public IoFilterHostIssue[] getHostIssue() {
        return hostIssue;
    }

    public void setHostIssue(IoFilterHostIssue[] hostIssue) {
        this.hostIssue = hostIssue;
    }
}
