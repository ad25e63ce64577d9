/*
 * Supplies the backup repository part of a global search as one parenthesised SQL subquery whose
 * columns are id, name, category, hvType, uuid, type, subType and specificInfo, with category,
 * hvType, uuid, type and specificInfo fixed as constants. buildQuery picks between an unfiltered
 * and a text-filtered form. convertSubType turns the numeric subType text of a result row back
 * into a BackupRepository.TYPE name.
 */
package com.company.product.services.globalsearch.mining.repository;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchRepositoryMiningIntegration implements GlobalSearchDataMining {

  /**
   * Opens a parenthesis that buildQuery closes. subType is the repository's numeric type printed
   * without padding, so type 3 becomes the text 3, which convertSubType parses back.
   */
  private static final String FROM = "(SELECT o.id AS id, "
                                         + "CAST(o.name AS VARCHAR) AS name, "
                                         + "'"
                                         + GlobalSearchConstants.CATEGORY.BACKUP_REPOSITORY.toString()
                                         + "' AS category, "
                                         + "CAST("
                                         + CommonConstants.HvType.NONE.ordinal()
                                         + " AS VARCHAR) AS hvType, "
                                         + "'' AS uuid, "
                                         + "'"
                                         + ApiConstants.TYPE.BACKUP_REPOSITORY.toString()
                                         + "' AS type, "
                                         + "CAST(to_char(o.type, 'FM999999999999999999') AS VARCHAR) AS subType, "
                                         + "'' AS specificInfo "
                                         + "FROM BackupRepositories AS o  ";

  /**
   * Compares the lowercased name and path with :searchText as given and with :escapedSearchText
   * using backslash as the LIKE escape, so the query needs values for both parameters. Federated
   * repositories are left out here and also in the unfiltered form.
   */
  private static final String WHERE = " WHERE  ("
                                          + "    lower(o.name) LIKE :searchText"
                                          + "    OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\'"
                                          + "    OR lower(o.path) LIKE :searchText"
                                          + "    OR lower(o.path) LIKE :escapedSearchText ESCAPE '\\'"
                                          + "  ) "
                                          + " AND o.federatedRepositoryId IS NULL ";

  @Override
  public String buildQuery(String searchText) {
    return StringUtils.isEmpty(searchText) ? FROM + " WHERE o.federatedRepositoryId IS NULL )" : FROM + WHERE + " )";
  }

  @Override
  public String convertSubType(Object type) {
    String result = "";
    try {
      // A null row value casts to null and makes parseInt throw NumberFormatException, which gives
      // the empty string; text such as 2 selects the enum constant with ordinal 2.
      int i = Integer.parseInt((String) type);
      return BackupRepository.TYPE.values()[i].toString();
    } catch (NumberFormatException e) {
      return result;
    }
  }
}
