/*
 * Looks up stored Cluster records through the injected GenericResolver: by datacenter, by folder,
 * or all of them. Each method wraps any Throwable in ClusterServiceException, so callers handle
 * one checked type.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * Stored vSphere clusters and their lookups.
 */
@Service("VmwareClusterService")
public class ClusterService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    public List<Cluster> getForDatacenter(Datacenter datacenter) throws ClusterServiceException {
        try {
            // Filters on the datacenter column and orders the result with the NAME_ASC_CI
            // restriction.
            return gr.getMultipleByAttribute(Cluster.class, Restriction.NAME_ASC_CI, Cluster.COLUMN_DATACENTER, datacenter);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    public int countDescendantsByFolder(Folder folder) throws ClusterServiceException {
        try {
            // Counts only clusters whose folder column equals this folder, with no restriction;
            // clusters in nested folders are not matched here.
            return gr.getInstanceCount(Cluster.class, null, Cluster.COLUMN_FOLDER, folder);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }

    /** All stored clusters. */
    public Integer getClusterCount() throws ClusterServiceException {
        try {
            // Counts every stored cluster with no filter; the int is boxed into the Integer
            // return.
            return gr.getInstanceCount(Cluster.class);
        } catch (Throwable t) {
            throw new ClusterServiceException(t);
        }
    }
}
