/*
 * Handles discovery-item management for Hpe3Par: create, update, rollback, refresh, refresh-all,
 * removal and orphan refresh each delegate to an injected operation bean. Create, update, rollback
 * and both refresh methods wrap any Throwable in Hpe3ParDiscoveryServiceException. The removal and
 * orphan calls let the operation's own exceptions through unwrapped. Each refresh runs inline, or
 * is queued on the task executor when the request is async; in the async case the result goes back
 * through the request's success and failure callbacks. The configuration counts and the per-host
 * support summary both come from the stored Hpe3ParDiscoveryItem rows, skipping any whose creation
 * is still pending.
 */
package com.company.product.hypervisors.hpe3par.discovery.core;

import com.company.product.hypervisors.hpe3par.discovery.core.call.CreateHpe3ParDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.UpdateHpe3ParDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParDiscoveryServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.hpe3par.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.hpe3par.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.hpe3par.discovery.core.operations.RemoveDiscoveryItemOperation;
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
import com.company.product.utils.ObjectUtils;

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
public class Hpe3ParDiscoveryService implements ConfigurationInfoIntegration {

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
    private GenericResolver gr;

    /**
     * Any failure, including an Error, reaches the caller as Hpe3ParDiscoveryServiceException;
     * update and rollback follow the same pattern.
     */
    public Hpe3ParDiscoveryItem create(final CreateHpe3ParDiscoveryItemRequest request) throws Hpe3ParDiscoveryServiceException {

        try {
            return manageDiscoveryItemOperation.create(request);

        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    public Hpe3ParDiscoveryItem update(final UpdateHpe3ParDiscoveryItemRequest request) throws Hpe3ParDiscoveryServiceException {

        try {
            return manageDiscoveryItemOperation.update(request);

        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    public void refresh(final RefreshDiscoveryItemRequest request) throws Hpe3ParDiscoveryServiceException {

        try {

            // In async mode this method returns as soon as the task is queued. The outer catch
            // then covers only queueing failures, and the refresh outcome reaches the caller only
            // through request.success or request.failure.
            if (request.isAsync()) {

                enqueue("hpe3par.services.inventory.task.discovery", (factory) -> {

                    // Failures inside the task go to request.failure instead of being thrown,
                    // because the caller has already returned and no one else would see them.
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();

                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });

            } else {
                // The sync path makes no success or failure callback: errors propagate and are
                // wrapped by the catch below.
                refreshDiscoveryItemOperation.run(request);
            }

        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    public void rollback(final Hpe3ParDiscoveryItem di) throws Hpe3ParDiscoveryServiceException {

        try {
            manageDiscoveryItemOperation.rollback(di);

        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    /**
     * Follows the same inline-or-queued pattern as refresh, with its own task-name key and the
     * refresh-all operation.
     */
    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws Hpe3ParDiscoveryServiceException {

        try {

            if (request.isAsync()) {

                enqueue("hpe3par.services.inventory.task.discovery.all", (factory) -> {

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
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    /**
     * Unlike create and refresh, canRemove and remove pass the operation's exceptions through
     * unwrapped.
     */
    public OperationCheckResponse canRemove(final DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {

        return removeDiscoveryItemOperation.canRun(discoveryItem);
    }

    public void remove(final Hpe3ParDiscoveryItem di) throws HypervisorDiscoveryServiceException {

        removeDiscoveryItemOperation.run(di);
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {

        // The task name is looked up from the key through Lang. The account info is created here
        // on the caller's thread at queue time, not when the task later runs.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {

        // Returns true once at least one discovery item has finished creation. When this is called
        // through the proxy, the read-only transaction also covers the internal
        // getDiscoveryItemCount call.
        return getDiscoveryItemCount() > 0;
    }

    @Override
    public long getBackupCount() {

        // Backups and replicas are not counted for Hpe3Par here, so both counts are fixed at zero.
        return 0;
    }

    @Override
    public long getDiscoveryItemCount() {

        long count = 0;

        List<Hpe3ParDiscoveryItem> allDi = gr.getAll(Hpe3ParDiscoveryItem.class);

        for (Hpe3ParDiscoveryItem di : allDi) {

            // Items whose create is still pending are skipped. For example, three stored items
            // with one pending create give a count of 2.
            if (!di.getStateInfo().getChangeStatus().createIsPending()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public long getReplicaCount() {

        return 0;
    }

    public void refreshOrphanedDiscoveryItems(final MultitenancyConstants.STATE_CHANGE_REASON reason) throws Hpe3ParDiscoveryServiceException {

        // The call is passed straight through, and nothing is wrapped here even though the method
        // declares the service exception.
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws Hpe3ParDiscoveryServiceException {
        try {
            CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
            // The local response is filled through its setter inside the lambda, because a lambda
            // cannot reassign a captured local variable.
            gr.read(() -> {
                List<HostInfo> hostInfoList = new ArrayList<>();
                List<Hpe3ParDiscoveryItem> allDi = gr.getAll(Hpe3ParDiscoveryItem.class);
                // The map lets items that share a host share one HostInfo, while the list keeps
                // the hosts in first-seen order for the response.
                Map<String, HostInfo> hostInfoHashMap = new HashMap<>();
                for (Hpe3ParDiscoveryItem di : allDi) {
                    if (!di.getStateInfo().getChangeStatus().createIsPending()) {
                        // A repeated host only increments its count. For example, three items on
                        // host A and one on host B give two entries, with counts 3 and 1.
                        if (hostInfoHashMap.containsKey(di.getHost())) {
                            int databaseCount = hostInfoHashMap.get(di.getHost()).getVmCount();
                            hostInfoHashMap.get(di.getHost()).setVmCount(databaseCount + 1);
                        } else {
                            HostInfo hostInfo = new HostInfo();
                            // The first item seen for a host fixes the version, and later items on
                            // that host leave it unchanged. A null system version becomes an empty
                            // string, and the socket count is always 0.
                            hostInfo.setHwVersion(ObjectUtils.firstNonNull(di.getSystemVersion(), "")).setSocketCount(0).setVmCount(1);
                            hostInfoList.add(hostInfo);
                            hostInfoHashMap.put(di.getHost(), hostInfo);
                        }
                    }
                }
                response.setHostInfoList(hostInfoList);
            });
            return response;

        } catch (Exception e) {
            // Only Exception is caught here, so unlike the other wrapped methods an Error escapes
            // unwrapped.
            throw new Hpe3ParDiscoveryServiceException(e);
        }
    }
}
