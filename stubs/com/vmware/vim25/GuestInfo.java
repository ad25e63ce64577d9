// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** What VMware Tools report about the guest */
public class GuestInfo {

    private String toolsStatus;

    private String toolsVersionStatus;

    private String toolsRunningStatus;

    private String toolsVersion;

    private String guestId;

    private String guestFamily;

    private String guestFullName;

    private String hostName;

    private String ipAddress;

    private GuestNicInfo[] net;

    private GuestStackInfo[] ipStack;

    private GuestDiskInfo[] disk;

    private String guestState;

    public String getToolsStatus() {
        return toolsStatus;
    }

    public void setToolsStatus(String toolsStatus) {
        this.toolsStatus = toolsStatus;
    }

    public String getToolsVersionStatus() {
        return toolsVersionStatus;
    }

    public void setToolsVersionStatus(String toolsVersionStatus) {
        this.toolsVersionStatus = toolsVersionStatus;
    }

    public String getToolsRunningStatus() {
        return toolsRunningStatus;
    }

    public void setToolsRunningStatus(String toolsRunningStatus) {
        this.toolsRunningStatus = toolsRunningStatus;
    }

    public String getToolsVersion() {
        return toolsVersion;
    }

    public void setToolsVersion(String toolsVersion) {
        this.toolsVersion = toolsVersion;
    }

    public String getGuestId() {
        return guestId;
    }

    public void setGuestId(String guestId) {
        this.guestId = guestId;
    }

    public String getGuestFamily() {
        return guestFamily;
    }

    public void setGuestFamily(String guestFamily) {
        this.guestFamily = guestFamily;
    }

    public String getGuestFullName() {
        return guestFullName;
    }

    public void setGuestFullName(String guestFullName) {
        this.guestFullName = guestFullName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public GuestNicInfo[] getNet() {
        return net;
    }

    public void setNet(GuestNicInfo[] net) {
        this.net = net;
    }

    public GuestStackInfo[] getIpStack() {
        return ipStack;
    }

    public void setIpStack(GuestStackInfo[] ipStack) {
        this.ipStack = ipStack;
    }

    public GuestDiskInfo[] getDisk() {
        return disk;
    }

    public void setDisk(GuestDiskInfo[] disk) {
        this.disk = disk;
    }

    public String getGuestState() {
        return guestState;
    }

    public void setGuestState(String guestState) {
        this.guestState = guestState;
    }
}
