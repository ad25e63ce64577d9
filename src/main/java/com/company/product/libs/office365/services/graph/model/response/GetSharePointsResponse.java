package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.Site;

import java.util.List;

/**
 * The top-level SharePoint sites (site collections) of a tenant.
 */
public class GetSharePointsResponse {

    private final List<Site> rootSites;

    public GetSharePointsResponse(final List<Site> rootSites) {
        this.rootSites = rootSites;
    }

    public List<Site> getRootSites() {
        return rootSites;
    }
}
