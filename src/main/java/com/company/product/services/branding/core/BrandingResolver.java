package com.company.product.services.branding.core;

import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.CommonUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Resolves the branded values the product shows: the branding settings when set, the product's own values
 * otherwise. Branding is kept by the master tenant.
 * <p>
 * Image paths are local paths under "userdata/branding" ({@link #getSettings()}); the console gets them as
 * web paths under "/c/branding" ({@link #getWebSettings()}).
 */
@Service
public class BrandingResolver implements TenantLifecycleAware {

	/** The settings that count as branding when they differ from their defaults. */
	private static final String[] BRANDED_SETTINGS = {
			SettingsConstants.BRANDING_PRODUCT_TITLE,
			SettingsConstants.BRANDING_COMPANY_TITLE,
			SettingsConstants.BRANDING_WEBSITE_URL,
			SettingsConstants.BRANDING_CONTACT_EMAIL,
			SettingsConstants.BRANDING_SUPPORT_EMAIL,
			SettingsConstants.BRANDING_CONTACT_PHONE,
			SettingsConstants.BRANDING_BG_PATH,
			SettingsConstants.BRANDING_LOGO_PATH,
			SettingsConstants.BRANDING_FOOTER_LOGO_PATH,
			SettingsConstants.BRANDING_TENANT_LOGO_PATH,
			SettingsConstants.BRANDING_BOOKMARK_ICON_PATH,
			SettingsConstants.BRANDING_HEADER_FOOTER_COLOR,
			SettingsConstants.BRANDING_HEADER_FOOTER_OPACITY,
			SettingsConstants.BRANDING_MAIN_BODY_COLOR,
			SettingsConstants.BRANDING_MAIN_BODY_OPACITY,
			SettingsConstants.BRANDING_NAVIGATION_BG_COLOR,
			SettingsConstants.BRANDING_NAVIGATION_ACTIVE_ITEM_BG_COLOR,
			SettingsConstants.BRANDING_NAVIGATION_ACTIVE_ITEM_COLOR,
			SettingsConstants.BRANDING_NAVIGATION_ACTIVE_ACCENT_BG_COLOR,
			SettingsConstants.BRANDING_NAVIGATION_ITEM_COLOR
	};

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * The product name of the installed version, never branded (used where the product names itself to a
	 * host, e.g. VM annotations and folder names).
	 */
	public static String getApplicationName() {
		return VersionService.getProductVersion().getProductName();
	}

	/**
	 * The installed version's own product data, never branded.
	 */
	public static ProductVersion getApplicationProductVersion() {
		return VersionService.getProductVersion();
	}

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

	/**
	 * The branded support e-mail address, or the support address of the installed version.
	 */
	public String getProductSupportEmail() {
		final String supportEmail = VersionService.getProductVersion().getSupportEmail();
		try {
			final String email = settingsService.getStringValue(SettingsConstants.BRANDING_SUPPORT_EMAIL, null);
			return StringUtils.isNotBlank(email) ? email : supportEmail;
		} catch (Exception e) {
			return supportEmail;
		}
	}

	/**
	 * Whether any branding setting differs from its default.
	 */
	public boolean isConfigured() {
		try {
			List<String> values = settingsService.getValues(BRANDED_SETTINGS);
			for (int i = 0; i < BRANDED_SETTINGS.length; i++) {
				if (!StringUtils.equals(StringUtils.trimToNull(values.get(i)),
						StringUtils.trimToNull(settingsService.getDefaultValue(BRANDED_SETTINGS[i])))) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The branding with local image paths (defaults where nothing is set).
	 */
	public BrandingInfo getSettings() {
		List<String> v;
		try {
			v = settingsService.getValues(
					SettingsConstants.BRANDING_BOOKMARK_ICON_PATH,
					SettingsConstants.BRANDING_LOGO_PATH,
					SettingsConstants.BRANDING_BG_PATH,
					SettingsConstants.BRANDING_FOOTER_LOGO_PATH,
					SettingsConstants.BRANDING_TENANT_LOGO_PATH,
					SettingsConstants.BRANDING_PRODUCT_TITLE,
					SettingsConstants.BRANDING_COMPANY_TITLE,
					SettingsConstants.BRANDING_WEBSITE_URL,
					SettingsConstants.BRANDING_CONTACT_EMAIL,
					SettingsConstants.BRANDING_SUPPORT_EMAIL,
					SettingsConstants.BRANDING_CONTACT_PHONE,
					SettingsConstants.BRANDING_HEADER_FOOTER_COLOR,
					SettingsConstants.BRANDING_HEADER_FOOTER_OPACITY,
					SettingsConstants.BRANDING_MAIN_BODY_COLOR,
					SettingsConstants.BRANDING_MAIN_BODY_OPACITY,
					SettingsConstants.BRANDING_NAVIGATION_BG_COLOR,
					SettingsConstants.BRANDING_NAVIGATION_ACTIVE_ITEM_BG_COLOR,
					SettingsConstants.BRANDING_NAVIGATION_ACTIVE_ITEM_COLOR,
					SettingsConstants.BRANDING_NAVIGATION_ACTIVE_ACCENT_BG_COLOR,
					SettingsConstants.BRANDING_NAVIGATION_ITEM_COLOR);
		} catch (Exception e) {
			return new BrandingInfo()
					.setBookmarkIconPath(settingsService.getDefaultValue(SettingsConstants.BRANDING_BOOKMARK_ICON_PATH))
					.setLogoPath(settingsService.getDefaultValue(SettingsConstants.BRANDING_LOGO_PATH))
					.setBgPath(settingsService.getDefaultValue(SettingsConstants.BRANDING_BG_PATH))
					.setFooterLogoPath(settingsService.getDefaultValue(SettingsConstants.BRANDING_FOOTER_LOGO_PATH))
					.setTenantLogoPath(settingsService.getDefaultValue(SettingsConstants.BRANDING_TENANT_LOGO_PATH));
		}
		return new BrandingInfo()
				.setBookmarkIconPath(v.get(0))
				.setLogoPath(v.get(1))
				.setBgPath(v.get(2))
				.setFooterLogoPath(v.get(3))
				.setTenantLogoPath(v.get(4))
				.setProductTitle(v.get(5))
				.setCompanyTitle(v.get(6))
				.setWebsiteUrl(v.get(7))
				.setContactEmail(v.get(8))
				.setSupportEmail(v.get(9))
				.setContactPhone(v.get(10))
				.setHeaderFooterColor(v.get(11))
				.setHeaderFooterOpacity(v.get(12))
				.setMainBodyColor(v.get(13))
				.setMainBodyOpacity(v.get(14))
				.setNavBgColor(v.get(15))
				.setNavActiveItemBgColor(v.get(16))
				.setNavActiveItemColor(v.get(17))
				.setNavActiveAccentBgColor(v.get(18))
				.setNavItemColor(v.get(19));
	}

	/**
	 * The branding as the console shows it: image paths as web paths.
	 */
	public BrandingInfo getWebSettings() {
		BrandingInfo info = getSettings();
		return info
				.setBookmarkIconPath(CommonUtils.userdataToWebPath(info.getBookmarkIconPath()))
				.setLogoPath(CommonUtils.userdataToWebPath(info.getLogoPath()))
				.setBgPath(CommonUtils.userdataToWebPath(info.getBgPath()))
				.setFooterLogoPath(CommonUtils.userdataToWebPath(info.getFooterLogoPath()))
				.setTenantLogoPath(CommonUtils.userdataToWebPath(info.getTenantLogoPath()));
	}

	/**
	 * The local paths of the branding images by bucket index ("0" background ... "4" bookmark icon).
	 */
	public Map<String, String> getRawImagePaths() {
		BrandingInfo info = getSettings();
		String[] paths = {info.getBgPath(), info.getLogoPath(), info.getFooterLogoPath(), info.getTenantLogoPath(),
				info.getBookmarkIconPath()};
		Map<String, String> result = new LinkedHashMap<>();
		for (int i = 0; i < paths.length; i++) {
			if (paths[i] != null) {
				result.put(String.valueOf(i), paths[i]);
			}
		}
		return result;
	}

	/**
	 * The logo as a file: URL, as report templates reference it.
	 */
	public String getLogoPath() throws MalformedURLException {
		return new File(getSettings().getLogoPath()).toURI().toURL().toExternalForm();
	}
}
