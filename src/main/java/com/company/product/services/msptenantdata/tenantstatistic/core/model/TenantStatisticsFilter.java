/*
 * Enum of the filter and sort keys accepted for tenant statistics, each carrying the request field
 * name it matches. getByValue resolves an exact field name through a lookup map built once in a
 * static block. castValue turns a raw string into the typed value a query needs for that key.
 * getSortableMap maps lowercased field names to sort expressions, and keys missing from it cannot
 * be sorted on.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.model;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum TenantStatisticsFilter implements BasicFilter {

    // Tenant Statistics Filters
    TENANTNAME("tenantName", null),
    TENANTSTATISTICSTATUS("tenantStatisticStatus", null),
    JOBSTATUS("jobStatus", null),
    NODESTATUS("nodeStatus", null),
    REPOSITORYSTATUS("repositoryStatus", null),
    INVENTORYSTATUS("inventoryStatus", null),
    USEDSTORAGETOTAL("usedStorageTotal", null),
    USEDSTORAGEALLOCATED("repositoryAllocatedUsedStorage", null),
    USEDSTORAGETENANT("repositoryUsedStorage", null),
    AVAILABLESTORAGETOTAL("availableStorageTotal", null),
    AVAILABLESTORAGEALLOCATED("repositoryAllocatedAvailableStorage", null),
    AVAILABLESTORAGETENANT("repositoryAvailableStorage", null),
    LABELS("labels", null),
    TYPE("type", null),
    TENANTSTATUSORDER("tenantStatusOrder", null),
    JOBSTATUSORDER("jobStatusOrder", null),
    TRANSPORTERSTATUSORDER("transporterStatusOrder", null),
    REPOSITORYSTATUSORDER("repositoryStatusOrder", null),
    INVENTORYSTATUSORDER("inventoryStatusOrder", null);

    /**
     * The field names are all distinct, so each one maps to exactly one constant in LOOKUP_MAP.
     */
    private String field;

    /**
     * Every constant passes null here.
     */
    private String subField;

    /**
     * Filled once all constants exist, then replaced by an unmodifiable view so it cannot change
     * afterwards.
     */
    private static Map<String, TenantStatisticsFilter> LOOKUP_MAP = new HashMap<>();

    static {
        for (TenantStatisticsFilter e: TenantStatisticsFilter.values()) {
            LOOKUP_MAP.put(e.getField(), e);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(TenantStatisticsFilter.LOOKUP_MAP);
    }

    public static enum TenantTypes {
        ALL("ALL"), LOCAL("LOCAL"), REMOTE("REMOTE");

        private String value;

        TenantTypes(String v) {
            value = v;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Exact, case-sensitive match: "tenantName" finds TENANTNAME, while "tenantname" returns null.
     */
    public static TenantStatisticsFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    public Object castValue(String value) throws NoSuchFieldException {
        Object valueCasted;
        // Because field names are unique, this lookup yields this constant itself. The five status
        // keys parse the string as a TENANT_STATISTIC_STATUS name, and an unknown name throws
        // IllegalArgumentException.
        if(LOOKUP_MAP.get(field) == TENANTSTATISTICSTATUS || LOOKUP_MAP.get(field) == JOBSTATUS || LOOKUP_MAP.get(field) == NODESTATUS ||
                LOOKUP_MAP.get(field) == REPOSITORYSTATUS || LOOKUP_MAP.get(field) == INVENTORYSTATUS) {
            valueCasted = Enum.valueOf(ApiConstants.TENANT_STATISTIC_STATUS.class, value);
        } else if(LOOKUP_MAP.get(field) == TYPE) {
            // "ALL" in any letter case gives null. Any other value must match a
            // TENANT_CONNECT_TYPE name exactly and becomes that constant's ordinal as an Integer,
            // and a null value throws at toLowerCase.
            valueCasted = value.toLowerCase().equals(TenantTypes.ALL.toString().toLowerCase()) ? null :
                    Enum.valueOf(ApiConstants.TENANT_CONNECT_TYPE.class, value).ordinal();
        } else {
            valueCasted = value;
        }
        return valueCasted;
    }
    private static final Map<String, String> SORTABLE_MAP;

    static {
        Map<String, String> map = new HashMap<>();

        for (TenantStatisticsFilter e : TenantStatisticsFilter.values()) {

            // Keys are lowercased, so callers must lowercase the requested sort field:
            // "tenantStatusOrder" becomes "tenantstatusorder" and maps to "ts.tenantStatusOrder".
            String logicalKey = e.getField().toLowerCase();

            switch (e) {
                case TENANTNAME:
                    // Name sorting uses the separate tenantNameLower expression, not the
                    // tenantName field itself.
                    map.put(logicalKey, "tenantNameLower");
                    break;

                case USEDSTORAGEALLOCATED:
                case USEDSTORAGETENANT:
                case AVAILABLESTORAGEALLOCATED:
                case AVAILABLESTORAGETENANT:
                case TENANTSTATUSORDER:
                case JOBSTATUSORDER:
                case TRANSPORTERSTATUSORDER:
                case REPOSITORYSTATUSORDER:
                case INVENTORYSTATUSORDER:
                    map.put(logicalKey, "ts." + e.getField());
                    break;

                case TYPE:
                    // Type sorts by the tenant's type property instead of a ts column.
                    map.put(logicalKey, "tenant.type");
                    break;

                default:
                    // Do NOT add: not sortable at all
                    break;
            }
        }

        SORTABLE_MAP = Collections.unmodifiableMap(map);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

}
