/*
 * Defines what a category must supply to join the combined global-search SQL: buildQuery returns
 * that category's subquery. The defaults turn raw column values into strings and leave parameter
 * binding and specific-info handling as no-ops for implementations to override.
 */
package com.company.product.services.globalsearch.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;

import org.hibernate.query.Query;

public interface GlobalSearchDataMining {
    public String UNION_ALL = " UNION ALL ";

    String buildQuery(String searchText);

    default String convertToHvTypeString(Object hvTypeObj) {
        String hvType = "";
        // Integers are read as HvType ordinals; strings are parsed as an ordinal first and, if
        // parsing or indexing fails, looked up with getByValue, giving "" when that finds nothing;
        // any other type also yields "".
        if (hvTypeObj instanceof CommonConstants.HvType) {
            hvType = hvTypeObj.toString();
        } else if (hvTypeObj instanceof Integer) {
            hvType = CommonConstants.HvType.values()[(int) hvTypeObj].toString();
        } else if (hvTypeObj instanceof String) {
            try {
                hvType = CommonConstants.HvType.values()[Integer.parseInt((String) hvTypeObj)].toString();
            } catch (final Throwable e) {
                final CommonConstants.HvType byValue = CommonConstants.HvType.getByValue((String) hvTypeObj);
                hvType = byValue != null ? byValue.toString() : "";
            }
        }
        return hvType;
    }

    default String convertType(Object type) {
        return (String) type;
    }

    default String convertSubType(final Object subType) {
        return (String) subType;
    }

    default void setExtraParameter(GetGlobalDataItemRequest request, Query nativeQuery) {
    }

    default void setSpecificInfo(final GlobalDataItemDto globalDataItemDto) {
    }
}
