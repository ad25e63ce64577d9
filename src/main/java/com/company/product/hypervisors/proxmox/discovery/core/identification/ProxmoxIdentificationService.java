package com.company.product.hypervisors.proxmox.discovery.core.identification;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.IdentityPointsCalculationResponse;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Finds the local records of discovered Proxmox nodes and VMs, so a rediscovery updates them
 * instead of adding duplicates. Callers run it inside their own transaction.
 */
@Service
public class ProxmoxIdentificationService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * The local VM with this UUID: among the VMs of the host's cluster when clustered (a VM may
     * move between nodes), otherwise among the VMs of the discovery item's hosts. Null when none.
     */
    public VirtualMachine findLocalVm(String uuid, ProxmoxDiscoveryItem di, ProxmoxHost host, boolean clustered)
            throws ProxmoxDiscoveryServiceException {
        if (uuid == null) {
            return null;
        }
        try {
            ProxmoxCluster cluster = host == null ? null : host.getCluster();
            List<VirtualMachine> found = clustered && cluster != null
                    ? gr.getMultipleByAttribute(VirtualMachine.class, Restriction.withAlias("host"),
                            "host.cluster", cluster, "uuid", uuid)
                    : gr.getMultipleByAttribute(VirtualMachine.class, Restriction.withAlias("host"),
                            "host.discoveryItem", di, "uuid", uuid);
            if (found.isEmpty()) {
                return null;
            }
            // Prefer the record on the given host when there are several.
            for (VirtualMachine vm : found) {
                if (host != null && vm.getHost() != null && host.getId() != null && host.getId().equals(vm.getHost().getId())) {
                    return vm;
                }
            }
            return found.get(0);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * The local host scoring the most identity points, if it reaches the minimum. Candidates are
     * the hosts of the discovery item (directly or through its cluster); with allowAlienDi, every
     * host.
     */
    public ProxmoxHost findLocalHost(FindLocalHostRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            HostIdentityInfo identity = request.getIdentity();
            List<ProxmoxHost> candidates;
            if (request.isAllowAlienDi()) {
                candidates = gr.getAll(ProxmoxHost.class);
            } else {
                candidates = new ArrayList<>(gr.getMultipleByAttribute(ProxmoxHost.class, null, "discoveryItem", request.getDi()));
                ProxmoxCluster cluster = gr.getSingleByAttribute(ProxmoxCluster.class, null, "discoveryItem", request.getDi());
                if (cluster != null) {
                    candidates.addAll(gr.getMultipleByAttribute(ProxmoxHost.class, null, "cluster", cluster));
                }
            }
            ProxmoxHost best = null;
            int bestPoints = 0;
            for (ProxmoxHost candidate : candidates) {
                IdentityPointsCalculationResponse points = identity.getIdentityPoints(candidate);
                if (points.getPoints() > bestPoints) {
                    best = candidate;
                    bestPoints = points.getPoints();
                }
            }
            if (best != null && bestPoints >= ProxmoxConstants.HOST_IDENTITY_MIN_POINTS) {
                alerter.l7info("proxmox.services.identification.host.found", best.getName(), bestPoints);
                return best;
            }
            return null;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }
}
