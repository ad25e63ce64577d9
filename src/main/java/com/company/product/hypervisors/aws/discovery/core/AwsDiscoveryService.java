/*
 * Routes AWS discovery calls to the operation beans and adapts their failures for callers. Create,
 * update, rollback, AMI accounting and savepoint accounting turn any Throwable into
 * AwsDiscoveryServiceException. The removal checks, remove and the orphan refresh let the
 * operations' own exceptions through. Refresh and refreshAll either run the operation on the
 * calling thread or queue it through enqueue on the task executor, where the request's own
 * callbacks report the outcome. The three count methods read totals from the DAO, the backup
 * object service and the job service.
 */
package com.company.product.hypervisors.aws.discovery.core;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiResponse;
import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.call.CreateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.UpdateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.dao.AwsDiscoveryDao;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.operations.AccountReplicaOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.aws.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Facade over the AWS discovery operations: accounts (add, edit, roll back, refresh, remove),
 * region removal checks, and the accounting of replica AMIs and their recovery points. Failures
 * reach callers as AwsDiscoveryServiceException, except the removal calls.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class AwsDiscoveryService implements ConfigurationInfoIntegration {

    /**
     * Used only by enqueue, to run the asynchronous refresh and refreshAll tasks.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private AccountReplicaOperation accountReplicaOperation;
    @Autowired
    private AwsDiscoveryDao awsDiscoveryDao;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private JobService jobService;

    /**
     * Any Throwable from the operation, Errors and unchecked exceptions included, is rethrown as
     * AwsDiscoveryServiceException built from it, so callers handle one checked type.
     */
    public AwsDiscoveryItem create(CreateAwsDiscoveryItemRequest request) throws AwsDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    public AwsDiscoveryItem update(UpdateAwsDiscoveryItemRequest request) throws AwsDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * Wrapped the same way as create and update.
     */
    public void rollback(AwsDiscoveryItem di) throws AwsDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * Unlike create or update, nothing is wrapped here: the operation's
     * HypervisorDiscoveryServiceException or any unchecked exception reaches the caller as thrown.
     */
    public OperationCheckResponse canRemove(AwsDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    /**
     * Whether the region can be dropped from its account.
     */
    public OperationCheckResponse canRemove(Region region) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRemove(region);
    }

    /**
     * Not wrapped, so callers receive the operation's own exception type.
     */
    public void remove(AwsDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * Not wrapped in a try block, unlike refresh and refreshAll, so unchecked exceptions from the
     * operation escape as they are.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws AwsDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    /**
     * Asynchronous requests are queued and report through their callbacks.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws AwsDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // The queued closure catches everything itself and reports it through
                // request.failure. A failure inside the task therefore never reaches the outer
                // catch, which covers only queuing and the synchronous branch.
                enqueue("aws.services.inventory.task.discovery", factory -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        // success runs inside the same try as the operation, so if success itself
                        // throws, failure is called next for the same request.
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                // On the synchronous path neither success nor failure is called: the caller learns
                // the outcome from the return or from the wrapped exception.
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws AwsDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // Same pattern as refresh, with its own task-name key and the refresh-all
                // operation.
                enqueue("aws.services.inventory.task.discovery.all", factory -> {
                    try {
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * Wrapped like create, so a null or failed response from the operation surfaces only as
     * AwsDiscoveryServiceException or a normal return.
     */
    public AccountAmiResponse accountAmi(AccountAmiRequest request) throws AwsDiscoveryServiceException {
        try {
            return accountReplicaOperation.accountAmi(request);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    public void accountSavepoints(AccountSavepointsRequest request) throws AwsDiscoveryServiceException {
        try {
            accountReplicaOperation.accountSavepoints(request);
        } catch (Throwable t) {
            throw new AwsDiscoveryServiceException(t);
        }
    }

    /**
     * The count runs inside a read-only transaction, so the DAO query has a transactional context
     * even when the caller has none.
     */
    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        return awsDiscoveryDao.getDiscoveredItemCount();
    }

    /**
     * The method declares no checked exceptions, so a checked failure from the backup service is
     * rethrown as an unchecked RuntimeException that keeps the original as its cause.
     */
    @Override
    public long getBackupCount() {
        try {
            return backupObjectService.getCountByHvType(CommonConstants.HvType.AWS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts REPLICATION jobs for the AWS hypervisor type through the job service, with failures
     * wrapped as in getBackupCount.
     */
    @Override
    public long getReplicaCount() {
        try {
            return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REPLICATION, CommonConstants.HvType.AWS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both arguments are evaluated on the calling thread at queue time. The key is resolved to
     * localized text then, and BasicAccountInfo.create() captures the caller's account info before
     * the task later runs on the executor.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
