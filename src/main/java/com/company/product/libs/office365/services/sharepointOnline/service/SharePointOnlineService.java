package com.company.product.libs.office365.services.sharepointOnline.service;

/**
 * Access to the SharePoint Online REST API of one SharePoint domain (e.g.
 * https://contoso.sharepoint.com), signed in with the tenant's user credentials. Discovery keeps
 * one per domain, keyed by the domain name.
 */
public class SharePointOnlineService {

    private final String domainUrl;

    public SharePointOnlineService(final String domainUrl) {
        this.domainUrl = domainUrl;
    }

    public String getDomainUrl() {
        return domainUrl;
    }
}
