/*
 * Reads stored datastore clusters and refreshes their totals. refresh relies on
 * DatastoreService.refresh for each member datastore, so one cluster refresh opens a vSphere
 * session per member. Every public method wraps any Throwable in DatastoreClusterServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreClusterServiceException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored datastore clusters (storage pods).
 */
@Service("VmwareDatastoreClusterService")
public class DatastoreClusterService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private DatastoreService datastoreService;

    public List<DatastoreCluster> getTopLevel(Datacenter datacenter) throws DatastoreClusterServiceException {
        try {
            // Filters only on the datacenter, ordered by the NAME_ASC_CI restriction.
            return gr.getMultipleByAttribute(DatastoreCluster.class, Restriction.NAME_ASC_CI, "datacenter", datacenter);
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    public List<DatastoreCluster> getByDi(VmwareDiscoveryItem di, String morId) throws DatastoreClusterServiceException {
        try {
            List<DatastoreCluster> result = new ArrayList<>();
            // Queries by MOR id first, then keeps only clusters whose discovery item has the same
            // id. Records with no discovery item are skipped, and ids are compared rather than
            // objects, so a detached di still matches.
            for (DatastoreCluster dsc : gr.getMultipleByAttribute(DatastoreCluster.class, null, "morId", morId)) {
                if (dsc.getDiscoveryItem() != null && dsc.getDiscoveryItem().getId().equals(di.getId())) {
                    result.add(dsc);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }

    /**
     * Refreshes the member datastores and sums their capacity and free space into the cluster.
     */
    public DatastoreCluster refresh(DatastoreCluster datastoreCluster) throws DatastoreClusterServiceException {
        try {
            final Object[] result = new Object[1];
            // gr.write takes a lambda that cannot assign a local, so the saved cluster leaves it
            // through the one-element result array.
            gr.write(() -> {
                DatastoreCluster local = gr.reattach(datastoreCluster);
                long capacity = 0L;
                long free = 0L;
                // Sums the refreshed figures, not the stored ones. For example, members of 500 and
                // 300 capacity with 200 and 100 free give 800 capacity and 300 free. A cluster
                // with no members gets 0 and 0, and a failing member aborts the whole refresh.
                for (Datastore member : gr.getMultipleByAttribute(Datastore.class, null, Datastore.DATASTORE_CLUSTER_COLUMN, local)) {
                    Datastore refreshed = datastoreService.refresh(member);
                    capacity += refreshed.getCapacity();
                    free += refreshed.getFreeSpace();
                }
                local.setCapacity(capacity).setFreeSpace(free).setUpdated(DatetimeUtils.getCurrentDatetime());
                // Set to NORMAL whatever conditions the members reported.
                local.setCondition(Hierarchical.CONDITION.NORMAL);
                result[0] = gr.save(local);
                return;
            });
            return (DatastoreCluster) result[0];
        } catch (Throwable t) {
            throw new DatastoreClusterServiceException(t);
        }
    }
}
