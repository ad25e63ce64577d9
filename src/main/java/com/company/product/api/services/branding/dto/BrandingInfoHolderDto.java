package com.company.product.api.services.branding.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The branding as the console edits it. Image paths are web paths; colors are "r,g,b" and
 * opacities decimal numbers from 0 to 1.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class BrandingInfoHolderDto {

    private String bookmarkIconPath;
    private String logoPath;
    private String bgPath;
    private String footerLogoPath;
    private String tenantLogoPath;
    private String productTitle;
    private String companyTitle;
    private String websiteUrl;
    private String contactEmail;
    private String supportEmail;
    private String contactPhone;
    private String headerFooterColor;
    private String headerFooterOpacity;
    private String mainBodyColor;
    private String mainBodyOpacity;
    private String navBgColor;
    private String navActiveItemBgColor;
    private String navActiveItemColor;
    private String navActiveAccentBgColor;
    private String navItemColor;
}
