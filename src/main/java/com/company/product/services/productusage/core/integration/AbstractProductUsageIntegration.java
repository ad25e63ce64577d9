package com.company.product.services.productusage.core.integration;

import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.dao.ProductUsageDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A platform whose jobs are counted one by one: updateJobInfo adds a job to the bundle's job
 * figures, carrying a context of type C from job to job.
 */
public abstract class AbstractProductUsageIntegration<C extends ProductUsageContext> implements ProductUsageIntegration {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected ProductUsageDao productUsageDao;

    /**
     * Adds the job to the job figures.
     *
     * @param context what the previous job of this platform left (null for the first)
     * @return the context for the next job
     */
    public abstract C updateJobInfo(JobInfo jobInfo, Job job, C context) throws ProductUsageServiceException;

    /**
     * Whether the platform's replication jobs can replicate from a backup.
     */
    public boolean supportsReplicationFromBackup() {
        return false;
    }

    /**
     * The job's entry of the statistic of its job type, or null for a job of another type.
     */
    protected BasicJobInfo getBasicJobInfo(Job.TYPE jobType, CommonConstants.HvType hvType, Job job) {
        if (job == null || job.getType() != jobType) {
            return null;
        }
        int noOfJobObjects = job.getObjects() == null ? 0 : job.getObjects().size();
        return new BasicJobInfo()
                .setJobType(jobType.name())
                .setHvType(hvType.name())
                .setNoOfJobObjects(noOfJobObjects)
                .setScheduled(job.getJobSchedules() != null && !job.getJobSchedules().isEmpty());
    }

    /**
     * The run statistics of the given job types and platforms, keyed by job type name followed by
     * platform name (e.g. "BACKUPHYPERV").
     */
    protected Map<String, JobStatisticInfo> getJobTypeAndHvTypeToJob(List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes) {
        Map<String, JobStatisticInfo> result = new HashMap<>();
        for (JobStatisticInfo info : productUsageDao.collectJobStatisticInfos(jobTypes, hvTypes)) {
            result.put(info.getJobType() + info.getHvType(), info);
        }
        return result;
    }
}
