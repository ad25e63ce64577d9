/*
 * Holds a list of per-job snapshots that flatten a job's id, name and all three limit states with
 * their violation dates. The outer constructor takes the list.
 */
package com.company.product.services.licensing.jobStatus.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;

@RequiredArgsConstructor
public class SupportData {
    private final List<JobInfo> jobInfo;

    /**
     * The generated constructor takes its arguments in field order, so reordering these fields
     * changes every call site.
     */
    @AllArgsConstructor
    public static class JobInfo {
        private Long id;
        private String name;
        private LicensingJobStatus.LIMIT_STATE socketState;
        private DateTime socketViolationDate;
        private LicensingJobStatus.LIMIT_STATE vmState;
        private DateTime vmViolationDate;
        private LicensingJobStatus.LIMIT_STATE protectedVmState;
        private DateTime protectedVmViolationDate;
    }

}
