/*
 * Supplies the tape device part of a global search as a parenthesised SQL subquery over devices
 * left-joined to their location, with a name filter added when search text is given. Result rows
 * get a fixed tapes label from convertToHvTypeString and a TapeDevice.TYPE name from
 * convertSubType.
 */
package com.company.product.services.globalsearch.mining.tapes;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchTapeDeviceMiningIntegration implements GlobalSearchDataMining {

  /**
   * subType is the device's numeric type without padding, for example 1 printed as the text 1,
   * which convertSubType turns back into an enum name. hvType is always 0.
   */
  private static final String FROM = "(SELECT o.id AS id, "
                                         + "CAST(o.name AS VARCHAR) AS name, "
                                         + "'" + GlobalSearchConstants.CATEGORY.TAPE_DEVICE.toString() + "' AS category, "
                                         + "CAST(0 AS VARCHAR) AS hvType, "
                                         + "'' AS uuid, "
                                         + "'"
                                         + ApiConstants.TYPE.TAPE_DEVICE.toString()
                                         + "' AS type, "
                                         + "CAST(to_char(o.type, 'FM999999999999999999') AS VARCHAR) AS subType, "
                                         + "'' AS specificInfo "
                                         + "FROM TapeDevices AS o "
                                         + " LEFT JOIN  TapeLocations t3 on o.TapeLocationId = t3.id ";

  /**
   * Matches the device name or location name, each plain and with backslash escaping. A device
   * without a location can match on its own name alone.
   */
  private static final String WHERE = " WHERE (   lower(o.name) LIKE :searchText"
                                          + "    OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\'"
                                          + "    OR lower(t3.name) LIKE :searchText"
                                          + "    OR lower(t3.name) LIKE :escapedSearchText ESCAPE '\\')";

  @Override
  public String buildQuery(String searchText) {
    return StringUtils.isEmpty(searchText) ? FROM + " )" : FROM + WHERE + " )";
  }

  @Override
  public String convertToHvTypeString(Object hvTypeObj) {
    return "TAPES";
  }

  @Override
  public String convertSubType(Object subType) {
    String result = "";
    try {
      // Text 1 selects the TapeDevice.TYPE constant with ordinal 1; null or non-numeric text gives
      // the empty string.
      int i = Integer.parseInt((String) subType);
      return TapeDevice.TYPE.values()[i].toString();
    } catch (NumberFormatException e) {
      return result;
    }
  }

}
