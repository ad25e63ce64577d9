package com.company.product.api.services.job.management;

import com.company.product.api.services.job.management.dto.EnableDataConsistencyCheckResponseDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;
import com.company.product.services.job.summary.facade.call.JobSpeedStatisticDto;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;

/**
 * The console's job management: the job list, create and edit, enable and disable, remove, run
 * and stop, and the data consistency check switch.
 */
public interface JobManagement {

    /**
     * A page of the job list, optionally only the jobs of a group (and its sub-groups) and those
     * whose name (or last run state) matches the search text.
     */
    ListResponse<JobBasicInfoDto> getJobs(String searchText, Long groupId, String sortColumn, boolean sortAsc,
                                          int start, int count) throws JobManagementException;

    JobDto get(Long id) throws JobManagementException;

    /**
     * Creates the job (no id) or updates it; returns its id.
     */
    Long save(JobDto dto) throws JobManagementException;

    void enable(Long... ids) throws JobManagementException;

    void disable(Long... ids) throws JobManagementException;

    /**
     * Removes the jobs; with keepPhysicalItems their backups and replicas stay.
     */
    void remove(boolean keepPhysicalItems, Long... ids) throws JobManagementException;

    void run(Long... ids) throws JobManagementException;

    void stop(Long... ids) throws JobManagementException;

    EnableDataConsistencyCheckResponseDto enableDataConsistencyCheck(Long id) throws JobManagementException;

    /**
     * Merges two jobs of one type: the job that stays (the target with applyToTargetJob, else the
     * source) takes over the other's sources, the other is removed. While one of them runs the
     * merge waits for the end of the run; returns whether it was done now.
     */
    boolean merge(Long sourceJobId, Long targetJobId, boolean applyToTargetJob) throws JobManagementException;

    /**
     * The speeds of the jobs' succeeded runs between the two times (epoch milliseconds; null leaves that side open),
     * one entry a day.
     */
    List<JobSpeedStatisticDto> getJobsSpeedStatistics(Long from, Long to) throws JobManagementException;

    /**
     * A page of the journal recovery points of a real-time replica (times in ms, 0 for no bound; sortOrder 1
     * for oldest first), read from the journal service transporter of the real-time job that replicates to it.
     */
    RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(String replicaVid, Long startTime, Long endTime, int start, int count,
                                                               int sortOrder) throws JobManagementException;
}
