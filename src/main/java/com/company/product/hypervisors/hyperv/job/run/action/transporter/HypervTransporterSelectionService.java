package com.company.product.hypervisors.hyperv.job.run.action.transporter;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.stereotype.Service;

/**
 * Selects transporters for Hyper-V jobs: a transporter installed on the Hyper-V host of the source
 * or target is fixed for it; a host reached through the proxy transporter of its discovery item
 * goes through that one; otherwise one that reaches the host is chosen.
 */
@Service
public class HypervTransporterSelectionService extends AbstractTransporterSelectionService {

    /**
     * The host's ancestors, nearest first (cluster, discovery item).
     */
    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        if (host == null) {
            return new Identifiable[0];
        }
        return read(() -> {
            List<Identifiable> parents = new ArrayList<>();
            Hierarchical parent = gr.reattach(host).getParent();
            while (parent != null) {
                gr.initialize(parent);
                if (parent instanceof Identifiable identifiable) {
                    parents.add(identifiable);
                }
                parent = parent.getParent();
            }
            return parents.toArray(new Identifiable[0]);
        });
    }

    /**
     * The proxy transporter set on the host's discovery item, or null for a direct connection.
     */
    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        if (!(host instanceof HypervHost hypervHost)) {
            return null;
        }
        return read(() -> {
            HypervDiscoveryItem di = gr.reattach(hypervHost).getDiscoveryItem();
            return di == null || di.getProxyTransporterVid() == null ? null : InventoryUtils.get(gr, di.getProxyTransporterVid());
        });
    }

    /**
     * A VM is read on its host.
     */
    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return sourceObject instanceof VirtualMachine vm ? hostOf(vm) : null;
    }

    /**
     * The target location is a host, a folder on a host, or a VM (replica) on a host.
     */
    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        if (targetLuObject instanceof HypervHost host) {
            return host;
        }
        return targetLuObject instanceof Path || targetLuObject instanceof VirtualMachine ? hostOf(targetLuObject) : null;
    }

    /**
     * The loaded host of a VM or of a folder.
     */
    private HypervHost hostOf(Identifiable item) throws TransporterSelectionException {
        return read(() -> {
            Object local = gr.reattach(item);
            HypervHost host = local instanceof VirtualMachine vm ? vm.getHost() : local instanceof Path path ? path.getHost() : null;
            gr.initialize(host);
            return host;
        });
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        HypervHost host = sourceObject instanceof VirtualMachine vm ? hostOf(vm) : null;
        return host != null ? new Identifiable[]{host} : new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[]{targetLuObject};
    }

    /**
     * The transporter installed on the Hyper-V host, if any.
     */
    @Override
    protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
        if (!(virtualHost instanceof HypervHost host) || host.getId() == null) {
            return null;
        }
        return read(() -> {
            for (TransporterHost th : gr.getAll(TransporterHost.class)) {
                if (th.getHypervDeploymentInfo() != null && th.getHypervDeploymentInfo().getHypervHosts() != null) {
                    for (HypervHost deployedOn : th.getHypervDeploymentInfo().getHypervHosts()) {
                        if (host.getId().equals(deployedOn.getId())) {
                            return th;
                        }
                    }
                }
            }
            return null;
        });
    }

    /**
     * Runs the lookup in a read transaction, so the lazy relations it follows load.
     */
    private <T> T read(Supplier<T> lookup) throws TransporterSelectionException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <R> R execute() {
                    return (R) lookup.get();
                }
            });
        } catch (Exception e) {
            throw new TransporterSelectionException("Hyper-V transporter lookup failed", e);
        }
    }
}
