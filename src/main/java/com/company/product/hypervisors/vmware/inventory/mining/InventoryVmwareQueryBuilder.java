/*
 * Builds SQL text for the inventory search over VMware discovery items: the query comes from the
 * shared interface template, and a CASE expression turns an item's numeric type into its display
 * label.
 */
package com.company.product.hypervisors.vmware.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

public class InventoryVmwareQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("vmware_DiscoveryItems", CommonConstants.HvType.VMWARE, "MASTERTENANTVID", searchText);

    }

    @Override
    public String buildItemTypeDisplayFrom(final CommonConstants.HvType hvType) {
        // In MessageFormat two single quotes give one literal quote, so ''{1}'' becomes a quoted
        // SQL string around the label and '''' becomes the empty SQL string; types other than VC
        // and ESX get that empty label.
        String sql = " (CASE   WHEN o.TYPE={0} THEN ''{1}''    WHEN o.TYPE={2} THEN ''{3}''    ELSE '''' END) ";

        return MessageFormat.format(sql,
                VmwareDiscoveryItem.TYPE.VC.ordinal(),
                getItemTypeDisplay(hvType, VmwareDiscoveryItem.TYPE.VC.name()),
                VmwareDiscoveryItem.TYPE.ESX.ordinal(),
                getItemTypeDisplay(hvType, VmwareDiscoveryItem.TYPE.ESX.name()));

    }

}
