package com.company.product.hypervisors.proxmox.transporter.core;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Transporters tied to Proxmox objects: the one deployed on a node (its deployment info lists the
 * node) and the proxy transporter through which a discovery item is reached.
 */
@Service
public class ProxmoxTransporterHostService {

    @Autowired
    private GenericResolver gr;

    /**
     * The transporter whose Proxmox deployment info lists the host; null when none.
     */
    public TransporterHost getTransporterOnProxmoxHost(final ProxmoxHost host) throws Exception {
        if (host == null || host.getId() == null) {
            return null;
        }
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                List<ProxmoxDeploymentInfo> infos = gr.getMultipleByAttribute(ProxmoxDeploymentInfo.class,
                        Restriction.withAlias("proxmoxHosts"), "proxmoxHosts.id", host.getId());
                List<TransporterHost> found = gr.getMultipleByAttribute(TransporterHost.class, null, "proxmoxDeploymentInfo", infos);
                return (T) (found.isEmpty() ? null : found.get(0));
            }
        });
    }

    /**
     * Drops the hosts from the transporter's deployment info.
     */
    public void removeProxmoxHostsFromDeploymentInfo(final TransporterHost transporterHost, final Collection<ProxmoxHost> hosts) throws Exception {
        gr.write(() -> {
            TransporterHost th = gr.reattach(transporterHost);
            ProxmoxDeploymentInfo info = th == null ? null : th.getProxmoxDeploymentInfo();
            if (info == null || info.getProxmoxHosts() == null) {
                return;
            }
            info.getProxmoxHosts().removeIf(h -> hosts.stream().anyMatch(r -> r.getId().equals(h.getId())));
            gr.save(info);
        });
    }

    /**
     * The proxy transporter of the VM's discovery item; null when it is reached directly.
     */
    public TransporterHost getProxyTransporterOnVirtualMachine(VirtualMachine vm) throws Exception {
        return ProxmoxUtils.getProxyTransporterFromVm(gr, vm);
    }

    /**
     * The proxy transporter of the host's discovery item; null when it is reached directly.
     */
    public TransporterHost getProxyTransporterOnHost(final ProxmoxHost host) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                ProxmoxHost local = gr.reattach(host);
                ProxmoxDiscoveryItem di = local == null ? null : local.getDiscoveryItem();
                return (T) (di == null ? null : ProxmoxUtils.getProxyTransporter(gr, di));
            }
        });
    }
}
