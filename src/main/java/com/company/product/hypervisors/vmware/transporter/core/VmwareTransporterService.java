/*
 * Finds VMware-type transporters by the cluster or ESXi host recorded in their deployment info.
 * Both public lookups feed one scan that loads every transporter of type VMWARE inside a read
 * closure and filters them in memory, so its cost grows with the total number of such
 * transporters. Null arguments return a new empty list without touching storage.
 */
package com.company.product.hypervisors.vmware.transporter.core;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Lookups of the transporters deployed in VMware VMs, by where they were deployed (their
 * deployment info's cluster and ESXi host).
 */
@Service
public class VmwareTransporterService {

    @Autowired
    private GenericResolver gr;

    /**
     * The VMware transporters deployed on the cluster (on any of its hosts); empty for null.
     */
    public Collection<TransporterHost> getAllVmwareTransportersByCluster(Cluster cluster) throws Exception {
        if (cluster == null) {
            return new ArrayList<>();
        }
        return find(cluster.getId(), null);
    }

    /**
     * The VMware transporters deployed on the ESXi host; empty for null.
     */
    public Collection<TransporterHost> getAllVmwareTransportersByHost(EsxHost host) throws Exception {
        if (host == null) {
            return new ArrayList<>();
        }
        return find(null, host.getId());
    }

    /**
     * The callers set exactly one of the two ids. A cluster id selects cluster matching; otherwise
     * the host id is compared.
     */
    private Collection<TransporterHost> find(Long clusterId, Long hostId) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                List<TransporterHost> result = new ArrayList<>();
                for (TransporterHost th : gr.getMultipleByAttribute(TransporterHost.class, null, "type", TransporterHost.TYPE.VMWARE)) {
                    VmwareDeploymentInfo info = th.getVmwareDeploymentInfo();
                    if (info == null) {
                        continue;
                    }
                    // A transporter deployed on a host is credited to that host's cluster, so a
                    // cluster lookup finds it too. For example, deployment info with host H in
                    // cluster C and no cluster of its own matches a lookup for C.
                    Cluster cluster = info.getCluster() != null ? info.getCluster()
                            : info.getEsxHost() != null ? info.getEsxHost().getCluster() : null;
                    // Host matching uses only the deployment info's own host, so a transporter
                    // recorded with just a cluster never matches a host lookup.
                    boolean matches = clusterId != null
                            ? cluster != null && Objects.equals(cluster.getId(), clusterId)
                            : info.getEsxHost() != null && Objects.equals(info.getEsxHost().getId(), hostId);
                    if (matches) {
                        result.add(th);
                    }
                }
                // A new list is returned on each call, so callers may change it freely.
                return (T) result;
            }
        });
    }
}
