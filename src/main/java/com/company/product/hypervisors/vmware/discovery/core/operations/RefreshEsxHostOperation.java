/*
 * Refreshes a single ESX host against its server. A read block from gr first collects connection
 * info and the owning discovery item. A ServiceInstance is then opened to resolve the host's
 * current condition, and any failure up to that point counts as INACCESSIBLE. A NORMAL host is
 * stored through esxHostService with a fresh UpdateDiscoveryContext; for any other condition the
 * host is only marked with that condition. markAs and markDiAs write inside gr.write. For a host
 * without a virtual center, the discovery item's state follows the host condition. The
 * ServiceInstance is closed in the finally block whenever one was opened.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshEsxHostRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.HashMap;
import java.util.HashSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareRefreshEsxHostOperation")
public class RefreshEsxHostOperation extends AbstractVmwareDiscoveryOperation {

    @Autowired
    private VmwareDiscoveryItemService vmwareDiscoveryItemService;

    public void run(final RefreshEsxHostRequest request) throws VmwareDiscoveryServiceException {
        ServiceInstance si = null;
        try {
            // The host is reattached inside the read block so its datacenter and discovery item
            // can be read there. The pair carries the host info and the discovery item out of the
            // block.
            Pair<VmwareHostInfo, VmwareDiscoveryItem> info = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    EsxHost host = gr.reattach(request.getEsxHost());
                    Datacenter datacenter = host.getDatacenter();
                    VmwareDiscoveryItem discoveryItem = datacenter.getDiscoveryItem();
                    VmwareHostInfo hostInfo = VmwareUtils.toHostInfo(gr, discoveryItem);
                    return (T) new ImmutablePair(hostInfo, discoveryItem);
                }
            });
            // The host is reattached again outside the read block; this instance is used for the
            // rest of the refresh.
            EsxHost host = gr.reattach(request.getEsxHost());
            HostSystem vmwareHost = null;
            Hierarchical.CONDITION condition;
            // Failures in this block are not rethrown: they are logged and turn into INACCESSIBLE,
            // so the host gets marked instead of the whole run failing.
            try {
                VmwareHostInfo vmwareHostInfo = info.getOne();
                alerter.l7info(Options.prefixedBy(new Identifiable[]{host}), "vmware.refresh.esx.host.operation.proxy.transporter.info", vmwareHostInfo.getProxyHostInfo());
                si = VmwareUtils.createServiceInstance(vmwareHostInfo);
                vmwareHost = VmwareUtils.createHostSystem(host.getMorId(), si);
                condition = VmwareUtils.resolveCondition(vmwareHost);
            } catch (Throwable t) {
                alerter.error(t);
                condition = Hierarchical.CONDITION.INACCESSIBLE;
            }
            if (condition == Hierarchical.CONDITION.NORMAL) {
                try {
                    Datacenter datacenter = gr.reattach(host.getDatacenter());
                    // The context starts with empty maps and sets. Its discovery item is the one
                    // read in the first block, and the tag-discovery flag comes from the
                    // datacenter's discovery item.
                    DiscoveryContext discoveryContext = new UpdateDiscoveryContext(
                            datacenter,
                            host.getVirtualCenter() == null ? null : gr.reattach(host.getVirtualCenter()),
                            info.getTwo(),
                            new HashMap<>(),
                            new HashMap<>(),
                            new HashMap<>(),
                            new HashSet<>(),
                            new HashSet<>(),
                            new HashMap<>(),
                            new HashMap<>(),
                            new HashMap<>(),
                            new HashMap<>(),
                            new HashMap<>(),
                            new HashMap<>(),
                            isSkipTagDiscovery(gr.reattach(datacenter.getDiscoveryItem())),
                            null);
                    Cluster cluster = host.getCluster() == null ? null : gr.reattach(host.getCluster());
                    esxHostService.store(discoveryContext, cluster, host.getFolder(), vmwareHost);
                    // After a successful store, only the discovery item's state is updated here;
                    // markAs is not called.
                    markDiAs(host, condition);
                } catch (Throwable t) {
                    // A store failure first marks the host INACCESSIBLE and then fails the run.
                    // The wrapped exception passes the next catch unchanged.
                    markAs(host, Hierarchical.CONDITION.INACCESSIBLE);
                    throw new VmwareDiscoveryServiceException(t);
                }
            } else {
                markAs(host, condition);
            }
        } catch (VmwareDiscoveryServiceException t) {
            // Exceptions that are already VmwareDiscoveryServiceException are rethrown as they
            // are, so they are not wrapped twice.
            throw t;
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        } finally {
            // si stays null when the failure happened before or during createServiceInstance, so
            // there is nothing to close.
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Stamps the current time and the given condition on the host and saves it. It then calls
     * markDiAs, which opens its own gr.write block inside this one.
     */
    private void markAs(final EsxHost host, final Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            EsxHost esxHost = gr.reattach(host);
            esxHost.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
            gr.save(esxHost);
            markDiAs(esxHost, condition);
        });
    }

    /**
     * NORMAL maps the discovery item to OK, and NOT_FOUND or INACCESSIBLE map it to INACCESSIBLE.
     * Any other condition throws FeatureNotSupportedException. Hosts that have a virtual center
     * leave the discovery item's state as it is.
     */
    private void markDiAs(final EsxHost host, final Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            EsxHost esxHost = gr.reattach(host);
            // a host without vCenter belongs to a discovery item assigned directly
            boolean standalone = esxHost.getVirtualCenter() == null;
            if (standalone) {
                Stateful.STATE diState;
                switch (condition) {
                    case NORMAL:
                        diState = Stateful.STATE.OK;
                        break;
                    case NOT_FOUND:
                    case INACCESSIBLE:
                        diState = Stateful.STATE.INACCESSIBLE;
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported condition: " + condition);
                }
                vmwareDiscoveryItemService.setState(esxHost.getDiscoveryItem(), diState, false);
            }
        });
    }

}
