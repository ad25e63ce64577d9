/*
 * Exposes each product usage statistic as one method that builds a single-use query object around
 * the Hibernate session bound to the current context, then returns that object's run result. The
 * only state kept between calls is the injected SessionFactory, so no method opens a session of
 * its own, and each must run where a current session exists, such as inside a transaction. Methods
 * that take job type or HvType lists pass them unchanged to the query's run method. The results
 * come back as lists, a map, single info objects or an int count, depending on the query.
 */
package com.company.product.services.productusage.core.dao;

import com.company.product.api.support.productUsageBundle.AdministrationInfo;
import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.JobToDestinationInfo;
import com.company.product.api.support.productUsageBundle.JobWithEnabledOptionInfo;
import com.company.product.api.support.productUsageBundle.RecoverySessionInfo;
import com.company.product.api.support.productUsageBundle.SiteRecoveryActionStatisticInfo;
import com.company.product.api.support.productUsageBundle.SiteRecoveryActionSummaryInfo;
import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.dao.queries.CollectAdministrationInfo;
import com.company.product.services.productusage.core.dao.queries.CollectBackupCopyToTapeJobStatisticInfo;
import com.company.product.services.productusage.core.dao.queries.CollectBackupCopyToTapeRecoveryJobStatisticInfo;
import com.company.product.services.productusage.core.dao.queries.CollectFailedBackupCopyToTapeJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectFailedBackupCopyToTapeRecoveryJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectFailedJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectFailedReplicationFromBackupJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectFailedSrActionRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectJobStatisticInfos;
import com.company.product.services.productusage.core.dao.queries.CollectJobToDestinationInfo;
import com.company.product.services.productusage.core.dao.queries.CollectJobWithEnabledOptionInfo;
import com.company.product.services.productusage.core.dao.queries.CollectNoOfActionsByType;
import com.company.product.services.productusage.core.dao.queries.CollectRecoverySessionInfo;
import com.company.product.services.productusage.core.dao.queries.CollectReplicationFromBackupJobStatisticInfo;
import com.company.product.services.productusage.core.dao.queries.CollectSiteRecoveryActionStatisticInfos;
import com.company.product.services.productusage.core.dao.queries.CollectSiteRecoveryActionSummaryInfos;
import com.company.product.services.productusage.core.dao.queries.CollectSuccessfulBackupCopyToTapeJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectSuccessfulBackupCopyToTapeRecoveryJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectSuccessfulJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectSuccessfulReplicationFromBackupJobRunInfos;
import com.company.product.services.productusage.core.dao.queries.CollectSuccessfulSrActionRunInfos;
import com.company.product.services.productusage.core.dao.queries.CountBackupObjectsWithImmutableRps;

