/*
 * Refreshes a Proxmox VE discovery item. run takes an exclusive lock and calls doRefresh, which
 * marks the item UPDATING and opens one API session. It then records the cluster, the hosts with
 * their storages, the VMs and the pools, in that order: VMs are matched to hosts stored earlier in
 * the same pass, and markGone needs both sets. A RefreshContext carries the item, session, cluster
 * and one timestamp into the host and pool services. On failure, run reports the error, sets the
 * item INACCESSIBLE if it held the lock, and rethrows the error wrapped.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxConfirmToProceedAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.StateInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.PoolService;
import com.company.product.hypervisors.proxmox.discovery.core.services.StorageService;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.PoolDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.Cluster;
import com.company.product.libs.proxmox.model.ClusterResponse;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.model.Pool;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes one Proxmox VE discovery item under an exclusive lock: connects to the API of its
 * address, records the cluster (when the node belongs to one), each node as a host with the
 * storages it sees, each QEMU VM with its disks and NICs, and the resource pools. Hosts, VMs and
 * pools the server no longer lists are kept but marked INACCESSIBLE / NOT_FOUND. A failure leaves the item INACCESSIBLE and
 * is reported as an alarm or as an alert attached to the item.
 */
@Component("ProxmoxRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractDiscoveryOperation {

    /**
     * Used only by report, to attach an alert to the item when the error target is not an alarm.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Gives storeCluster the existing cluster record, so a refresh updates that record instead of
     * adding a second one.
     */
    @Autowired
    private ClusterService clusterService;

    @Autowired
    private HostService hostService;

    /**
     * Only asked whether a host already has a linked storage, before storeStorages links a new
     * one.
     */
    @Autowired
    private StorageService storageService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private PoolService poolService;

    /**
     * Wraps every failure in ProxmoxDiscoveryServiceException, except a lock failure when the
     * request asks to skip on lock failure.
     */
    public void run(RefreshDiscoveryItemRequest request) throws ProxmoxDiscoveryServiceException {
        LockResult lock = null;
        ProxmoxDiscoveryItem di = request.getDiscoveryItem();
        // Read before any work, so report sees the add/edit state the item had when the refresh
        // began; a successful doRefresh clears the change status.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("proxmox.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(di, request);
        } catch (Throwable t) {
            // A failed lock attempt leaves lock null; with skip-on-lock-fail the call returns
            // quietly, with no alert, no report and no exception.
            if (lock == null && (t instanceof LockServiceException) && request.isSkipOnLockFail()) {
                return;
            }
            alerter.error(t);
            report(di, request.getPreferredErrorTarget(), isNew, hasChanges, t);
            // Only a run that got the lock writes the failure state; when locking itself failed,
            // the item's state is left as it is.
            if (lock != null) {
                try {
                    gr.write(() -> {
                        ProxmoxDiscoveryItem local = gr.reattach(di);
                        local.getStateInfo().setState(Stateful.STATE.INACCESSIBLE).setStatus(StateInfo.STATUS.NONE);
                        gr.save(local);
                    });
                    changeStateForDIsInTenant(di, true, true, null);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            throw new ProxmoxDiscoveryServiceException(t);
        } finally {
            // Runs on every path, including the early return, where lock may still be null.
            lockService.unlock(lock);
        }
    }

    /**
     * Does the refresh itself. The timestamp taken at the start is stamped on every record written
     * in this pass and on the item, so one pass shares one time.
     */
    private void doRefresh(ProxmoxDiscoveryItem item, RefreshDiscoveryItemRequest request) throws Exception {
        DateTime timestamp = DatetimeUtils.getCurrentDatetime();
        gr.write(() -> {
            ProxmoxDiscoveryItem local = gr.reattach(item);
            local.getStateInfo().setStatus(StateInfo.STATUS.UPDATING);
            gr.save(local);
        });
        // Reloaded after the write, so the rest of the pass works on a fresh copy; the final write
        // reattaches the original argument instead.
        ProxmoxDiscoveryItem di = reload(item);
        alerter.l7info("proxmox.services.discovery.starting", di.getName(), di.getHost());
        // try-with-resources closes the API session on every exit, including the confirmation
        // return and thrown exceptions.
        try (ProxmoxService proxmoxService = ProxmoxUtils.createProxmoxService(gr, di, di.getHost())) {
            List<Node> nodes = proxmoxService.getNodes();
            // A server with no nodes counts as a failure, which run turns into an INACCESSIBLE
            // item.
            if (nodes.isEmpty()) {
                throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.discovery.no.nodes", di.getHost()));
            }
            // Only the first listed node's version is read, and it stands for the whole server.
            String version = ProxmoxUtils.getVersion(proxmoxService.getNodeVersion(nodes.get(0).getNode()));
            // a version above the supported range waits for the user's confirmation
            if (ProxmoxUtils.isAboveMaximumSupportProxmoxVersion(version) && !Boolean.TRUE.equals(di.getConfirmed())) {
                // Returning here skips the final write, so the item's state and updated time stay
                // unchanged until a later, confirmed refresh.
                waitForConfirmation(item);
                return;
            }
            RefreshContext context = new RefreshContext().setDiscoveryItem(di).setProxmoxService(proxmoxService).setTimestamp(timestamp);
            // cluster mode follows the item's type: a host item stays on its node even when the server is clustered
            if (ProxmoxDiscoveryItem.TYPE.CLUSTER.equals(di.getType()) && ProxmoxUtils.hasClusterInfo(proxmoxService)) {
                // Setting the cluster is what turns cluster mode on for the rest of the pass; a
                // cluster item on a server without cluster info runs like a host item.
                context.setCluster(storeCluster(di, ProxmoxUtils.getCluster(proxmoxService), version, timestamp));
            }
            // a host item stands for the node the cluster status lists at the item's address
            String itemNode = context.isClusterMode() ? null : nodeAt(proxmoxService, di.getHost());
            Map<String, ProxmoxHost> hosts = new HashMap<>();
            for (Node node : nodes) {
                if (itemNode != null && !itemNode.equals(node.getNode())) {
                    continue;
                }
                // Checked before each node, so a stop request ends the pass between nodes; the
                // ExecutionStoppedException reaches run like any other failure.
                assertNotStopped(request);
                ProxmoxHost host = hostService.discover(new HostDiscoveryRequest().setRefreshContext(context).setNode(node));
                // A host without an id gets no storages, and its VMs are skipped below, because
                // VMs are matched through this map by node name.
                if (host != null && host.getId() != null) {
                    hosts.put(node.getNode(), host);
                    storeStorages(context, host, proxmoxService.getStorages(node.getNode()));
                }
                if (!context.isClusterMode()) {
                    // a host item stands for the node at its address only
                    break;
                }
            }
            // Ids of VM records confirmed in this pass; markGone marks every other VM of a stored
            // host NOT_FOUND.
            Set<Long> foundVms = new HashSet<>();
            // Every VM in the cluster resource list is visited, but only those on a node stored
            // above are discovered.
            for (VirtualMachineConfig listed : proxmoxService.getClusterResourceVms().getClusterVMs()) {
                assertNotStopped(request);
                ProxmoxHost host = hosts.get(listed.getNode());
                if (host == null) {
                    continue;
                }
                try {
                    // Each VM's full config is fetched with the node and VM id taken from the
                    // resource list.
                    VirtualMachineConfig config = ProxmoxUtils.createVm(listed.getNode(), listed.getVmId(), proxmoxService);
                    VirtualMachine vm = virtualMachineService.discover(new VmDiscoveryRequest(di, host, config, timestamp)
                            .setProxmoxService(proxmoxService));
                    if (vm != null && vm.getId() != null) {
                        foundVms.add(vm.getId());
                    }
                } catch (ProxmoxDiscoveryServiceException e) {
                    alerter.error(e);
                    // the VM is still listed: its record is not marked NOT_FOUND in this pass
                    for (VirtualMachine known : virtualMachineService.getByHost(host)) {
                        if (listed.getVmId().equals(known.getVmId())) {
                            foundVms.add(known.getId());
                        }
                    }
                }
            }
            // Runs after all hosts and VMs are handled, so only records missing from this pass are
            // marked; any host of the item not in the map becomes INACCESSIBLE.
            markGone(di, hosts, foundVms, timestamp);
            Set<Long> foundPools = new HashSet<>();
            for (Pool pool : proxmoxService.getPools()) {
                // discover returns the saved pool, and its id is what keeps that pool out of
                // markGone.
                foundPools.add(poolService.discover(new PoolDiscoveryRequest().setRefreshContext(context).setPool(pool)).getId());
            }
            poolService.markGone(di, foundPools, timestamp);
            // Version protection alarms are checked once for the cluster, or once per stored host
            // for a host item.
            if (context.isClusterMode()) {
                checkAndDisplayUnSupportedVersionProtectionAlarms(di, context.getCluster());
            } else {
                hosts.values().forEach(host -> checkAndDisplayUnSupportedVersionProtectionAlarms(di, host));
            }
        }
        // Reached only when nothing was thrown and no confirmation is awaited: the item becomes
        // OK, its alert is cleared and progress is set to 100.
        gr.write(() -> {
            ProxmoxDiscoveryItem local = gr.reattach(item);
            StateInfo stateInfo = local.getStateInfo();
            stateInfo.setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setProgress(100).setAlert(null);
            // A pending edit is applied, and the change status cleared, only after a successful
            // refresh.
            if (stateInfo.getChangeStatus().hasChanges()) {
                stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                local.applyEditChanges();
            }
            local.setUpdated(timestamp);
            gr.save(local);
        });
        changeStateForDIsInTenant(item, true, false, null);
        alerter.l7info("proxmox.services.discovery.finished", item.getName());
    }

    /**
     * Upserts the item's single cluster record. It takes the record clusterService finds, or a new
     * one with added set to the timestamp, then rewrites name, uuid, version and updated and sets
     * the condition back to NORMAL. The one-slot array carries the saved entity out of the write
     * lambda.
     */
    private ProxmoxCluster storeCluster(ProxmoxDiscoveryItem di, ClusterResponse response, String version, DateTime timestamp) throws Exception {
        ProxmoxCluster[] stored = new ProxmoxCluster[1];
        gr.write(() -> {
            ProxmoxDiscoveryItem local = gr.reattach(di);
            ProxmoxCluster cluster = clusterService.getByDiscoveryItem(local);
            if (cluster == null) {
                cluster = new ProxmoxCluster().setDiscoveryItem(local).setAdded(timestamp);
            }
            cluster.setName(response.getCluster().getName()).setUuid(ProxmoxUtils.getClusterUuid(response.getCluster()))
                    .setVersion(version).setUpdated(timestamp);
            cluster.setCondition(Hierarchical.CONDITION.NORMAL);
            stored[0] = gr.save(cluster);
        });
        return stored[0];
    }

    /**
     * In a cluster every storage is recorded once for the cluster (a node finds it by name through
     * its cluster). A host item has no cluster; the storage model links a host to one storage, so
     * the host is linked to its first storage for VM images and the others are recorded unlinked.
     */
    private void storeStorages(RefreshContext context, ProxmoxHost host, List<Storage> storages) throws Exception {
        gr.write(() -> {
            ProxmoxHost localHost = gr.reattach(host);
            ProxmoxCluster cluster = context.isClusterMode() ? gr.reattach(context.getCluster()) : null;
            // True when the host already has a storage from an earlier pass, so each call links at
            // most one new storage to the host, and none when a link exists.
            boolean hostLinked = !storageService.getByHost(localHost).isEmpty();
            for (Raw raw : storages.stream().map(Raw::new).toList()) {
                ProxmoxStorage storage;
                // The lookup key is the cluster uuid or the host name, plus the storage name. For
                // example, cluster uuid abc and storage local give abc/local, shared by all nodes;
                // host pve1 gives pve1/local.
                String uuid = (cluster != null ? cluster.getUuid() : localHost.getName()) + "/" + raw.storage.getStorage();
                List<ProxmoxStorage> found = gr.getMultipleByAttribute(ProxmoxStorage.class, null, "uuid", uuid);
                storage = found.isEmpty() ? null : found.get(0);
                if (storage == null) {
                    storage = new ProxmoxStorage().setName(raw.storage.getStorage()).setUuid(uuid).setCluster(cluster)
                            .setAdded(context.getTimestamp()).setHosts(new ArrayList<>());
                    // Only a newly created storage that holds VM images can be linked; an existing
                    // record keeps the hosts it already has.
                    if (cluster == null && !hostLinked && raw.holdsImages()) {
                        storage.getHosts().add(localHost);
                        hostLinked = true;
                    }
                }
                // Type, content, capacity and free space are rewritten on every pass; a missing
                // total or avail becomes 0 through Raw.
                storage.setType(raw.storage.getType()).setContent(raw.storage.getContent()).setCapacity(raw.total()).setFreeSpace(raw.avail())
                        .setUpdated(context.getTimestamp());
                // A null active flag counts as active; any value other than 1 makes the storage
                // INACCESSIBLE.
                storage.setCondition(raw.storage.getActive() == null || raw.storage.getActive() == 1 ? Hierarchical.CONDITION.NORMAL
                        : Hierarchical.CONDITION.INACCESSIBLE);
                gr.save(storage);
            }
        });
    }

    /** A storage as the node reports it. */
    private record Raw(Storage storage) {
        long total() {
            // A null total is read as 0 rather than failing the unboxing.
            return storage.getTotal() == null ? 0L : storage.getTotal();
        }

        long avail() {
            return storage.getAvail() == null ? 0L : storage.getAvail();
        }

        boolean holdsImages() {
            // Content is matched as a substring, so a list such as images,iso qualifies.
            return storage.getContent() != null && storage.getContent().contains("images");
        }
    }

    /**
     * Hosts of the item the server no longer lists become INACCESSIBLE, their VMs the server no
     * longer lists NOT_FOUND.
     */
    private void markGone(ProxmoxDiscoveryItem di, Map<String, ProxmoxHost> foundHosts, Set<Long> foundVms, DateTime timestamp) throws Exception {
        Set<Long> hostIds = new HashSet<>();
        for (ProxmoxHost host : foundHosts.values()) {
            hostIds.add(host.getId());
            // Only VMs of hosts stored in this pass are checked; VMs of hosts that drop out keep
            // their condition.
            for (VirtualMachine vm : virtualMachineService.getByHost(host)) {
                // VMs that are already NOT_FOUND are skipped, so the warning and the write happen
                // once per disappearance.
                if (!foundVms.contains(vm.getId()) && vm.getCondition() != Hierarchical.CONDITION.NOT_FOUND) {
                    alerter.l7warn("proxmox.services.discovery.vm.not.found", vm.getName());
                    virtualMachineService.setVmCondition(vm, Hierarchical.CONDITION.NOT_FOUND, timestamp);
                }
            }
        }
        for (ProxmoxHost host : hostService.getByDiscoveryItem(di)) {
            if (!hostIds.contains(host.getId())) {
                hostService.markInaccessible(host, timestamp);
            }
        }
    }

    /**
     * The name of the node whose address (in the cluster status) is the host or the address it resolves to; null when
     * no node has it.
     */
    private static String nodeAt(ProxmoxService proxmoxService, String host) throws Exception {
        // The name is resolved through DNS, and an unresolvable name throws, which fails the
        // refresh. Comparing both the raw string and the resolved address lets either a literal IP
        // or a host name match.
        String address = InetAddress.getByName(host).getHostAddress();
        for (Cluster node : ProxmoxUtils.getCluster(proxmoxService).getNodes()) {
            if (host.equals(node.getIp()) || address.equals(node.getIp())) {
                return node.getName();
            }
        }
        return null;
    }

    /**
     * Reads the item by id in its own read call; the one-slot array carries the result out of the
     * lambda.
     */
    private ProxmoxDiscoveryItem reload(ProxmoxDiscoveryItem di) throws Exception {
        ProxmoxDiscoveryItem[] result = new ProxmoxDiscoveryItem[1];
        gr.read(() -> result[0] = gr.get(ProxmoxDiscoveryItem.class, di.getId()));
        return result[0];
    }

    /**
     * Sets confirmToProceed and raises the alarm only the first time. waiting records whether the
     * flag was already true, so later refreshes that still see an unconfirmed newer version do not
     * raise it again.
     */
    private void waitForConfirmation(ProxmoxDiscoveryItem item) throws Exception {
        boolean[] waiting = {false};
        gr.write(() -> {
            ProxmoxDiscoveryItem local = gr.reattach(item);
            waiting[0] = Boolean.TRUE.equals(local.getConfirmToProceed());
            local.setConfirmToProceed(true);
            local.getStateInfo().setStatus(StateInfo.STATUS.NONE);
            gr.save(local);
        });
        if (!waiting[0]) {
            alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new ProxmoxConfirmToProceedAlarm(reload(item), Lang.get("name.proxmox.di")));
        }
    }

    /**
     * A null stop listener means the run cannot be stopped.
     */
    private static void assertNotStopped(RefreshDiscoveryItemRequest request) throws ExecutionStoppedException {
        if (request.getStopListener() != null && request.getStopListener().isStopped()) {
            throw new ExecutionStoppedException();
        }
    }

    /**
     * Builds an error event from the throwable's description and sends it as a discovery alarm, or
     * attaches it to the item as an alert. The alert title covers adding (new item), editing
     * (pending changes) or refreshing. Errors here are only logged, so they never hide the failure
     * that run rethrows.
     */
    private void report(ProxmoxDiscoveryItem di, AbstractRequest.ERROR_TARGET target, boolean isNew, boolean hasChanges, Throwable t) {
        try {
            EventError63 alarm = new EventError63(di, Lang.toKey("name.proxmox.di"), Utils.getDescription(t));
            if (target.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = Lang.get(isNew ? "proxmox.event.di.cannot.add.title"
                        : (hasChanges ? "proxmox.event.di.cannot.edit.title" : "proxmox.event.di.cannot.refresh.title"));
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }
}
