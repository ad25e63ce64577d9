// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** One counter's values in CSV form */
public class PerfMetricSeriesCSV {

    private PerfMetricId id;

    private String value;

    public PerfMetricId getId() {
        return id;
    }

    public void setId(PerfMetricId id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
