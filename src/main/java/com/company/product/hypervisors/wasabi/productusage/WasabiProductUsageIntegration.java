/*
 * Supplies Wasabi figures to the product usage bundle. Only the discovered-inventory hook does
 * work: it counts stored discovery items whose type is WASABI and writes that count into the
 * supplied data object. The other three hooks are empty, so inventory, tenant and job statistics
 * receive nothing from this integration.
 */
package com.company.product.hypervisors.wasabi.productusage;

import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.integration.ProductUsageIntegration;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WasabiProductUsageIntegration implements ProductUsageIntegration {

	@Autowired
	private GenericResolver gr;


	@Override
	public void updateDiscoveredInventoryData(final DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException {
		try {
			int noOfWasabiAccount = 0;
			List<WasabiDiscoveryItem> wasabiDiscoveryItemList = gr.getAll(WasabiDiscoveryItem.class);
			// With no stored items the loop is skipped, and a count of 0 is still written below.
			if (!wasabiDiscoveryItemList.isEmpty()) {
				for (WasabiDiscoveryItem wasabiDiscoveryItem : wasabiDiscoveryItemList) {
					// Items of other types are loaded but not counted. For example, three stored
					// items of which two are WASABI give 2.
					if (wasabiDiscoveryItem.getType() == WasabiDiscoveryItem.TYPE.WASABI) {
						noOfWasabiAccount++;
					}
				}
			}
			discoveredInventoryData.setNoOfDiscoveredWasabiAccounts(noOfWasabiAccount);
		} catch (Throwable t) {
			// Every failure, including errors, is wrapped so the caller sees only the declared
			// checked exception.
			throw new ProductUsageServiceException(t);
		}
	}


	@Override
	public void updateInventoryData(final InventoryData inventoryData) throws ProductUsageServiceException {

	}


	@Override
	public void updateTenantInventoryData(final TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {

	}



	@Override
	public void setDefaultStatisticInfo(final JobInfo jobInfo) throws ProductUsageServiceException {

	}
}
