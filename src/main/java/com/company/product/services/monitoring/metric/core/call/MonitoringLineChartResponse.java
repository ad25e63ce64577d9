/*
 * Holds a line chart's series as parallel lists of Double values, Long values and timestamps, plus
 * a flag set when there is too little data.
 */
package com.company.product.services.monitoring.metric.core.call;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class MonitoringLineChartResponse {
    /**
     * Each list starts empty with capacity 1, so the getters return an empty list rather than null
     * unless a setter was given null.
     */
    private List<Double> values = new ArrayList<Double>(1);
    private List<Long> value1s = new ArrayList<Long>(1);
    /**
     * Nothing here keeps the three list sizes equal; matching a value to its timestamp by index is
     * left to whoever fills the lists.
     */
    private List<DateTime> dateTimes = new ArrayList<DateTime>(1);
    private boolean notEnoughData;

    public List<Double> getValues() {
        return values;
    }

    /**
     * Keeps the given list object itself, so later changes the caller makes to that list show up
     * in this response.
     */
    public MonitoringLineChartResponse setValues(List<Double> values) {
        this.values = values;
        return this;
    }

    public List<Long> getValue1s() {
        return value1s;
    }

    public MonitoringLineChartResponse setValue1s(List<Long> value1s) {
        this.value1s = value1s;
        return this;
    }

    public List<DateTime> getDateTimes() {
        return dateTimes;
    }

    public MonitoringLineChartResponse setDateTimes(List<DateTime> dateTimes) {
        this.dateTimes = dateTimes;
        return this;
    }

    public boolean isNotEnoughData() {
        return notEnoughData;
    }

    public MonitoringLineChartResponse setNotEnoughData(boolean notEnoughData) {
        this.notEnoughData = notEnoughData;
        return this;
    }

    @Override
    public String toString() {
        return "MonitoringLineChartDto{" +
                "values=" + values +
                ", value1s=" + value1s +
                ", dateTimes=" + dateTimes +
                ", notEnoughData=" + notEnoughData +
                '}';
    }
}
