/*
 * Wraps the VDC list one getVirtualDatacenters call returns. The list starts empty, so no matching
 * VDC yields an empty list, not null.
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

/** The VDC records a query returned */
public class VirtualDatacenters {

    private List<VdcRecord> vdcRecords = new ArrayList<>();

    public List<VdcRecord> getVdcRecords() {
        return vdcRecords;
    }

    public void setVdcRecords(List<VdcRecord> vdcRecords) {
        this.vdcRecords = vdcRecords;
    }
}
