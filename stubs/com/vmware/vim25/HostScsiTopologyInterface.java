// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** The targets behind one adapter */
public class HostScsiTopologyInterface {

    private String key;

    private String adapter;

    private HostScsiTopologyTarget[] target;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAdapter() {
        return adapter;
    }

    public void setAdapter(String adapter) {
        this.adapter = adapter;
    }

    public HostScsiTopologyTarget[] getTarget() {
        return target;
    }

    public void setTarget(HostScsiTopologyTarget[] target) {
        this.target = target;
    }
}
