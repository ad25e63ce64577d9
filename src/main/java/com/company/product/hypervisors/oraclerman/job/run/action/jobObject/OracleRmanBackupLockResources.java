/*
 * Supplies the Oracle part of the backup lock step. The base class is given the supported job
 * types and calls lockResources, which locks two resources in a fixed order: first the database,
 * then its discovery item. Both locks use the same owner, exclusivity and reason, and the method
 * stops at the first lock that fails.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.AbstractBackupLockResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks the Oracle database a backup job object backs up, and its discovery item, for the backup
 * run; the cleanup after the main run releases them. A lock held by another job fails the object
 * with a retryable failure naming the blocker.
 */
@Component(OracleRmanBackupLockResources.BEAN_NAME)
@Scope("prototype")
public class OracleRmanBackupLockResources extends AbstractBackupLockResources {

    public static final String BEAN_NAME = "OracleRmanBackupLockResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * Only Oracle RMAN database source objects pass the source type check in lockResources.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected RunJobObjectActionResponse lockResources(RunJobObjectActionRequest request, Job job, SourceObject sourceObject,
            LockOwner owner) throws Exception {
        // A source object of any other type throws here, and the exception leaves the method
        // through its throws clause.
        assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);
        OracleRmanDatabase database = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // One flag from the run context decides whether both locks are exclusive or shared.
        boolean exclusive = request.getContext().isLockSourceExclusively();
        RunJobObjectActionResponse failed = lockSource(job, owner, database, exclusive, LockingConstants.LOCK_REASON.BACKUP_JOB_RUN);
        // A non-null response from lockSource is a failure. It is returned before the discovery
        // item is locked, so the item stays unlocked.
        if (failed != null) {
            return failed;
        }
        // The database is reattached through gr before its discovery item is read. The result of
        // this second lock is returned as is, whether it is a failure or null.
        return lockSource(job, owner, gr.reattach(database).getDiscoveryItem(), exclusive, LockingConstants.LOCK_REASON.BACKUP_JOB_RUN);
    }
}
