/*
 * Supplies the Proxmox inventory search SQL. buildQuery hands the Proxmox discovery-items table
 * and hypervisor type to the shared query template. buildItemTypeDisplayFrom adds a CASE
 * expression that turns stored item-type ordinals into display labels.
 */
package com.company.product.hypervisors.proxmox.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

public class InventoryProxmoxQueryBuilder implements InventoryHypervisorQueryBuilder {
    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("proxmox_DiscoveryItems", CommonConstants.HvType.PROXMOX, null, searchText);
    }

    @Override
    public String buildItemTypeDisplayFrom(final CommonConstants.HvType hvType) {
        String sql = " (CASE " +
                "  WHEN o.TYPE=''{0}'' THEN ''{1}'' " +
                "   WHEN o.TYPE=''{2}'' THEN ''{3}'' " +
                "   ELSE '''' " +
                "END) ";
        // In MessageFormat a doubled quote prints one quote, so '''' emits an empty SQL string.
        // With a HOST ordinal of 2, the first branch reads WHEN o.TYPE='2'. Any other type falls
        // to ELSE.
        return MessageFormat.format(sql,
                ProxmoxDiscoveryItem.TYPE.HOST.ordinal(), getItemTypeDisplay(hvType, ProxmoxDiscoveryItem.TYPE.HOST.name()),
                ProxmoxDiscoveryItem.TYPE.CLUSTER.ordinal(), getItemTypeDisplay(hvType, ProxmoxDiscoveryItem.TYPE.CLUSTER.name())
        );
    }
}
