/*
 * Supplies the HPE 3PAR SQL fragments for inventory search: the search query over the
 * hpe3par_DiscoveryItems source, and a CASE expression that turns a stored device-type number into
 * display text.
 */
package com.company.product.hypervisors.hpe3par.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

public class InventoryHpe3ParQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("hpe3par_DiscoveryItems", CommonConstants.HvType.HPE3PAR, null, searchText);
    }

    @Override
    public String buildItemTypeDisplayFrom(final CommonConstants.HvType hvType) {
        // In MessageFormat a doubled quote becomes one literal quote, so ''{0}'' renders as a
        // quoted SQL string holding argument 0, and '''' renders as the empty SQL string ''.
        String sql = "(CASE " +
                "  WHEN o.DEVICETYPE=''{0}'' THEN ''{1}''  " +
                "  WHEN o.DEVICETYPE=''{2}'' THEN ''{3}''  " +
                "  WHEN o.DEVICETYPE=''{4}'' THEN ''{5}''  " +
                "  ELSE '''' END) ";
        // DEVICETYPE is compared with each enum constant's ordinal. Renaming a constant is
        // harmless, but reordering the TYPE constants changes which row gets which text; for
        // example, a constant at position 0 yields WHEN o.DEVICETYPE='0'.
        return MessageFormat.format(sql,
                Hpe3ParDiscoveryItem.TYPE.HPE3PAR.ordinal(), getItemTypeDisplay(hvType, Hpe3ParDiscoveryItem.TYPE.HPE3PAR.name()),
                Hpe3ParDiscoveryItem.TYPE.HPE_PRIMERA.ordinal(), getItemTypeDisplay(hvType, Hpe3ParDiscoveryItem.TYPE.HPE_PRIMERA.name()),
                Hpe3ParDiscoveryItem.TYPE.HPE_ALLETRA_9000.ordinal(), getItemTypeDisplay(hvType, Hpe3ParDiscoveryItem.TYPE.HPE_ALLETRA_9000.name()));
    }

}
