/*
 * Holds the result of an auto-update pre-check: the transporter hosts that won't be updated, a
 * total, a list of reason texts and an IO filter flag. Each setter returns this so calls can be
 * chained, and the lists are stored by reference exactly as passed in.
 */
package com.company.product.services.autoupdate.core.dto;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

public class PreCheckAutoUpdateResponse {
    private List<TransporterHost> wontUpdateList;
    /**
     * Boxed, so it stays null until setTotal is called.
     */
    private Integer total;
    private List<String> reasonList;
    /**
     * Defaults to false until setHasIoFilter is called.
     */
    private boolean hasIoFilter;

    public List<TransporterHost> getWontUpdateList() {
        return wontUpdateList;
    }

    public PreCheckAutoUpdateResponse setWontUpdateList(List<TransporterHost> wontUpdateList) {
        this.wontUpdateList = wontUpdateList;
        return this;
    }

    public Integer getTotal() {
        return total;
    }

    public PreCheckAutoUpdateResponse setTotal(Integer total) {
        this.total = total;
        return this;
    }

    public List<String> getReasonList() {
        return reasonList;
    }

    public PreCheckAutoUpdateResponse setReasonList(List<String> reasonList) {
        this.reasonList = reasonList;
        return this;
    }

    public boolean isHasIoFilter() {

        return hasIoFilter;
    }

    public PreCheckAutoUpdateResponse setHasIoFilter(final boolean hasIoFilter) {
        this.hasIoFilter = hasIoFilter;
        return this;
    }
}
