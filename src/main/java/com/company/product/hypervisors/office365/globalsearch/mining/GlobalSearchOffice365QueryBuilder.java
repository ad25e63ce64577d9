/*
 * Builds the global search SQL for Office 365 items by filling the shared query template once per
 * item kind: Exchange mailboxes, OneDrives, SharePoint sites, Teams and discovery items. Each
 * subquery carries its OFFICE365_TYPE name and the OFFICE365 hypervisor ordinal. The protected and
 * unprotected variants make the same five calls in the same order. They differ in the category, in
 * the boolean passed just before the search text, and in one extra filter on the SharePoint part.
 * buildReplicaQuery builds no query at all.
 */
package com.company.product.hypervisors.office365.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchOffice365QueryBuilder implements GlobalSearchHypervisorQueryBuilder {
	@Override
	public String buildQueryForProtected(final String searchText) {
		// The leading boolean is false only for discovery items, and the boolean before searchText
		// is true for every protected subquery.
		List<String> queries = CollectionUtils.arl(
			buildQueryFromTemplate(true, protectedCategory, "office365_ExchangeMailboxes",
				ApiConstants.OFFICE365_TYPE.OFFICE365_EXCHANGE_MAILBOX.toString(),
				ApiConstants.HvType.OFFICE365.ordinal(), true, searchText),
			buildQueryFromTemplate(true, protectedCategory, "office365_OneDrives",
				ApiConstants.OFFICE365_TYPE.OFFICE365_ONE_DRIVE.toString(), ApiConstants.HvType.OFFICE365.ordinal(),
				true, searchText),
			buildQueryFromTemplate(true, protectedCategory, "office365_SharePoints",
				ApiConstants.OFFICE365_TYPE.OFFICE365_SHARE_POINT.toString(), ApiConstants.HvType.OFFICE365.ordinal(),
				true, searchText),
			buildQueryFromTemplate(true, protectedCategory, "office365_Teams",
				ApiConstants.OFFICE365_TYPE.OFFICE365_TEAM.toString(), ApiConstants.HvType.OFFICE365.ordinal(), true,
				searchText),
			buildQueryFromTemplate(false, protectedCategory, "office365_DiscoveryItems",
				ApiConstants.OFFICE365_TYPE.OFFICE365_DISCOVERY_ITEM.toString(), ApiConstants.HvType.OFFICE365.ordinal(),
				true, searchText));
		// UNION ALL keeps duplicate rows across subqueries, and the five SELECTs must yield
		// matching column lists for the joined statement to be valid SQL.
		return String.join(" UNION ALL ", queries);
	}

	@Override
	public String buildQueryForUnProtected(String searchText) {
		// Only the SharePoint subquery takes this filter, through the longer template overload
		// with a null argument, so unprotected SharePoint rows are limited to those whose
		// topLevelSiteId is null.
		String additionalFilter = "t.topLevelSiteId is null";
		List<String> queries = CollectionUtils.arl(
				buildQueryFromTemplate(true, unProtectedCategory, "office365_ExchangeMailboxes",
					ApiConstants.OFFICE365_TYPE.OFFICE365_EXCHANGE_MAILBOX.toString(),
					ApiConstants.HvType.OFFICE365.ordinal(), false, searchText),
				buildQueryFromTemplate(true, unProtectedCategory, "office365_OneDrives",
					ApiConstants.OFFICE365_TYPE.OFFICE365_ONE_DRIVE.toString(), ApiConstants.HvType.OFFICE365.ordinal(),
					false, searchText),
				buildQueryFromTemplate(true, unProtectedCategory, "office365_SharePoints",
					ApiConstants.OFFICE365_TYPE.OFFICE365_SHARE_POINT.toString(), ApiConstants.HvType.OFFICE365.ordinal(), null,
					false, additionalFilter, searchText),
				buildQueryFromTemplate(true, unProtectedCategory, "office365_Teams",
					ApiConstants.OFFICE365_TYPE.OFFICE365_TEAM.toString(), ApiConstants.HvType.OFFICE365.ordinal(), false,
					searchText),
				buildQueryFromTemplate(false, unProtectedCategory, "office365_DiscoveryItems",
					ApiConstants.OFFICE365_TYPE.OFFICE365_DISCOVERY_ITEM.toString(), ApiConstants.HvType.OFFICE365.ordinal(),
					false, searchText));
		return String.join(" UNION ALL ", queries);
	}

	@Override
	public String buildReplicaQuery(final String searchText) {
		return null;
	}
}
