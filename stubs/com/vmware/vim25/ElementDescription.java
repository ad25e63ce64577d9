// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** A key with its label */
public class ElementDescription {

    private String key;

    private String label;

    private String summary;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
