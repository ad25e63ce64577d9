/*
 * Supplies the Hyper-V pieces of inventory search SQL: the search query over Hyper-V discovery
 * items, and a CASE expression that turns a stored item type into a display label.
 */
package com.company.product.hypervisors.hyperv.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

public class InventoryHypervQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        // The table name, hypervisor type and tenant column are fixed for Hyper-V; only the search
        // text varies.
        return buildQueryTemplate("hyperv_DiscoveryItems", CommonConstants.HvType.HYPERV, "MASTERTENANTVID", searchText);
    }

    @Override
    public String buildItemTypeDisplayFrom(final CommonConstants.HvType hvType) {
        // MessageFormat turns each doubled quote into a single one, so a host ordinal h becomes
        // WHEN o.TYPE='h' THEN 'label', and '''' becomes the empty SQL string ''.
        String sql = " (CASE "
                + "  WHEN o.TYPE=''{0}'' THEN ''{1}'' "
                + "   WHEN o.TYPE=''{2}'' THEN ''{3}'' "
                + "   ELSE '''' END) ";
        // Matching relies on enum ordinals, so reordering the constants of
        // HypervDiscoveryItem.TYPE changes which stored values map to which label.
        return MessageFormat.format(sql,
                HypervDiscoveryItem.TYPE.HOST.ordinal(), getItemTypeDisplay(hvType, HypervDiscoveryItem.TYPE.HOST.name()),
                HypervDiscoveryItem.TYPE.CLUSTER.ordinal(), getItemTypeDisplay(hvType, HypervDiscoveryItem.TYPE.CLUSTER.name()));
    }
}
