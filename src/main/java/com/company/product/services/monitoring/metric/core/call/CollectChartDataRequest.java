/*
 * Carries the parameters for fetching one chart's data: the item's vid, hypervisor type, counter
 * type, a from/to range and a date filter. Each setter returns this, so a whole request can be
 * built in a single chained expression.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;

public class CollectChartDataRequest {
    private String vid;
    private CommonConstants.HvType hvType;
    private MonitoringCollectedData.COUNTER_TYPE counterType;
    /**
     * fromDate and toDate are boxed Longs and stay null until set; nothing here checks that
     * fromDate comes before toDate.
     */
    private Long fromDate;
    private Long toDate;
    /**
     * The filter is an enum from the VMware monitoring constants, while the hypervisor type is
     * carried separately in hvType.
     */
    private VmwareMntConstants.MONITORING_DATE_FILTER filter;

    public String getVid() {
        return vid;
    }

    public CollectChartDataRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public CollectChartDataRequest setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public MonitoringCollectedData.COUNTER_TYPE getCounterType() {
        return counterType;
    }

    public CollectChartDataRequest setCounterType(MonitoringCollectedData.COUNTER_TYPE counterType) {
        this.counterType = counterType;
        return this;
    }

    public Long getFromDate() {
        return fromDate;
    }

    public CollectChartDataRequest setFromDate(Long fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public Long getToDate() {
        return toDate;
    }

    public CollectChartDataRequest setToDate(Long toDate) {
        this.toDate = toDate;
        return this;
    }

    public VmwareMntConstants.MONITORING_DATE_FILTER getFilter() {
        return filter;
    }

    public CollectChartDataRequest setFilter(VmwareMntConstants.MONITORING_DATE_FILTER filter) {
        this.filter = filter;
        return this;
    }

    /**
     * Prints every field, with vid in quotes, so a logged request shows the full query; unset
     * fields print as null.
     */
    @Override
    public String toString() {
        return "CollectChartDataRequest{" +
                "vid='" + vid + '\'' +
                ", hvType=" + hvType +
                ", counterType=" + counterType +
                ", fromDate=" + fromDate +
                ", toDate=" + toDate +
                ", filter=" + filter +
                '}';
    }
}
