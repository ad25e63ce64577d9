/*
 * Stores and looks up ESXi hosts. store turns a host record from Cloud Director into a Host entity
 * inside its own write transaction. It keys the entity by the UUID taken from the record's href,
 * so repeated discoveries update the same row. Optional numeric fields overwrite stored values
 * only when the record carries them. getByVirtualCenter returns the hosts linked to a given
 * vCenter.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.HostRecord;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * ESXi hosts of the provider VDCs behind Cloud Directors.
 */
@Service("VcloudHostService")
public class HostService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    public List<Host> getByVirtualCenter(VirtualCenter virtualCenter) {
        return gr.getMultipleByAttribute(Host.class, null, "virtualCenter", virtualCenter);
    }

    /**
     * Stores the host as Cloud Director lists it (matched by its UUID, the last part of its href);
     * a host Cloud Director no longer lists (null record) is left to the caller.
     */
    public Host store(HostRecord rec, DiscoveryContext context) throws Exception {
        if (rec == null) {
            return null;
        }
        // The holder array carries the saved host out of the lambda.
        final Host[] result = {null};
        gr.write(() -> {
            String uuid = VcloudUtils.getUuidFromDetailLink(rec.getHref());
            // The match is by UUID alone, not by vCenter or discovery item.
            Host host = gr.getSingleByAttribute(Host.class, null, "uuid", uuid);
            if (host == null) {
                host = new Host().setUuid(uuid).setAdded(context.getTimestamp());
            }
            // The record's name fills both the name and the hostname.
            host.setName(rec.getName()).setHostname(rec.getName()).setUpdated(context.getTimestamp());
            // A null field leaves the earlier value in place; e.g. a record without memTotal keeps
            // the previously stored memory size.
            if (rec.getMorId() != null) {
                host.setMorId(rec.getMorId());
            }
            if (rec.getNumOfCpusPackages() != null) {
                host.setSocketCount(rec.getNumOfCpusPackages());
            }
            if (rec.getNumOfCpusLogical() != null) {
                host.setCoreCount(rec.getNumOfCpusLogical());
            }
            if (rec.getMemTotal() != null) {
                host.setMemorySize(rec.getMemTotal());
            }
            // Any value other than "true" in any letter case, including null, marks the host
            // INACCESSIBLE.
            host.setCondition("true".equalsIgnoreCase(rec.getIsEnabled()) ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);
            result[0] = gr.save(host);
        });
        return result[0];
    }
}
