/*
 * Builds the inventory search query and a SQL CASE expression that turns the numeric DEVICETYPE
 * column of a discovery-item row into a display label for the HPE Nimble and HPE Alletra 5000/6000
 * device types.
 */
package com.company.product.hypervisors.nimble.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

public class InventoryHpeNimbleQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String searchQueryMatcher) {
        // Passes no extra clause in the third argument and lets the shared template read from the
        // hpenimble_DiscoveryItems table.
        return buildQueryTemplate("hpenimble_DiscoveryItems", CommonConstants.HvType.HPE_NIMBLE, null, searchQueryMatcher);
    }

    @Override
    public String buildItemTypeDisplayFrom(CommonConstants.HvType hvType) {
        // In MessageFormat a doubled quote yields one literal quote, so ''{0}'' becomes a quoted
        // SQL literal around the argument and '''' becomes an empty SQL string for the ELSE
        // branch; the column is compared against enum ordinals, so reordering the TYPE enum
        // changes which rows match.
        String sql = " (CASE   WHEN o.DEVICETYPE=''{0}'' THEN ''{1}''    WHEN o.DEVICETYPE=''{2}'' THEN ''{3}''    ELSE '''' END ) ";
        return MessageFormat.format(sql,
            HpeNimbleDiscoveryItem.TYPE.HPE_NIMBLE.ordinal(),
            getItemTypeDisplay(hvType, HpeNimbleDiscoveryItem.TYPE.HPE_NIMBLE.name()),
            HpeNimbleDiscoveryItem.TYPE.HPE_ALLETRA_5000_6000.ordinal(),
            getItemTypeDisplay(hvType, HpeNimbleDiscoveryItem.TYPE.HPE_ALLETRA_5000_6000.name())
        );
    }

}
