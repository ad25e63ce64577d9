/*
 * Spring service that fronts the Oracle RMAN discovery operations. It passes create, update,
 * rollback, refresh and removal calls to injected operation beans, and most of these methods wrap
 * any failure in OracleRmanDiscoveryServiceException. A refresh request marked async is queued on
 * the task executor and reports its outcome through the request's success and failure callbacks;
 * any other request runs on the caller's thread. For ConfigurationInfoIntegration the service also
 * reports configuration counts, and it builds per-host support information from all discovery
 * items inside a read scope of the generic resolver.
 */
package com.company.product.hypervisors.oraclerman.discovery.core;

import com.company.product.hypervisors.oraclerman.discovery.core.call.CreateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.UpdateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.dao.OracleRmanDiscoveryDao;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.oraclerman.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.oraclerman.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.oraclerman.discovery.core.operations.RefreshOracleRmanDatabaseOperation;
import com.company.product.hypervisors.oraclerman.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class OracleRmanDiscoveryService implements ConfigurationInfoIntegration {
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
    /**
     * The generic resolver is used here for instance counts, for reattaching a refreshed database
     * and as the read scope for support collection.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private RefreshOracleRmanDatabaseOperation refreshOracleRmanDatabaseOperation;
    @Autowired
    private OracleRmanDiscoveryDao oracleRmanDiscoveryDao;
    @Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;

    /**
     * Delegates to the manage operation and catches Throwable, so even Errors reach the caller
     * wrapped in the service exception.
     */
    public OracleRmanDiscoveryItem create(CreateOracleRmanDiscoveryItemRequest request) throws OracleRmanDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    public OracleRmanDiscoveryItem update(UpdateOracleRmanDiscoveryItemRequest request) throws OracleRmanDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    /**
     * If the request is async, the method returns once the task is queued. Otherwise the refresh
     * runs inline and outcomes are reported only by return or exception, without the
     * success/failure callbacks.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws OracleRmanDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // A failure inside the queued task goes to request.failure rather than up the
                // stack, because the caller has already returned by then.
                enqueue("oracle.rman.services.inventory.task.discovery", factory -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            // Catches both a synchronous refresh failure and a failure to queue the async task.
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    /**
     * Passes the discovery item straight to the manage operation's rollback and wraps any
     * Throwable.
     */
    public void rollback(OracleRmanDiscoveryItem di) throws OracleRmanDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    /**
     * Uses the same async-or-inline pattern as refresh, with its own task name key and the
     * refresh-all operation.
     */
    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws OracleRmanDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("oracle.rman.services.inventory.task.discovery.all", factory -> {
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
            throw new OracleRmanDiscoveryServiceException(t);
        }
    }

    /**
     * Unlike the methods above, canRemove and remove do not wrap failures, so a
     * HypervisorDiscoveryServiceException from the remove operation reaches the caller unchanged.
     */
    public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    public void remove(OracleRmanDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * The task name is the localized text for the given key. The account info is created at queue
     * time and handed to the executor together with the closure.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        // Returns true as soon as the DAO counts at least one discovered item, and false for zero.
        return getDiscoveryItemCount() > 0;
    }

    @Override
    public long getBackupCount() {
        // Counts stored database savepoints as backups. The resolver's count is narrowed through
        // intValue before it is widened back to long.
        return gr.getInstanceCount(OracleRmanDatabaseSavepoint.class).intValue();
    }

    @Override
    @Transactional(readOnly = true)
    public long getDiscoveryItemCount() {
        return oracleRmanDiscoveryDao.getDiscoveredItemCount();
    }

    @Override
    public long getReplicaCount() {
        // Replication is not tracked for this integration, so the method always returns zero.
        return 0L;
    }

    /**
     * Delegates to the refresh-all operation with the reason unchanged and no wrapping.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws OracleRmanDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    /**
     * Runs the refresh operation on a request built around the given database, then returns what
     * gr.reattach gives for it. Because only Exception is caught, an Error passes through
     * unwrapped.
     */
    public OracleRmanDatabase refresh(OracleRmanDatabase database) throws OracleRmanDiscoveryServiceException {
        try {
            refreshOracleRmanDatabaseOperation.run(new RefreshOracleRmanDatabaseRequest(database));
            return gr.reattach(database);
        } catch (Exception e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
    }

    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws OracleRmanDiscoveryServiceException {
        try {
            CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
            // The whole aggregation runs in the gr.read callback. The response is filled inside
            // the callback and returned after the callback completes.
            gr.read(() -> {
                List<HostInfo> hostInfoList = new ArrayList<>();
                List<OracleRmanDiscoveryItem> allDi = gr.getAll(OracleRmanDiscoveryItem.class);
                Map<String, HostInfo> hostInfoHashMap = new HashMap<>();
                for (OracleRmanDiscoveryItem di : allDi) {
                    // Items whose creation is still pending are left out of the host counts
                    // entirely.
                    if (di.getStateInfo().getChangeStatus().createIsPending()) {
                        continue;
                    }
                    // Items are grouped by host in first-seen order. For example, items on hosts
                    // A, B and A give two entries, A with count 2 and B with count 1. A null host
                    // forms its own group, because HashMap accepts a null key.
                    if (hostInfoHashMap.containsKey(di.getHost())) {
                        int databaseCount = hostInfoHashMap.get(di.getHost()).getVmCount();
                        hostInfoHashMap.get(di.getHost()).setVmCount(databaseCount + 1);
                    } else {
                        // Only the first item seen for a host supplies the version. If no database
                        // is found for that item, the version is an empty string.
                        OracleRmanDatabase database = oracleRmanDatabaseService.getByDi(di);
                        HostInfo hostInfo = new HostInfo();
                        hostInfo
                                .setHwVersion(database == null ? "" : database.getVersion())
                                .setSocketCount(0)
                                .setVmCount(1);
                        hostInfoList.add(hostInfo);
                        hostInfoHashMap.put(di.getHost(), hostInfo);
                    }
                }
                // Hosts are added to the list only when first created, so later count increments
                // reach them through the shared map entry.
                response.setHostInfoList(hostInfoList);
            });
            return response;
        } catch (Exception e) {
            throw new OracleRmanDiscoveryServiceException(e);
        }
    }
}
