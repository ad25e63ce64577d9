/*
 * Supplies the physical-machine-agent part of the global search. The subquery selects only
 * RemoteNodes rows whose type equals the physical TransporterHost ordinal and maps them onto the
 * shared result columns with a fixed hvType and empty uuid and subType. With search text it also
 * matches the lowercased name or host against :searchText and :escapedSearchText.
 */
package com.company.product.services.globalsearch.mining.physicalmachineagent;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchPhysicalMachineAgentMiningIntegration implements GlobalSearchDataMining {

  // @formatter:off
  private static final String FROM_TRANSPORTER = "(" +
      "SELECT " +
          "o.id AS id, " +
          "CAST(o.name AS VARCHAR) AS name, " +
          "'" + GlobalSearchConstants.CATEGORY.PHYSICAL_MACHINE_AGENT.toString() + "' AS category, " +
          "CAST(" + CommonConstants.HvType.NONE.ordinal() + " AS VARCHAR) AS hvType, " +
          "'' AS uuid, " +
          "'" + ApiConstants.TYPE.TRANSPORTER.toString() + "' AS type, " +
          "CAST('' AS VARCHAR) AS subType, '' AS specificInfo " +
      "FROM RemoteNodes AS o " +
      "WHERE o.type = " + TransporterHost.TYPE.PHYSICAL.ordinal();

  /**
   * Starts with AND because FROM_TRANSPORTER already ends in a WHERE on node type; host is
   * searched as well as name.
   */
  private static final String WHERE_TRANSPORTER = " AND (" +
      "   lower(o.name) LIKE :searchText " +
      "   OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\' " +
      "   OR lower(o.host) LIKE :searchText " +
      "   OR lower(o.host) LIKE :escapedSearchText ESCAPE '\\')";
  // @formatter:on

  @Override
  public String buildQuery(String searchText) {
    // Empty text keeps only the physical-type filter, and in both branches " )" closes the opening
    // parenthesis.
    return StringUtils.isEmpty(searchText)
        ? FROM_TRANSPORTER + " )"
        : FROM_TRANSPORTER + WHERE_TRANSPORTER + " )";
  }
}
