package com.company.product.hypervisors.proxmox.discovery.core.services.host;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.identification.ProxmoxIdentificationService;
import com.company.product.hypervisors.proxmox.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.model.GetNetworksRequest;
import com.company.product.libs.proxmox.model.GetNetworksResponse;
import com.company.product.libs.proxmox.model.GetNodeStatusRequest;
import com.company.product.libs.proxmox.model.GetNodeStatusResponse;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.NetUtils;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Registered under an explicit bean name.
 */
@Service("ProxmoxHostService")
public class HostService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ProxmoxIdentificationService identificationService;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private LockService lockService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private ClusterService clusterService;

    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Proxmox Host service");


    /**
     * How long to wait for a single candidate address to be probed.
     */
    private static final int PROBE_TIMEOUT_MS = 2000;

    /**
     * The total budget for probing all the alternative addresses, for nodes with many networks the
     * total probe time is bounded by this budget (remaining candidates are considered as
     * unreachable).
     */
    private static final long PROBE_BUDGET_MS = 6000L;


    /**
     * Finds or creates the host, locks it, refreshes it from node data and saves it. Every failure
     * is wrapped in ProxmoxDiscoveryServiceException, and the lock is released in all cases.
     */
    public ProxmoxHost discover(HostDiscoveryRequest request) throws ProxmoxDiscoveryServiceException {
        LockResult lock = null;
        try {
            Node proxmoxNode = request.getNode();
            RefreshContext context = request.getRefreshContext();
            ProxmoxDiscoveryItem di = context.getDiscoveryItem();
            ProxmoxService proxmoxService = context.getProxmoxService();
            // In cluster mode the node name identifies the host; otherwise the DI name is used.
            String hostDisplayName = context.isClusterMode() ? proxmoxNode.getNode() : di.getName();
            String version = ProxmoxUtils.getVersion(proxmoxService.getNodeVersion(proxmoxNode.getNode()));
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "proxmox.services.host.start", hostDisplayName, proxmoxNode.toString());
            // Identity is gathered before locking. On cluster DIs this may probe addresses for up
            // to the probe budget.
            HostIdentityInfo identity = gatherIdentityInfo(proxmoxService, proxmoxNode, version, di);
            if (!context.isClusterMode()) {
                // a node is added once: a host item refuses the node another host item holds
                String holder = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        for (ProxmoxHost other : gr.getMultipleByAttribute(ProxmoxHost.class, null, "uuid", identity.getUuid())) {
                            if (other.getDiscoveryItem() != null && !other.getDiscoveryItem().getId().equals(di.getId())
                                    && identity.getHostname().equals(other.getHostname())) {
                                return (T) other.getDiscoveryItem().getName();
                            }
                        }
                        return null;
                    }
                });
                if (holder != null) {
                    throw new ProxmoxDiscoveryServiceException(Lang.get("proxmox.services.discovery.host.duplicated", proxmoxNode.getNode(), holder));
                }
            }

            FindLocalHostRequest findRequest = new FindLocalHostRequest()
                    .setDi(di)
                    .setIdentity(identity)
                    .setAllowAlienDi(false); // exclude hosts from other DIs

            ProxmoxHost foundHost = identificationService.findLocalHost(findRequest);

            ProxmoxHost host = (foundHost == null) ? new ProxmoxHost() : foundHost;
            // Captured before the identity hostname overwrites it, so a changed address can be
            // reported after saving.
            String previousHostname = foundHost == null ? null : foundHost.getHostname();
            ProxmoxDiscoveryItem diToMergeCandidate = null;
            if (host.getId() == null) {
                host.setAdded(context.getTimestamp());
            }
            // always attach the host to the context we are discovering now
            if (context.isClusterMode()) {
                // The previous DI is read before the host is moved to the cluster, because the
                // host's DI link is cleared on the next line.
                diToMergeCandidate = foundHost == null ? null : getDi(foundHost);
                host.setCluster(context.getCluster()).setDiscoveryItem(null);
            } else {
                host.setCluster(null).setDiscoveryItem(di);
            }
            // Null identity values leave the stored values untouched.
            if (identity.getUuid() != null) {
                host.setUuid(identity.getUuid());
            }
            if (identity.getHostname() != null) {
                host.setHostname(identity.getHostname());
            }

            if (host.getId() != null) {
                // existing hosts are locked directly, new ones by node name and discovery item
                lock = lockService.lock(LockRequest.exclusive(host, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
            } else {
                // New hosts have no id yet, so the lock key is node name plus DI id. For example,
                // node "pve1" under DI 42 gives "pve1_42". Concurrent discoveries of the same node
                // under the same DI are serialized this way.
                String lockUuid = createLockUuid(di, proxmoxNode);
                LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
                lock = lockService.lock(lockRequest);
            }

            // another activity holds the lock
            if (lock.notGranted()) {
                // The changes already applied to host in memory are not saved on this path.
                alerter.l7warn("proxmox.services.discovery.host.cannot.lock", host.getName(), LockUtils.getBlockingActivity(lock, gr));
                return host;
            }

            Hierarchical.CONDITION condition = getCondition(proxmoxNode);

            // read info from node data
            BigInteger memoryBytes = BigInteger.valueOf(proxmoxNode.getMaxmem());
            // Integer division, so any remainder is dropped. For example, 17179869184 bytes gives
            // 16384 MB.
            long memoryMb = memoryBytes.divide(BigInteger.valueOf(1024 * 1024)).longValue();
            int coreCount = proxmoxNode.getMaxcpu();

            // get the rest of needed data specifically for nodes
            GetNodeStatusResponse getNodeStatusResponse = proxmoxService.getNodeStatus(new GetNodeStatusRequest(proxmoxNode.getNode()));
            int socketCount = getNodeStatusResponse.getCpuInfo().getSockets().intValue();

            // gather host information, and set the rest of data
            host.setName(hostDisplayName)
                    .setCoreCount(coreCount)
                    .setSocketCount(socketCount)
                    .setMemorySize(memoryMb)
                    .setVersion(version)
                    .setUpdated(context.getTimestamp());

            host.setCondition(condition);

            // and save
            gr.write(() -> {
                gr.save(host);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "proxmox.services.host.end", hostDisplayName, host.toString());
            });

            // Only reported in cluster mode, for a host that already existed with a different
            // hostname.
            if (context.isClusterMode() && previousHostname != null && !previousHostname.equals(host.getHostname())) {
                alerter.l7warn(Options.prefixedBy(new Identifiable[]{di}), "proxmox.services.host.address.changed", hostDisplayName, previousHostname, host.getHostname());
            }
            // Only HOST-type DIs are removed. A failure is logged and does not affect the
            // discovered host.
            if (diToMergeCandidate != null && ProxmoxDiscoveryItem.TYPE.HOST.equals(diToMergeCandidate.getType())) {
                try {
                    removeDiscoveryItemOperation.run(diToMergeCandidate);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            return host;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        } finally {
            // The lock is null if the failure happened before locking. A lock that was not granted
            // is still passed to unlock.
            if (lock != null) {
                lockService.unlock(lock);
            }
        }

    }

    private Hierarchical.CONDITION getCondition(Node proxmoxNode) {
        Hierarchical.CONDITION condition;

        // Node status data point (online|offline|unknown)
        String status = proxmoxNode.getStatus();
        // Anything other than "online", including null, maps to INACCESSIBLE.
        if (status == null) {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        } else {
            switch (status) {
                case "online":
                    condition = Hierarchical.CONDITION.NORMAL;
                    break;
                case "offline":
                case "unknown":
                default:
                    condition = Hierarchical.CONDITION.INACCESSIBLE;
            }
        }

        return condition;
    }

    private String createLockUuid(ProxmoxDiscoveryItem di, Node proxmoxHost) {
        return proxmoxHost.getNode() + "_" + di.getId();
    }


    /**
     * Hosts found through a cluster DI are linked to the cluster and not to the DI, because
     * discover clears the DI link in cluster mode.
     */
    public List<ProxmoxHost> getByDiscoveryItem(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        ProxmoxCluster cluster = clusterService.getByDiscoveryItem(di);
        return cluster == null ? getByDiscoveryItemDirectly(di) : getByCluster(cluster);
    }

    public List<ProxmoxHost> getByDiscoveryItemDirectly(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(ProxmoxHost.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public List<ProxmoxHost> getByCluster(ProxmoxCluster cluster) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(ProxmoxHost.class, Restriction.NAME_ASC_CI, "cluster", cluster);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public List<ProxmoxHost> getByCluster(ProxmoxCluster cluster, String pattern) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.searchByPartialName(ProxmoxHost.class, pattern, "cluster", cluster);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public List<ProxmoxHost> getByClusterAndHostUuid(ProxmoxCluster cluster, String hostUuid) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(ProxmoxHost.class, Restriction.NAME_ASC_CI, "cluster", cluster, "uuid", hostUuid);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }


    public List<ProxmoxHost> getByDiscoveryItem(ProxmoxDiscoveryItem di, String pattern) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.searchByPartialName(ProxmoxHost.class, pattern, "discoveryItem", di);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Gathers the identity details of the supplied node. In case the di is on cluster level and
     * multiple addresses are configured on the node, the most suitable (and if possible reachable)
     * address gets selected, see {@link HostAddressSelector}.
     *
     * @param proxmoxService
     *            the proxmox api client
     * @param host
     *            the node
     * @param version
     *            the version of the node
     * @param di
     *            the discovery item from which the discovery is executed
     * @return the gathered identity details
     * @throws Exception
     *             in case something goes wrong
     */
    public HostIdentityInfo gatherIdentityInfo(ProxmoxService proxmoxService, Node host, String version, ProxmoxDiscoveryItem di) throws
            Exception {
        String name = host.getNode();
        // Outside cluster level this value is used as-is.
        String hostname = di.getHost(); // in case the discovery is not on cluster level, then the hostname is taken from DI
        if (di.getType().equals(ProxmoxDiscoveryItem.TYPE.CLUSTER)) {
            // on cluster level the address is selected from the networks of the node
            GetNetworksResponse networksResponse = proxmoxService.getNetworks(new GetNetworksRequest(host.getNode()));
            HostAddressSelector.Selection selection =
                    HostAddressSelector.select(networksResponse.getNetWorks(), di.getHost(), createReachabilityProbe(di));
            if (selection == null) {
                // no address found, fall back to the node name
                hostname = host.getNode();
                alerter.l7warn("proxmox.services.host.no.hostname2", name);
            } else {
                hostname = selection.getAddress();
                // Warnings are only raised when there was an actual choice between several
                // addresses.
                if (selection.getCandidates().size() > 1) {
                    String candidates = StringUtils.join(selection.getCandidates(), ",");
                    if (HostAddressSelector.REASON.NO_REACHABLE_ADDRESS.equals(selection.getReason())) {
                        alerter.l7warn("proxmox.services.host.no.hostname3", hostname, candidates);
                    } else {
                        alerter.l7warn("proxmox.services.host.no.hostname4", hostname, candidates);
                    }
                }
            }
        }
        // The uuid is the node id as returned by the API.
        String uuid = host.getId();
        return new HostIdentityInfo(name, uuid, hostname, version);
    }

    /**
     * Creates the reachability probe we use in order to select the best address of a node. While
     * probing the budget is checked, in case it gets exhausted all the remaining candidates are
     * regarded as unreachable. Do note that in case the connection to proxmox goes through a proxy
     * we do not probe the alternative addresses at all and this method returns null (= ranking
     * only).
     *
     * @param di
     *            the discovery item
     * @return a predicate testing whether an address is reachable, null if no probing should be
     *         done
     */
    private Predicate<String> createReachabilityProbe(ProxmoxDiscoveryItem di) {
        // Behind a proxy, the alternative addresses are ranked only and never probed.
        if (ProxmoxUtils.getProxyTransporter(gr, di) != null) {
            return null;
        }
        int port = di.getPort();
        // The deadline is fixed when the probe is created and shared by all its calls, so one
        // probe covers one selection. It is only checked before each attempt. With a 2000 ms
        // timeout and a 6000 ms budget, an attempt starting at 5999 ms can run until about 7999
        // ms.
        long deadline = System.currentTimeMillis() + PROBE_BUDGET_MS;
        return address -> {
            if (System.currentTimeMillis() > deadline) {
                // budget exhausted, do not probe any more addresses
                return false;
            }
            boolean isAvailable = NetUtils.isTcpPortOpen(address, port, PROBE_TIMEOUT_MS);
            // Every probed address and its result are logged.
            alerter.l7info("proxmox.services.host.checking", address, isAvailable);
            return isAvailable;
        };
    }

    public int countDescendants(@NN ProxmoxHost host) throws ProxmoxException {
        try {
            int total = 0;

            // VMs
            total += virtualMachineService.countByHost(host);

            return total;
        } catch (Throwable t) {
            throw new ProxmoxException(t);
        }
    }


    /**
     * Returns total count of all hosts inside given cluster - including their descendants
     */
    public int countDescendantsByCluster(@NN ProxmoxCluster cluster) throws ProxmoxException {
        try {
            int total = 0;

            // Hosts from given cluster
            Collection<ProxmoxHost> hosts = gr.getMultipleByAttribute(ProxmoxHost.class , Restriction.withAlias("cluster"), "cluster", cluster);
            total += hosts.size();
            if (hosts.size() > 0) {
                for (ProxmoxHost host : hosts) {
                    total += countDescendants(host);
                }
            }
            return total;
        } catch (Throwable t) {
            throw new ProxmoxException(t);
        }
    }


    public void markInaccessible(ProxmoxHost host, DateTime currentDatetime) {
        alerter.l7info("proxmox.services.host.marking.inaccessible", host.getName());
        host.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
        host.setUpdated(currentDatetime);
        gr.save(host);
    }

    /**
     * The host is reattached in a read block before its DI is read, and the DI is returned
     * reattached as well.
     */
    private ProxmoxDiscoveryItem getDi(ProxmoxHost host) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    ProxmoxHost localHost = gr.reattach(host);
                    return (T) gr.reattach(localHost.getDiscoveryItem());
                }
            });
        } catch (Exception e) {
            throw new ProxmoxDiscoveryServiceException(e);
        }
    }


}
