package com.company.product.hypervisors.physical.job.run.action.transporter;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Selects transporters for jobs that recover physical machine backups to a VM (recovery, flash
 * boot, recovery from tape): the source side is the backup repository's transporter, the target
 * side one that reaches the target host, preferring the proxy transporter of the host's discovery
 * item.
 */
@Service
public class PhysicalTransporterSelectionService extends AbstractTransporterSelectionService {

    /**
     * The host's ancestors, nearest first (cluster, datacenter, server...).
     */
    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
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
     * The proxy transporter of the host's discovery item, null when the host is reached directly.
     */
    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        try {
            DiscoveryItem di = host == null ? null : CommonUtils.getDiscoveryItem(host);
            return di == null || !di.hasProxyTransporter() ? null : InventoryUtils.get(gr, di.getProxyTransporterVid());
        } catch (Throwable t) {
            throw new TransporterSelectionException(t);
        }
    }

    /**
     * A backup has no source host; its repository's transporter serves the source side.
     */
    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject instanceof VirtualHost host ? host : null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        return new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        return targetLuObject == null ? new Identifiable[0] : new Identifiable[]{targetLuObject};
    }

    /**
     * Only transporters deployed for an item are fixed proxies.
     */
    @Override
    protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
        return sourceItem instanceof TransporterHost th && th.isFromDeployment();
    }
}
