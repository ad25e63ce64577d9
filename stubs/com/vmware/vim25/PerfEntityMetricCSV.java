// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** Performance data in CSV form */
public class PerfEntityMetricCSV extends PerfEntityMetricBase {

    private String sampleInfoCSV;

    private PerfMetricSeriesCSV[] value;

    public String getSampleInfoCSV() {
        return sampleInfoCSV;
    }

    public void setSampleInfoCSV(String sampleInfoCSV) {
        this.sampleInfoCSV = sampleInfoCSV;
    }

    public PerfMetricSeriesCSV[] getValue() {
        return value;
    }

    public void setValue(PerfMetricSeriesCSV[] value) {
        this.value = value;
    }
}
