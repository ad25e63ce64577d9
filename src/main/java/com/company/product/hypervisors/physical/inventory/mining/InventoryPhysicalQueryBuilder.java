/*
 * Builds the SQL fragments that inventory search uses for physical machines. buildQuery hands the
 * physical item table, the PHYSICAL type and the MASTERTENANTVID column to the shared query
 * template. buildItemTypeDisplayFrom builds a CASE expression that turns stored item types into
 * display labels.
 */
package com.company.product.hypervisors.physical.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

public class InventoryPhysicalQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("physical_DiscoveryItems", CommonConstants.HvType.PHYSICAL,
                "MASTERTENANTVID", searchText);
    }

    @Override
    public String buildItemTypeDisplayFrom(final CommonConstants.HvType hvType) {
        // In a MessageFormat pattern a doubled quote prints one literal quote, so each placeholder
        // comes out as a quoted SQL string, and any TYPE other than the two listed gets an empty
        // label.
        final String sql = " (CASE "
                + "  WHEN o.TYPE=''{0}'' THEN ''{1}''"

                + "    WHEN o.TYPE=''{2}'' THEN ''{3}''"

                + "    ELSE '''' END) ";

        // o.TYPE is matched against enum ordinals, so reordering the PhysicalDiscoveryItem.TYPE
        // constants changes which rows get which label.
        return MessageFormat.format(sql,
                PhysicalDiscoveryItem.TYPE.LINUX.ordinal(),
                getItemTypeDisplay(hvType, PhysicalDiscoveryItem.TYPE.LINUX.name()),
                PhysicalDiscoveryItem.TYPE.WINDOWS.ordinal(),
                getItemTypeDisplay(hvType, PhysicalDiscoveryItem.TYPE.WINDOWS.name())
        );
    }
}
