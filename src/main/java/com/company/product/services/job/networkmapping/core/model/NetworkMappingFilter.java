package com.company.product.services.job.networkmapping.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.BasicFilter;

/**
 * Filter and sort fields of the network mapping list; each names a field of NetworkMapping.
 */
public enum NetworkMappingFilter implements BasicFilter {
    ID("id"),
    HV_TYPE("hvType"),
    SOURCE_VID(NetworkMapping.FIELD_SOURCE_NETWORK_VID),
    TARGET_VID(NetworkMapping.FIELD_TARGET_NETWORK_VID),
    TARGET_TYPE("targetNetworkType"),
    TEST_VID(NetworkMapping.FIELD_TEST_NETWORK_VID),
    TEST_TYPE("testNetworkType");

    private final String field;

    NetworkMappingFilter(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    /**
     * Ids are numbers, types and hypervisor types enum constants by name, vids texts.
     */
    @Override
    public Object castValue(String value) {
        if (value == null) {
            return null;
        }
        switch (this) {
            case ID:
                return Long.valueOf(value);
            case HV_TYPE:
                return CommonConstants.HvType.valueOf(value);
            case TARGET_TYPE:
            case TEST_TYPE:
                return NetworkMapping.NETWORK_TYPE.valueOf(value);
            default:
                return value;
        }
    }
}
