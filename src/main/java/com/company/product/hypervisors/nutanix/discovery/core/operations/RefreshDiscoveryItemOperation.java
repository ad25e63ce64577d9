/*
 * Refreshes one Nutanix discovery item from Prism. run takes an exclusive lock and doRefresh
 * builds one ApiClient2 from the item's stored host, port and credentials. Through it, doRefresh
 * reads clusters, hosts, storage containers, networks and VMs, and the helpers write them through
 * gr inside write blocks. Every touched record is stamped with the single start time taken when
 * doRefresh begins. The steps run in a fixed order: cluster and host UUIDs are gathered before
 * markNotFound, the totals follow markNotFound so missing clusters are skipped, and networks come
 * before VMs so NICs can link to them. On failure, report raises an alarm or attaches an alert,
 * and the item goes INACCESSIBLE if the lock was held.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.parse.NutanixUniquenessDetector;
import com.company.product.hypervisors.nutanix.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NutanixDiscoveryItemService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverHostRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverStorageContainerRequest;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import io.swagger.client.api.ClustersApi;
import io.swagger.client.api.HostsApi;
import io.swagger.client.api.NetworksApi;
import io.swagger.client.api.StorageContainersApi;
import io.swagger.client.api.VmsApi;
import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;

import java.util.List;
import java.util.Map;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes one Nutanix discovery item under an exclusive lock: reads its clusters, hosts and
 * storage containers from Prism and records them, and reports a failure as an alarm or as an alert
 * attached to the item.
 */
