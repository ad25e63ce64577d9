/*
 * Stores and reads one LicensingJobStatus row per job, found by its jobId attribute through
 * GenericResolver. Saving updates the row in place when one exists, so a job never gets a second
 * row. The support data joins every stored status with the name of its job.
 */
package com.company.product.services.licensing.jobStatus;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.licensing.jobStatus.model.SupportData;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the licence limit states of each job.
 */
@Service
public class LicensingJobStatusService {

    @Autowired
    private GenericResolver gr;

    /**
     * @return the stored status of the job, or null when it was never checked
     */
    @Transactional(readOnly = true)
    public LicensingJobStatus getFor(Job job) {
        // Matches on the job's id only, so the Job passed in needs a non-null id to find anything.
        return gr.getSingleByAttribute(LicensingJobStatus.class, null, "jobId", job.getId());
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public LicensingJobStatus save(LicensingJobStatus status) {
        // Looks up by the incoming status's jobId rather than its own id, so a fresh object for an
        // already tracked job updates the existing row.
        LicensingJobStatus stored = gr.getSingleByAttribute(LicensingJobStatus.class, null, "jobId", status.getJobId());
        if (stored == null) {
            return gr.save(status);
        }
        // Copies the new values onto the managed row, so that row keeps its identity.
        stored.copyFrom(status);
        return gr.save(stored);
    }

    @Transactional(readOnly = true)
    public SupportData getSupportData() {
        List<SupportData.JobInfo> infos = new ArrayList<>();
        for (LicensingJobStatus status : gr.getAll(LicensingJobStatus.class)) {
            // A status can outlive its job; the job name is then null, but the limit states are
            // still reported.
            Job job = gr.get(Job.class, status.getJobId());
            infos.add(new SupportData.JobInfo(status.getJobId(), job == null ? null : job.getName(),
                    status.getSocketState(), status.getSocketViolationDate(),
                    status.getVmState(), status.getVmViolationDate(),
                    status.getProtectedVmState(), status.getProtectedVmViolationDate()));
        }
        return new SupportData(infos);
    }
}
