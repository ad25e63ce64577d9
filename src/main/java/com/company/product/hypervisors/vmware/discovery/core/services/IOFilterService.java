package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.ClusterIoFilterInfo;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The product's replication I/O filter as stored per cluster.
 */
@Service("VmwareIOFilterService")
public class IOFilterService {

    @Autowired
    private GenericResolver gr;

    public IoFilter getByClusterId(Cluster cluster) {
        return gr.getSingleByAttribute(IoFilter.class, null, IoFilter.COLUMN_CLUSTER, cluster);
    }

    /**
     * The version part of a filter id: "VMW_bootbank_nbrfilter_1.2.3-45" gives "1.2.3-45"; an id
     * without "_" is returned whole.
     */
    public String getExtractFullVersion(String ioFilterId) {
        if (ioFilterId == null) {
            return null;
        }
        int index = ioFilterId.lastIndexOf('_');
        return index < 0 ? ioFilterId : ioFilterId.substring(index + 1);
    }

    /**
     * Stores (or updates) the cluster's filter from what vCenter reports.
     *
     * @param context the discovery pass, or null outside discovery (its timestamp is used when given)
     */
    public IoFilter store(DiscoveryContext context, ClusterIoFilterInfo info, Cluster cluster) throws Exception {
        DateTime now = context == null ? DatetimeUtils.getCurrentDatetime() : context.getTimestamp();
        final Object[] result = new Object[1];
            gr.write(() -> {
            Cluster localCluster = gr.reattach(cluster);
            IoFilter filter = getByClusterId(localCluster);
            if (filter == null) {
                filter = new IoFilter().setCluster(localCluster).setAdded(now);
            }
            filter.setIoFilterId(info.getId()).setName(info.getName()).setVersion(getExtractFullVersion(info.getId()))
                    .setUpdated(now);
            filter.setCondition(Hierarchical.CONDITION.NORMAL);
            result[0] = gr.save(filter);
                return;
        });
            return (IoFilter) result[0];
    }
}