@Component("NutanixRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractDiscoveryOperation {

    @Autowired
    private com.company.product.services.ict.IctService ictService;

    /**
     * Used only by report, to attach an alert to the item when the error target is not an alarm.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private NutanixDiscoveryItemService discoveryItemService;

    /**
     * Asked once per cluster Prism lists; a DUPLICATE_FOUND answer aborts the whole refresh.
     */
    @Autowired
    private NutanixUniquenessDetector uniquenessDetector;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private HostService hostService;

    @Autowired
    private StorageContainerService storageContainerService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * hasChanges and isNew are read before the refresh starts. A successful setState(OK) clears
     * the change status, so a failure raised after that point still gets the title for the request
     * as it arrived.
     */
    public void run(RefreshDiscoveryItemRequest request) throws NutanixDiscoveryServiceException {
        // Stays null when lockExclusively throws; the catch uses this to tell a lock failure from
        // a refresh failure.
        LockResult lock = null;
        NutanixDiscoveryItem di = request.getDiscoveryItem();
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("nutanix.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(di);
        } catch (Throwable t) {
            // A lock failure with skipOnLockFail set returns without reporting or throwing, and
            // the item's state is left untouched.
            if (lock == null && (t instanceof LockServiceException) && request.isSkipOnLockFail()) {
                return;
            }
            // report logs its own errors, so the original throwable still reaches the rethrow
            // below.
            report(di, request.getPreferredErrorTarget(), isNew, hasChanges, t);
            // Only a call that obtained the lock changes the item's state; a lock failure without
            // the skip flag reports and rethrows but leaves the state as it was.
            if (lock != null) {
                try {
                    discoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, true);
                } catch (Exception e) {
                    // A failure to set the state is only logged, so the original error is what
                    // propagates.
                    alerter.error(e);
                }
            }
            throw new NutanixDiscoveryServiceException(t);
        } finally {
            // Also runs on the skip path above, where lock is still null.
            lockService.unlock(lock);
        }
    }

    /**
     * Type name used in the started, updated and failed events and in the EventError63 alarm.
     */
    private static I18nKey getDiTypeName() {
        return Lang.toKey("name.nutanix.di");
    }

    private void doRefresh(NutanixDiscoveryItem discoveryItem) throws Exception {
        // One timestamp for the whole refresh. Records written in this pass carry it as their
        // updated time, which is how this pass's writes can be told from older ones.
        final DateTime startTime = DatetimeUtils.getCurrentDatetime();
        boolean isNew = discoveryItem.getStateInfo().getChangeStatus().createIsPending();
        DiscoveryItemEventInfo eventInfo = new DiscoveryItemEventInfo();
        eventInfo.setItemType(getDiTypeName()).setName(discoveryItem.getName()).setTitle(Lang.toKey("name.nutanix.cluster"));
        Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(eventInfo));
        // The reattached instance is used from here on; it is replaced by setState's return value
        // near the end.
        NutanixDiscoveryItem di = gr.reattach(discoveryItem);
        try {
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.discovery.starting", di.getHost(), di.getId());
            // Per setStatus, a status other than NONE also clears the alert left by the previous
            // refresh.
            discoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            ApiClient2 client = new ApiClient2(di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
            RefreshContext context = new RefreshContext(di, startTime);

            // UUIDs of the clusters Prism lists in this pass, handed to markNotFound.
            java.util.Set<String> clusterUuids = new java.util.HashSet<>();
            for (GetDtoApplianceConfigurationClusterDTO apiCluster : new ClustersApi(client).getClusters()) {
                UniquenessAssessmentResult unique = uniquenessDetector.isClusterUnique(apiCluster, di);
                // Throwing here stops the loop, so clusters saved earlier in the same loop stay
                // saved while later ones are not written. The message names the other item, or
                // nothing when the result carries none.
                if (unique.getResult() == UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND) {
                    throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.discovery.cluster.duplicated",
                            apiCluster.getName(), unique.getExistingDi() == null ? "" : unique.getExistingDi().getName()));
                }
                saveCluster(di, apiCluster, startTime);
                clusterUuids.add(apiCluster.getUuid());
            }
            // Kept as a list because saveClusterTotals sums the same hosts' cores and sockets
            // later.
            List<GetDtoApplianceConfigurationNodeDTO> hosts = new HostsApi(client).getHosts();
            java.util.Set<String> hostUuids = new java.util.HashSet<>();
            for (GetDtoApplianceConfigurationNodeDTO host : hosts) {
                hostService.discover(new DiscoverHostRequest(host, context));
                hostUuids.add(host.getUuid());
            }
            // Runs after both loops. If Prism returns no clusters, every stored cluster and host
            // of the item is marked NOT_FOUND.
            markNotFound(di, clusterUuids, hostUuids, startTime);
            for (GetDtoApplianceConfigurationContainerDTO container : new StorageContainersApi(client).getContainers()) {
                storageContainerService.discover(new DiscoverStorageContainerRequest(container, context));
            }
            // Comes after markNotFound, so a cluster Prism stopped listing keeps the counts it
            // last had.
            saveClusterTotals(di, hosts, startTime);
            // The network map, keyed by UUID, lets VM discovery link each NIC to its network.
            Map<String, Network> networks = virtualMachineService.discoverNetworks(di, new NetworksApi(client).getNetworks(), startTime);
            virtualMachineService.discover(di, new VmsApi(client).getVMs(), networks, startTime);

            alerter.updateProgressAndDescription(event, 100, null);
            // setState(OK) also applies pending edits and clears the change status; the returned
            // instance goes into the updated event.
            di = discoveryItemService.setState(di, Stateful.STATE.OK, false);
            // Duration in whole seconds, truncated by Joda Seconds: a refresh that took 90.9 s
            // reports 90.
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(eventInfo,
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
            // the jobs follow the inventory (an ICT failure is only logged, the refresh stays done)
            try {
                ictService.runIctOnAllJobs(com.company.product.services.ict.call.RunIctOnAllJobsRequest.sync(
                        com.company.product.services.ict.IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                        com.company.product.constants.CommonConstants.HvType.NUTANIX));
            } catch (Throwable t) {
                alerter.error(t);
            }
        } catch (Throwable t) {
            // Logs the error, emits the failed event and resets progress to 0. A failure of that
            // reset is only logged so that t is the one rethrown to run.
            alerter.error(t);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(eventInfo,
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
            try {
                alerter.updateProgressAndDescription(event, 0, null);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            throw t;
        }
    }

    /**
     * The one-element array carries the saved cluster out of the lambda. A new cluster starts with
     * 0 cores and sockets until saveClusterTotals fills them; if several clusters match the UUID,
     * the first is updated.
     */
    private void saveCluster(final NutanixDiscoveryItem di, final GetDtoApplianceConfigurationClusterDTO apiCluster, final DateTime now) throws Exception {
        NutanixCluster[] saved = {null};
        gr.write(() -> {
            NutanixDiscoveryItem local = gr.reattach(di);
            List<NutanixCluster> found = clusterService.getByUuid(local, apiCluster.getUuid());
            NutanixCluster cluster = found.isEmpty()
                    ? new NutanixCluster().setDiscoveryItem(local).setAdded(now).setCoreCount(0).setSocketCount(0)
                    : found.get(0);
            cluster.setName(apiCluster.getName()).setUuid(apiCluster.getUuid()).setVersion(apiCluster.getVersion()).setUpdated(now);
            // Resets a cluster marked NOT_FOUND earlier to NORMAL once Prism lists it again.
            cluster.setCondition(Hierarchical.CONDITION.NORMAL);
            saved[0] = gr.save(cluster);
        });
        // Runs after the write block, on the instance gr.save returned.
        checkAndDisplayUnSupportedVersionProtectionAlarms(di, saved[0]);
    }

    /**
     * Clusters and hosts of the item that Prism no longer lists are kept but marked NOT_FOUND, as VMs are.
     */
    private void markNotFound(final NutanixDiscoveryItem di, final java.util.Set<String> listedClusters, final java.util.Set<String> listed,
            final DateTime now) throws Exception {
        // Only records not already NOT_FOUND are saved. A cluster missing for three refreshes
        // keeps the updated time of the first refresh that missed it.
        gr.write(() -> {
            for (NutanixCluster cluster : clusterService.getByDiscoveryItem(gr.reattach(di))) {
                if (!listedClusters.contains(cluster.getUuid()) && cluster.getCondition() != Hierarchical.CONDITION.NOT_FOUND) {
                    cluster.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    cluster.setUpdated(now);
                    gr.save(cluster);
                }
            }
            // Same rule for hosts, matched against the UUIDs Prism listed in this pass.
            for (com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost host : hostService.getByDiscoveryItem(gr.reattach(di))) {
                if (!listed.contains(host.getUuid()) && host.getCondition() != Hierarchical.CONDITION.NOT_FOUND) {
                    host.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    host.setUpdated(now);
                    gr.save(host);
                }
            }
        });
    }

    /**
     * Cores and sockets of a cluster are those of its hosts.
     */
    private void saveClusterTotals(final NutanixDiscoveryItem di, final List<GetDtoApplianceConfigurationNodeDTO> hosts, final DateTime now) throws Exception {
        // Hosts are matched by their cluster UUID, and a null core or socket count counts as 0.
        // Hosts with 8 cores and 2 sockets and with 16 and 2 give 24 cores and 4 sockets. A listed
        // cluster with no listed hosts is set to 0 and 0.
        gr.write(() -> {
            for (NutanixCluster cluster : clusterService.getByDiscoveryItem(gr.reattach(di))) {
                if (cluster.getCondition() == Hierarchical.CONDITION.NOT_FOUND) {
                    continue;
                }
                int cores = 0;
                int sockets = 0;
                for (GetDtoApplianceConfigurationNodeDTO host : hosts) {
                    if (cluster.getUuid().equals(host.getClusterUuid())) {
                        cores += host.getNumCpuCores() == null ? 0 : host.getNumCpuCores();
                        sockets += host.getNumCpuSockets() == null ? 0 : host.getNumCpuSockets();
                    }
                }
                cluster.setCoreCount(cores).setSocketCount(sockets).setUpdated(now);
                gr.save(cluster);
            }
        });
    }

    /**
     * For an alert, the title is chosen in order: a pending create gives the add title, otherwise
     * pending changes give the edit title, otherwise the refresh title. Any exception here is
     * logged and not thrown, so the caller can still rethrow its own error.
     */
    private void report(NutanixDiscoveryItem di, AbstractRequest.ERROR_TARGET target, boolean isNew, boolean hasChanges, Throwable t) {
        try {
            AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t));
            if (target.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = Lang.get(isNew ? "nutanix.event.di.cannot.add.title"
                        : (hasChanges ? "nutanix.event.di.cannot.edit.title" : "nutanix.event.di.cannot.refresh.title"));
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }
}
