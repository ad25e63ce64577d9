package com.company.product.services.job.management.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Common collaborators of the job management operations: the DAO, the job alerter, the lock
 * service (operations lock the job they change) and the scheduler (operations that change a job's
 * schedules hand them over to it).
 */
public abstract class AbstractJobManagementOperation {

    /**
     * Owner of the locks that job management operations take.
     */
    protected static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Job management operation");

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected JobSchedulingService jobSchedulingService;
}
