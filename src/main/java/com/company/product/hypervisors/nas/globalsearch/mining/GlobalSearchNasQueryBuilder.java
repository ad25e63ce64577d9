/*
 * Builds the global-search SQL for NAS file shares from a shared template, once for protected and
 * once for unprotected items, choosing the category per call. Replica search yields null.
 */
package com.company.product.hypervisors.nas.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchNasQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

  @Override
  public String buildQueryForProtected(String searchText) {
    return buildQueryFor(true, searchText);
  }

  @Override
  public String buildQueryForUnProtected(String searchText) {
    return buildQueryFor(false, searchText);
  }

  private String buildQueryFor(final boolean isProtected, String searchText) {
    // ConnectionType is numeric; to_char with the FM format turns it into text without padding so
    // it can serve as a string subtype column.
    String subColumnName = "CAST(to_char(t.ConnectionType,'FM999999999999999999') AS VARCHAR)";
    String category = isProtected ? protectedCategory : unProtectedCategory;
    List<String> queries =
        CollectionUtils.arl(buildQueryFromTemplate(true, category, "nas_FileShares",
            ApiConstants.NAS_TYPE.FILE_SHARE.toString(), ApiConstants.HvType.NAS.ordinal(),
            subColumnName, isProtected, null, searchText));
    // With only one table queried the list holds one query, so the join returns it unchanged.
    return String.join(" UNION ALL ", queries);
  }

  @Override
  public String buildReplicaQuery(final String searchText) {
    // Not implemented
    return null;
  }
}
