package com.company.product.services.job.summary.facade.dao.filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Columns the job list may be sorted by. The map's keys are the names the console sends (lower
 * case); its values are the columns of the job list query (Jo = Jobs, Op = JobOptions,
 * je = last execution, jes = its summary). Only these columns ever reach an ORDER BY.
 */
public enum JobSummaryFilter {
    NAME("name", "Jo.name"),
    TYPE("type", "Jo.type"),
    HV_TYPE("hvtype", "Jo.hvType"),
    ENABLED("enabled", "Jo.enabled"),
    LICENSED("licensed", "Jo.licensed"),
    STATUS("status", "Jo.status"),
    JOB_PRIORITY("jobpriority", "Op.jobPriority"),
    LAST_RUN_DATE("lastrundate", "je.started"),
    LAST_RUN_SPEED("lastrunspeed", "jes.speed");

    private static final Map<String, String> SORTABLE_MAP;

    static {
        Map<String, String> map = new HashMap<>();
        for (JobSummaryFilter filter : values()) {
            map.put(filter.key, filter.column);
        }
        SORTABLE_MAP = Collections.unmodifiableMap(map);
    }

    private final String key;
    private final String column;

    JobSummaryFilter(String key, String column) {
        this.key = key;
        this.column = column;
    }

    public String getKey() {
        return key;
    }

    public String getColumn() {
        return column;
    }

    /**
     * Lower-case console name to query column.
     */
    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }
}
