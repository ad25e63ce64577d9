/*
 * Supplies the savepoint part of a global search as a parenthesised SQL subquery that left-joins
 * each savepoint to its backup object for hvType and storage information. When search text is
 * given, buildQuery adds a filter whose :excludedSourceTypes list setExtraParameter binds to the
 * ordinals of the excluded source types. convertSubType maps the numeric subType back to a
 * Savepoint.TYPE name.
 */
package com.company.product.services.globalsearch.mining.savepoint;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.query.Query;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchSavepointMiningIntegration implements GlobalSearchDataMining {

  /**
   * specificInfo is a storage prefix followed by the backup object id. A savepoint whose backup
   * object has a repository id and whose backupObjectSavepointId is 42 yields the REPOSITORY
   * constant, an underscore and 42. No repository id, or no joined backup object at all, takes the
   * TAPE branch instead.
   */
  private static final String FROM = "(SELECT s.id AS id, "
      + "CAST(s.name AS VARCHAR) AS name, "
      + "'"
      + GlobalSearchConstants.CATEGORY.SAVEPOINT
      + "' AS category, "
      + "CAST(bo.hvType AS VARCHAR) AS hvType, "
      + "'' AS uuid, "
      + "'"
      + ApiConstants.TYPE.SAVEPOINT
      + "' AS type, "
      + "CAST(to_char(s.type, 'FM999999999999999999') AS VARCHAR) AS subType, "
      + "CONCAT(CASE WHEN bo.backupRepositoryId IS NOT NULL THEN '"
      + GlobalSearchConstants.BACKUP_STORAGE.REPOSITORY
      + "_' ELSE '"
      + GlobalSearchConstants.BACKUP_STORAGE.TAPE
      + "_' END, "
      + "s.backupObjectSavepointId) AS specificInfo "
      + "FROM Savepoints AS s left join BackupObjects bo ON s.backupObjectSavepointId = bo.id";

  /**
   * Matches savepoint names in an inner query, then keeps every savepoint that shares a backup
   * object id with any match, so one matching name brings in all savepoints of that object.
   * Savepoints whose backup object has an excluded source type are dropped.
   */
  private static final String WHERE = " WHERE s.backupObjectSavepointId IN ("
                                          + "   SELECT sp.backupObjectSavepointId "
                                          + "   FROM Savepoints AS sp "
                                          + "   WHERE lower(sp.name) LIKE :searchText "
                                          + "      OR lower(sp.name) LIKE :escapedSearchText ESCAPE '\\' "
                                          + "   ORDER BY lower(sp.name), sp.id) "
                                          + "AND bo.sourceType NOT IN (:excludedSourceTypes)";

  @Override
  public String buildQuery(String searchText) {
    return StringUtils.isEmpty(searchText) ? FROM + " )" : FROM + WHERE + " )";
  }

  @Override
  public String convertSubType(Object type) {
    String result = "";
    try {
      // Null or non-numeric text ends in NumberFormatException and the empty string.
      int i = Integer.parseInt((String) type);
      return Savepoint.TYPE.values()[i].toString();
    } catch (NumberFormatException e) {
      return result;
    }
  }

  @Override
  public void setSpecificInfo(final GlobalDataItemDto globalDataItemDto) {
    GlobalSearchDataMining.super.setSpecificInfo(globalDataItemDto);
  }

  @Override
  public void setExtraParameter(final GetGlobalDataItemRequest request,
      final Query query) {

    // Only SELF_BACKUP is excluded, and it is passed as its ordinal in a one-element list for the
    // IN clause.
    List<BackupObject.SOURCE_TYPE> excludedSourceTypes = Collections.singletonList(BackupObject.SOURCE_TYPE.SELF_BACKUP);
    List<Integer> params = excludedSourceTypes.stream().map(excludedSourceType -> excludedSourceType.ordinal()).collect(Collectors.toList());
    query.setParameterList("excludedSourceTypes", params);

  }
}
