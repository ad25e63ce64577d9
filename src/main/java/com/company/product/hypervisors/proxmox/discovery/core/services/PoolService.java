/*
 * Keeps a discovery item's pool records in step with the server. discover upserts one pool, keyed
 * by item and pool id. markGone then marks each of the item's pools whose id discover did not
 * return. The refresh calls discover for every listed pool before markGone and passes the saved
 * ids. Every method wraps any failure in ProxmoxDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.PoolDiscoveryRequest;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records the resource pools a Proxmox VE server lists for a discovery item and reads them back.
 */
@Service("ProxmoxPoolService")
public class PoolService {

    @Autowired
    private GenericResolver gr;

    /**
     * Stores the listed pool under the refreshed item (a pool is known by its pool id, which the server keeps unique),
     * new or updated, as normal.
     */
    public ProxmoxPool discover(PoolDiscoveryRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            RefreshContext context = request.getRefreshContext();
            String poolId = request.getPool().getPoolid();
            ProxmoxPool[] stored = new ProxmoxPool[1];
            gr.write(() -> {
                ProxmoxDiscoveryItem di = gr.reattach(context.getDiscoveryItem());
                // Looked up by item and pool id, so the same pool id under another item is a
                // separate record.
                List<ProxmoxPool> found = gr.getMultipleByAttribute(ProxmoxPool.class, null, ProxmoxPool.COLUMN_DI, di, ProxmoxPool.COLUMN_UUID, poolId);
                ProxmoxPool pool = found.isEmpty()
                        ? new ProxmoxPool().setDiscoveryItem(di).setUuid(poolId).setAdded(context.getTimestamp()) : found.get(0);
                pool.setName(poolId).setUpdated(context.getTimestamp());
                pool.setCondition(Hierarchical.CONDITION.NORMAL);
                // The one-slot array carries the saved entity out of the write lambda.
                stored[0] = gr.save(pool);
            });
            return stored[0];
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * The item's pools that the server no longer lists (not among the found ids) become NOT_FOUND.
     */
    public void markGone(ProxmoxDiscoveryItem di, Set<Long> foundIds, DateTime timestamp) throws ProxmoxDiscoveryServiceException {
        try {
            gr.write(() -> {
                for (ProxmoxPool pool : gr.getMultipleByAttribute(ProxmoxPool.class, null, ProxmoxPool.COLUMN_DI, gr.reattach(di))) {
                    // Pools already NOT_FOUND are not saved again, so their updated time stays at
                    // the pass in which they first went missing.
                    if (!foundIds.contains(pool.getId()) && pool.getCondition() != Hierarchical.CONDITION.NOT_FOUND) {
                        pool.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                        gr.save(pool.setUpdated(timestamp));
                    }
                }
            });
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Returns every pool of the item, including those marked NOT_FOUND.
     */
    @Transactional(readOnly = true)
    public List<ProxmoxPool> getByDiscoveryItem(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(ProxmoxPool.class, null, ProxmoxPool.COLUMN_DI, di);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }
}
