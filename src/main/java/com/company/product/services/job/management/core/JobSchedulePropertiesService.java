/*
 * Loads every JobScheduleProperties whose job attribute equals the given job, through a
 * GenericResolver readAndReturn closure, and returns them sorted by position. Any failure reaches
 * the caller as a JobServiceException.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the schedules of jobs.
 */
@Service
public class JobSchedulePropertiesService {

    @Autowired
    private GenericResolver gr;

    /**
     * The job's schedules in position order, read in their own transaction and detached from
     * the job, so they stay usable after the job is gone.
     */
    public List<JobScheduleProperties> get(Job job) throws JobServiceException {
        try {
            return gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // The lookup result is copied into a new list, so the sort never changes the
                    // list the lookup returned.
                    List<JobScheduleProperties> schedules = new ArrayList<>(
                            gr.getMultipleByAttribute(JobScheduleProperties.class, null, JobScheduleProperties.JOB_FIELD, job));
                    // Schedules without a position sort last: positions 2, null and 1 come back as
                    // 1, 2, null. List.sort is stable, so equal positions keep the lookup's order.
                    schedules.sort(Comparator.comparing(
                            (JobScheduleProperties s) -> s.getPosition() == null ? Integer.MAX_VALUE : s.getPosition()));
                    return (T) schedules;
                }
            });
        } catch (Throwable t) {
            // Every Throwable, errors included, is wrapped, so callers only see
            // JobServiceException.
            throw new JobServiceException(t);
        }
    }
}
