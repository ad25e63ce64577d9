package com.company.product.services.branding.core;

import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.version.VersionService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Resolves the branded values the product shows: the branding settings when set, the product's own values
 * otherwise.
 */
@Service
public class BrandingResolver {

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * The branded product title, or the product name of the installed version.
	 */
	public String getProductName() {
		final String productName = VersionService.getProductVersion().getProductName();
		try {
			final String title = settingsService.getStringValue("branding.product.title", null);
			return StringUtils.isNotBlank(title) ? title : productName;
		} catch (Exception e) {
			return productName;
		}
	}

	/**
	 * The branded sales e-mail address, or the sales address of the installed version.
	 */
	public String getProductSalesEmail() {
		final String salesEmail = VersionService.getProductVersion().getSalesEmail();
		try {
			final String email = settingsService.getStringValue("branding.sales.email", null);
			return StringUtils.isNotBlank(email) ? email : salesEmail;
		} catch (Exception e) {
			return salesEmail;
		}
	}
}
