// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** A performance counter the host keeps */
public class PerfCounterInfo {

    private int key;

    private ElementDescription nameInfo;

    private ElementDescription groupInfo;

    private String rollupType;

    private Integer level;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public ElementDescription getNameInfo() {
        return nameInfo;
    }

    public void setNameInfo(ElementDescription nameInfo) {
        this.nameInfo = nameInfo;
    }

    public ElementDescription getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(ElementDescription groupInfo) {
        this.groupInfo = groupInfo;
    }

    public String getRollupType() {
        return rollupType;
    }

    public void setRollupType(String rollupType) {
        this.rollupType = rollupType;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
