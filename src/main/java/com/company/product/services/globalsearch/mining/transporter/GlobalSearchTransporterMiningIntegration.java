/*
 * Supplies the transporter part of a global search as a parenthesised SQL subquery over remote
 * nodes. VMAGENT and PHYSICAL nodes are left out whether or not search text is given.
 */
package com.company.product.services.globalsearch.mining.transporter;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchTransporterMiningIntegration implements GlobalSearchDataMining {
  /**
   * The type exclusion already opens the WHERE clause, so the search filter is appended with AND,
   * and buildQuery adds the closing parenthesis afterwards. Node types are compared as enum
   * ordinals.
   */
  private static final String FROM_TRANSPORTER =
      "(SELECT o.id AS id, "
          + "CAST(o.name AS VARCHAR) AS name, "
          + "'"
          + GlobalSearchConstants.CATEGORY.TRANSPORTER.toString()
          + "' AS category, "
          + "CAST("
          + CommonConstants.HvType.NONE.ordinal()
          + " AS VARCHAR) AS hvType, '' AS uuid, "
          + "'"
          + ApiConstants.TYPE.TRANSPORTER.toString() + "' AS type, "
          + "CAST('' AS VARCHAR) AS subType, "
          + "'' AS specificInfo "
          + "FROM RemoteNodes AS o  WHERE o.type <> "
          + TransporterHost.TYPE.VMAGENT.ordinal()
          + " AND o.type <> " + TransporterHost.TYPE.PHYSICAL.ordinal();

  /**
   * Compares the lowercased node name and host with the search text, both plain and with backslash
   * escaping.
   */
  private static final String WHERE_TRANSPORTER =
      " AND (   lower(o.name) LIKE :searchText"
          + "    OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\'"
          + "    OR lower(o.host) LIKE :searchText"
          + "    OR lower(o.host) LIKE :escapedSearchText ESCAPE '\\')";

  @Override
  public String buildQuery(String searchText) {
    return StringUtils.isEmpty(searchText)
        ? FROM_TRANSPORTER + " )"
        : FROM_TRANSPORTER + WHERE_TRANSPORTER + " )";
  }
}
