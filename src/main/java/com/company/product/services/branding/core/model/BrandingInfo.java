/*
 * Mutable holder for branding settings: image paths, product and company titles, contact details,
 * and colour and opacity values for the header, footer, main body and navigation. All fields are
 * plain strings with no checks of their own. Every setter returns this same instance, so an object
 * can be filled in one chained expression, as the facade does when it builds a save request.
 * Values saved through the facade have their colours and opacities validated there before they are
 * copied in.
 */
package com.company.product.services.branding.core.model;

/**
 * Service side holder of paths to branding images and other branding information.
 */
public class BrandingInfo
{
    /**
     * Every field stays null until its setter is called, and getters return whatever was stored,
     * null included.
     */
    private String bookmarkIconPath;
    private String logoPath;
    private String bgPath;
    private String footerLogoPath;
	/**
	 * Tenant logo path, kept apart from the main logo and the footer logo; the facade copies it
	 * both when reading and when saving.
	 */
	private String tenantLogoPath;
    private String productTitle;
    private String companyTitle;
    private String websiteUrl;
    private String contactEmail;
    private String supportEmail;
    private String contactPhone;
    /**
     * Colour text for the header and footer; on save the facade requires it to pass the RGB
     * triplet check first.
     */
    private String headerFooterColor;
    /**
     * Opacity stored as text; on save the facade lets null or empty through and otherwise requires
     * a full match of the opacity pattern.
     */
    private String headerFooterOpacity;
    /**
     * Main body colour, checked on save the same way as the header and footer colour.
     */
    private String mainBodyColor;
    /**
     * Main body opacity, following the same save rule as the header and footer opacity.
     */
    private String mainBodyOpacity;

    // navigation colors
    private String navBgColor;
    /**
     * Like the other navigation colours, this value is checked on save as an RGB triplet before it
     * is stored here.
     */
    private String navActiveItemBgColor;
    private String navActiveItemColor;
    private String navActiveAccentBgColor;
    private String navItemColor;

    // =================================================================================================================
    // GETTERS / SETTERS

    public String getBookmarkIconPath()
    {
        return bookmarkIconPath;
    }

    /**
     * Setters return this instead of void, which makes the chained construction in the facade
     * possible; changing a return type would break those chains.
     */
    public BrandingInfo setBookmarkIconPath(final String bookmarkIconPath)
    {
        this.bookmarkIconPath = bookmarkIconPath;
        return this;
    }

    public String getLogoPath()
    {
        return logoPath;
    }

    public BrandingInfo setLogoPath(final String logoPath)
    {
        this.logoPath = logoPath;
        return this;
    }

    public String getBgPath()
    {
        return bgPath;
    }

    public BrandingInfo setBgPath(final String bgPath)
    {
        this.bgPath = bgPath;
        return this;
    }

    public String getFooterLogoPath()
    {
        return footerLogoPath;
    }

    public BrandingInfo setFooterLogoPath(final String footerLogoPath)
    {
        this.footerLogoPath = footerLogoPath;
        return this;
    }

	public String getTenantLogoPath()
    {
		return tenantLogoPath;
	}

	/**
	 * Follows the same chaining rule as every other setter, so it can sit anywhere in a builder
	 * chain.
	 */
	public BrandingInfo setTenantLogoPath(final String tenantLogoPath)
    {
		this.tenantLogoPath = tenantLogoPath;
		return this;
	}

    public String getProductTitle()
    {
        return productTitle;
    }

    public BrandingInfo setProductTitle(final String productTitle)
    {
        this.productTitle = productTitle;
        return this;
    }

    public String getCompanyTitle()
    {
        return companyTitle;
    }

    public BrandingInfo setCompanyTitle(final String companyTitle)
    {
        this.companyTitle = companyTitle;
        return this;
    }

    public String getWebsiteUrl()
    {
        return websiteUrl;
    }

    public BrandingInfo setWebsiteUrl(final String websiteUrl)
    {
        this.websiteUrl = websiteUrl;
        return this;
    }

    public String getContactEmail()
    {
        return contactEmail;
    }

    public BrandingInfo setContactEmail(final String contactEmail)
    {
        this.contactEmail = contactEmail;
        return this;
    }

    public String getSupportEmail()
    {
        return supportEmail;
    }

    public BrandingInfo setSupportEmail(final String supportEmail)
    {
        this.supportEmail = supportEmail;
        return this;
    }

    public String getContactPhone()
    {
        return contactPhone;
    }

    public BrandingInfo setContactPhone(final String contactPhone)
    {
        this.contactPhone = contactPhone;
        return this;
    }

    public String getHeaderFooterColor()
    {
        return headerFooterColor;
    }

    public BrandingInfo setHeaderFooterColor(final String headerFooterColor)
    {
        this.headerFooterColor = headerFooterColor;
        return this;
    }

    public String getHeaderFooterOpacity()
    {
        return headerFooterOpacity;
    }

    public BrandingInfo setHeaderFooterOpacity(final String headerFooterOpacity)
    {
        this.headerFooterOpacity = headerFooterOpacity;
        return this;
    }

    public String getMainBodyColor()
    {
        return mainBodyColor;
    }

    public BrandingInfo setMainBodyColor(final String mainBodyColor)
    {
        this.mainBodyColor = mainBodyColor;
        return this;
    }

    public String getMainBodyOpacity()
    {
        return mainBodyOpacity;
    }

    public BrandingInfo setMainBodyOpacity(final String mainBodyOpacity)
    {
        this.mainBodyOpacity = mainBodyOpacity;
        return this;
    }

    public String getNavBgColor()
    {
        return navBgColor;
    }

    public BrandingInfo setNavBgColor(final String navBgColor)
    {
        this.navBgColor = navBgColor;
        return this;
    }

    public String getNavActiveItemBgColor()
    {
        return navActiveItemBgColor;
    }

    public BrandingInfo setNavActiveItemBgColor(final String navActiveItemBgColor)
    {
        this.navActiveItemBgColor = navActiveItemBgColor;
        return this;
    }

    public String getNavActiveItemColor()
    {
        return navActiveItemColor;
    }

    public BrandingInfo setNavActiveItemColor(final String navActiveItemColor)
    {
        this.navActiveItemColor = navActiveItemColor;
        return this;
    }

    public String getNavActiveAccentBgColor()
    {
        return navActiveAccentBgColor;
    }

    public BrandingInfo setNavActiveAccentBgColor(final String navActiveAccentBgColor)
    {
        this.navActiveAccentBgColor = navActiveAccentBgColor;
        return this;
    }

    public String getNavItemColor()
    {
        return navItemColor;
    }

    /**
     * The facade copies this last field both ways; a field added to this class must also be copied
     * in the facade's save and read conversions, or it is silently dropped.
     */
    public BrandingInfo setNavItemColor(final String navItemColor)
    {
        this.navItemColor = navItemColor;
        return this;
    }
}
