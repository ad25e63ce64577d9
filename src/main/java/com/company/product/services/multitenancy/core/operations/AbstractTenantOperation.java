/*
 * Shared base for the tenant operation components: subclasses get the data resolver, the
 * multitenancy alerter, the lock service and the task executor injected, and use the helpers here
 * to take an exclusive tenant lock and to queue background work. The owner helper and the lock
 * helper go together: the owner label comes from a base message filled with an action name, and
 * that owner is then passed into the exclusive lock request.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the tenant operations: data access, the multitenancy log, tenant locks and queued tasks.
 */
public abstract class AbstractTenantOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMt")
    protected Alerter alerter;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    /**
     * Locks the tenant exclusively; fails when it is locked already.
     */
    protected LockResult lockExclusively(Tenant tenant, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason)
            throws LockServiceException {
        // The result goes through LockUtils.assertLocked before it is returned; callers keep it
        // and hand it to lockService.unlock when done, as ManageTenantStateOperation does in its
        // finally block.
        LockResult lockResult = lockService.lock(LockRequest.exclusive(tenant, lockOwner, true, lockReason));
        return LockUtils.assertLocked(lockResult);
    }

    protected LockOwner toLockOwner(String actionName) {
        // The action name is inserted into one base owner message, so each action yields its own
        // owner label.
        return LockOwner.create(Lang.get("services.mt.lock.owner.base", actionName));
    }

    /**
     * Queues a task named by the message key, run for the current account.
     */
    protected void enqueue(String taskNameKey, TaskClosure closure) {
        // BasicAccountInfo.create() runs the task for the calling account, unlike tenant removal,
        // which queues its task as the master system.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
