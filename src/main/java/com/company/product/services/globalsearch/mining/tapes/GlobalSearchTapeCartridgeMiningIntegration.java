/*
 * Supplies the tape cartridge part of a global search as a parenthesised SQL subquery over
 * cartridges left-joined to their media pool and location. buildQuery adds a text filter when
 * search text is given. convertToHvTypeString gives every row the same tapes label, and
 * convertSubType maps numeric text onto TapeDevice.TYPE.
 */
package com.company.product.services.globalsearch.mining.tapes;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchTapeCartridgeMiningIntegration implements GlobalSearchDataMining {

  /**
   * A null name falls back to empty text, and hvType and subType are constants, so a cartridge
   * row's subType is always empty text. The left joins keep cartridges that have no pool or no
   * location.
   */
  private static final String FROM = "(SELECT o.id AS id, "
                                         + " CAST(COALESCE(o.name, '') AS VARCHAR) AS name, "
                                         + "'" + GlobalSearchConstants.CATEGORY.TAPE_CARTRIDGE.toString()
                                         + "' AS category, "
                                         + "CAST(0 AS VARCHAR) AS hvType, "
                                         + "'' AS uuid, "
                                         + "'" + ApiConstants.TYPE.TAPE_CARTRIDGE.toString()
                                         + "' AS type, "
                                         + "CAST('' AS VARCHAR) AS subType, "
                                         + "'' AS specificInfo "
                                         + "FROM TapeCartridges AS o "
                                         + " LEFT JOIN  TapeMediaPools t2 on o.TapeMediaPoolId = t2.id"
                                         + " LEFT JOIN  TapeLocations t3 on o.TapeLocationId = t3.id ";

  /**
   * Searches the cartridge uuid, name and barcode plus the pool and location names, each both
   * plain and backslash-escaped. For a cartridge with no pool, the t2.name tests yield null and do
   * not match, which leaves the other fields to decide.
   */
  private static final String WHERE = " WHERE (   lower(o.uuid) LIKE :searchText"
                                          + "    OR lower(o.uuid) LIKE :escapedSearchText ESCAPE '\\'"
                                          + "    OR lower(o.name) LIKE :searchText"
                                          + "    OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\'"
                                          + "    OR lower(o.barcode) LIKE :searchText"
                                          + "    OR lower(o.barcode) LIKE :escapedSearchText ESCAPE '\\'"
                                          + "    OR lower(t2.name) LIKE :searchText"
                                          + "    OR lower(t2.name) LIKE :escapedSearchText ESCAPE '\\'"
                                          + "    OR lower(t3.name) LIKE :searchText"
                                          + "    OR lower(t3.name) LIKE :escapedSearchText ESCAPE '\\')";

  @Override
  public String buildQuery(String searchText) {
    return StringUtils.isEmpty(searchText) ? FROM + " )" : FROM + WHERE + " )";
  }

  @Override
  public String convertToHvTypeString(Object hvTypeObj) {
    // This query always sets hvType to 0, so the argument is ignored and a fixed label is
    // returned.
    return "TAPES";
  }

  @Override
  public String convertSubType(Object subType) {
    String result = "";
    try {
      // The subType from this query is empty text, which parseInt rejects, so this returns the
      // empty string for every cartridge row.
      int i = Integer.parseInt((String) subType);
      return TapeDevice.TYPE.values()[i].toString();
    } catch (NumberFormatException e) {
      return result;
    }
  }

}