import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ProductUsageDao
{
    /**
     * Injected by Spring; getCurrentSession on it returns the session tied to the current context
     * rather than opening a new one, so every query in one transaction shares that session.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Both filter lists are forwarded as given, so how an empty or null list behaves is decided by
     * the query object's run.
     */
    public List<JobStatisticInfo> collectJobStatisticInfos(List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes)
    {
        return new CollectJobStatisticInfos(sessionFactory.getCurrentSession()).run(jobTypes, hvTypes);
    }

    /**
     * Takes no filter, unlike collectJobStatisticInfos, so it covers whatever rows the query
     * object selects on its own.
     */
    public List<SiteRecoveryActionStatisticInfo> collectActionStatisticInfos()
    {
        return new CollectSiteRecoveryActionStatisticInfos(sessionFactory.getCurrentSession()).run();
    }

    /**
     * The map of string keys to integer counts is returned exactly as the query object builds it.
     */
    public Map<String, Integer> collectNoOfActionsByType()
    {
        return new CollectNoOfActionsByType(sessionFactory.getCurrentSession()).run();
    }

    public List<SiteRecoveryActionSummaryInfo> collectSiteRecoveryActionSummaryInfos()
    {
        return new CollectSiteRecoveryActionSummaryInfos(sessionFactory.getCurrentSession()).run();
    }

    /**
     * Reuses the job-run result type, so site recovery action runs come back in the same shape as
     * the results of collectSuccessfulJobRunInfos.
     */
    public List<SuccessfulJobRunInfo> collectSuccessfulSrActionRunInfo()
    {
        return new CollectSuccessfulSrActionRunInfos(sessionFactory.getCurrentSession()).run();
    }

    /**
     * Likewise reuses FailedJobRunInfo, matching the shape of collectFailedJobRunInfos.
     */
    public List<FailedJobRunInfo> collectFailedSrActionRunInfo()
    {
        return new CollectFailedSrActionRunInfos(sessionFactory.getCurrentSession()).run();
    }

    /**
     * Takes the same two filters as collectJobStatisticInfos, so passing the same lists to both
     * keeps run details consistent with the statistics.
     */
    public List<SuccessfulJobRunInfo> collectSuccessfulJobRunInfos(List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes)
    {
        return new CollectSuccessfulJobRunInfos(sessionFactory.getCurrentSession()).run(jobTypes, hvTypes);
    }

    public List<FailedJobRunInfo> collectFailedJobRunInfos(List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes)
    {
        return new CollectFailedJobRunInfos(sessionFactory.getCurrentSession()).run(jobTypes, hvTypes);
    }

    /**
     * Filters by job type only; unlike the job statistic and run methods, it takes no HvType list.
     */
    public JobToDestinationInfo collectJobToDestinationInfo(List<Job.TYPE> jobTypes)
    {
        return new CollectJobToDestinationInfo(sessionFactory.getCurrentSession()).run(jobTypes);
    }

    public JobWithEnabledOptionInfo collectJobWithEnabledOptionInfo()
    {
        return new CollectJobWithEnabledOptionInfo(sessionFactory.getCurrentSession()).run();
    }

    /**
     * Returns a primitive int, so the caller always gets a number and never null.
     */
    public int countBackupObjectsWithImmutableRps()
    {
        return new CountBackupObjectsWithImmutableRps(sessionFactory.getCurrentSession()).run();
    }

    /**
     * Counts the succeeded and failed executions of BACKUP_COPY jobs with TAPE target storage, as
     * one JobStatisticInfo whose three Rps counts are fixed at 0.
     */
    public JobStatisticInfo collectBackupCopyToTapeJobStatisticInfo()
    {
        return new CollectBackupCopyToTapeJobStatisticInfo(sessionFactory.getCurrentSession()).run();
    }

    /**
     * Forms, with the statistic method above and the failed-run method below, the tape backup copy
     * trio; the recovery-from-tape and replication-from-backup groups follow the same statistic,
     * successful, failed pattern.
     */
    public List<SuccessfulJobRunInfo> collectSuccessfulBackupCopyToTapeJobRunInfo()
    {
        return new CollectSuccessfulBackupCopyToTapeJobRunInfos(sessionFactory.getCurrentSession()).run();
    }

    public List<FailedJobRunInfo> collectFailedBackupCopyToTapeJobRunInfo()
    {
        return new CollectFailedBackupCopyToTapeJobRunInfos(sessionFactory.getCurrentSession()).run();
    }

    /**
     * Counts RECOVERY_BACKUPS_FROM_TAPE jobs whose HvType is NONE, and reports the result under
     * that job type and NONE.
     */
    public JobStatisticInfo collectBackupCopyToTapeRecoveryJobStatisticInfo()
    {
        return new CollectBackupCopyToTapeRecoveryJobStatisticInfo(sessionFactory.getCurrentSession()).run();
    }

    public List<SuccessfulJobRunInfo> collectSuccessfulBackupCopyToTapeRecoveryJobRunInfo()
    {
        return new CollectSuccessfulBackupCopyToTapeRecoveryJobRunInfos(sessionFactory.getCurrentSession()).run();
    }

    public List<FailedJobRunInfo> collectFailedBackupCopyToTapeRecoveryJobRunInfo()
    {
        return new CollectFailedBackupCopyToTapeRecoveryJobRunInfos(sessionFactory.getCurrentSession()).run();
    }

    public RecoverySessionInfo collectRecoverySessionInfo()
    {
        return new CollectRecoverySessionInfo(sessionFactory.getCurrentSession()).run();
    }

    /**
     * Takes no filter; the job kind is fixed inside the query object, as it is for the tape
     * methods.
     */
    public JobStatisticInfo collectReplicationFromBackupJobStatisticInfo()
    {
        return new CollectReplicationFromBackupJobStatisticInfo(sessionFactory.getCurrentSession()).run();
    }

    public List<SuccessfulJobRunInfo> collectSuccessfulReplicationFromBackupJobRunInfo()
    {
        return new CollectSuccessfulReplicationFromBackupJobRunInfos(sessionFactory.getCurrentSession()).run();
    }

    public List<FailedJobRunInfo> collectFailedReplicationFromBackupJobRunInfo()
    {
        return new CollectFailedReplicationFromBackupJobRunInfos(sessionFactory.getCurrentSession()).run();
    }

    /**
     * Returns one AdministrationInfo, built in a single query from Setting counters and from
     * counts of jobs, transporter hosts and users.
     */
    public AdministrationInfo collectAdministrationInfo()
    {
        return new CollectAdministrationInfo(sessionFactory.getCurrentSession()).run();
    }
}
