/*
 * Overrides of AbstractProductUsageIntegration that add Oracle RMAN figures to product usage data.
 * The discovered-inventory and inventory hooks read persisted OracleRmanDatabase records through
 * the resolver. The job hook counts each job passed in and fills the backup and full-recovery
 * statistics once per JobInfo. setDefaultStatisticInfo then gives any statistic still empty a
 * record with an empty job list. Every failure, checked or not, is rethrown as
 * ProductUsageServiceException.
 */
package com.company.product.hypervisors.oraclerman.productusage;

import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.OracleDatabase;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.integration.AbstractProductUsageIntegration;
import com.company.product.services.productusage.core.integration.ProductUsageContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OracleRmanProductUsageIntegration extends AbstractProductUsageIntegration {

    @Autowired
    private GenericResolver gr;

    @Override
    public void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException {
        try {
            // Stores the count of all persisted OracleRmanDatabase records, with no filter
            // applied.
            discoveredInventoryData.setNoOfDiscoveredOracleDatabases(gr.getInstanceCount(OracleRmanDatabase.class));
        } catch(Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException {
        try {
            List<OracleDatabase> oracleDatabaseList = new ArrayList<>();
            // Builds one OracleDatabase entry per persisted database, so the list length always
            // equals the count set below.
            List<OracleRmanDatabase> oracleRmanDatabaseList = gr.getAll(OracleRmanDatabase.class);
            for (OracleRmanDatabase oracleRmanDatabase : oracleRmanDatabaseList) {
                // The size is divided by 1,048,576 and cast to int, which drops any fraction: a
                // size of 3,221,225,472 gives 3072, and 1,000,000 gives 0.
                OracleDatabase oracleDatabase = new OracleDatabase()
                        .setOracleDbSize((int) (oracleRmanDatabase.getSize() / (1024 * 1024)));

                oracleDatabaseList.add(oracleDatabase);
            }
            inventoryData
                    .setNoOfOracleDbs(oracleRmanDatabaseList.size())
                    .setOracleDatabase(oracleDatabaseList);
        } catch(Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Leaves tenant inventory untouched; this integration adds nothing there.
     */
    @Override
    public void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {
    }

    @Override
    public ProductUsageContext updateJobInfo(JobInfo jobInfo, Job job, ProductUsageContext context) throws ProductUsageServiceException {
        try {
            // Increments on every call; the job argument is not inspected, so the count does not
            // depend on its type or state.
            jobInfo.setNoOfOracleBackupJobs(jobInfo.getNoOfOracleBackupJobs() + 1);
            // The statistics query runs only while the field is null, so it happens at most once
            // per JobInfo however many jobs follow.
            if (jobInfo.getOracleBackupJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.BACKUP),
                        Collections.singletonList(CommonConstants.HvType.ORACLERMAN));
                // The map key is the two enum names joined with no separator, here "BACKUP" +
                // "ORACLERMAN" = "BACKUPORACLERMAN". A missing key yields a fresh empty
                // JobStatisticInfo, so the field is not left null.
                jobInfo.setOracleBackupJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.BACKUP.name() + CommonConstants.HvType.ORACLERMAN.name(), new JobStatisticInfo()));
            }
            if (jobInfo.getOracleDbFullRecoveryJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_ORACLE_DATABASE),
                        Collections.singletonList(CommonConstants.HvType.ORACLERMAN));
                // Same lookup for the full-recovery statistics, keyed "RECOVERY_ORACLE_DATABASE" +
                // "ORACLERMAN".
                jobInfo.setOracleDbFullRecoveryJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_ORACLE_DATABASE.name() + CommonConstants.HvType.ORACLERMAN.name(), new JobStatisticInfo()));
            }
        } catch(Throwable t) {
            throw new ProductUsageServiceException(t);
        }
        // Returns null on every successful call; the context argument is neither read nor passed
        // back.
        return null;
    }

    @Override
    public void setDefaultStatisticInfo(final JobInfo jobInfo) throws ProductUsageServiceException {
        try {
            // One record with an empty list is made up front. When both fields are null they end
            // up sharing this one instance, so a change made through one getter shows through the
            // other.
            JobStatisticInfo jobStatisticInfo = new JobStatisticInfo();
            List<BasicJobInfo> basicJobInfos = new ArrayList<>();
            jobStatisticInfo.setBasicJobInfos(basicJobInfos);

            if (jobInfo.getOracleBackupJobStatisticInfo() == null) {
                jobInfo.setOracleBackupJobStatisticInfo(jobStatisticInfo);
            }
            if (jobInfo.getOracleDbFullRecoveryJobStatisticInfo() == null) {
                jobInfo.setOracleDbFullRecoveryJobStatisticInfo(jobStatisticInfo);
            }
        } catch(Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }
}
