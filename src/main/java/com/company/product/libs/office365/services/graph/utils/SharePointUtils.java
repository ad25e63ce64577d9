package com.company.product.libs.office365.services.graph.utils;

import com.microsoft.graph.models.Site;

/**
 * Helpers on Microsoft Graph SharePoint sites.
 */
public final class SharePointUtils {

    private SharePointUtils() {
    }

    /**
     * A personal site (a user's OneDrive site, https://tenant-my.sharepoint.com/personal/...) as
     * opposed to team and communication sites.
     */
    public static boolean isPersonalSite(final Site site) {
        if (site == null || site.webUrl == null) {
            return false;
        }
        String url = site.webUrl.toLowerCase();
        return url.contains("/personal/") || url.contains("-my.sharepoint.");
    }
}
