/*
 * Answers the hooks of AbstractTransporterSelectionService for Nutanix. Source VMs and target
 * hosts are mapped to their cluster, which is the host that transporters are chosen for. Parents
 * are walked up from that host, no proxy is ever resolved, and a transporter whose Nutanix
 * deployment info names the cluster becomes the fixed one. A target that is neither a Nutanix host
 * nor another VirtualHost yields no target host.
 */
package com.company.product.hypervisors.nutanix.job.run.action.transporter;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.core.dao.Restriction;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Selects transporters for Nutanix AHV jobs: a transporter VM deployed on the cluster of the
 * source or target is fixed for it; otherwise one that reaches the cluster is chosen.
 */
@Service
public class NutanixTransporterSelectionService extends AbstractTransporterSelectionService {

    /**
     * The host's ancestors, nearest first (cluster, discovery item).
     */
    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        // Walks getParent up to the root and keeps only the Identifiable ancestors. A null host
        // gives an empty array.
        List<Identifiable> parents = new ArrayList<>();
        Hierarchical parent = host == null ? null : host.getParent();
        while (parent != null) {
            if (parent instanceof Identifiable identifiable) {
                parents.add(identifiable);
            }
            parent = parent.getParent();
        }
        return parents.toArray(new Identifiable[0]);
    }

    /**
     * Nutanix clusters are reached directly.
     */
    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    /**
     * A VM is served from its cluster.
     */
    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        // A source that is not a VM has no source host.
        return sourceObject instanceof VirtualMachine vm ? vm.getCluster() : null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        // A host is mapped to its cluster, so a target chosen at host level selects the same
        // transporter as its cluster. Any other VirtualHost is used as it is.
        if (targetLuObject instanceof NutanixHost host) {
            return host.getCluster();
        }
        return targetLuObject instanceof VirtualHost host ? host : null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        // A VM without a cluster yields an empty array rather than an array holding null.
        return sourceObject instanceof VirtualMachine vm && vm.getCluster() != null
                ? new Identifiable[]{vm.getCluster()} : new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        // A null target gives an empty array.
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[]{targetLuObject};
    }

    /**
     * The transporter VM deployed on the cluster, if any.
     */
    @Override
    protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
        // Anything other than a cluster, or a cluster without an id, is skipped before querying.
        if (!(virtualHost instanceof NutanixCluster cluster) || cluster.getId() == null) {
            return null;
        }
        // Joins through the nutanixDeploymentInfo alias to find transporters deployed on this
        // cluster. When several match, the first in the query's order is used.
        List<TransporterHost> found = gr.getMultipleByAttribute(TransporterHost.class,
                Restriction.withAlias("nutanixDeploymentInfo"), "nutanixDeploymentInfo.cluster", cluster);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Only transporters deployed for an item are fixed proxies.
     */
    @Override
    protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
        // A transporter that did not come from a deployment is never a fixed proxy, even if it
        // runs on the cluster.
        return sourceItem instanceof TransporterHost th && th.isFromDeployment();
    }
}
