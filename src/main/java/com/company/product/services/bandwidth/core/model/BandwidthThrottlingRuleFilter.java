package com.company.product.services.bandwidth.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Filter and sort fields of the bandwidth throttling rule list. Each constant names a field of
 * BandwidthThrottlingRule; SCHEDULE and JOB_NAME are resolved by the facade (schedule overlap,
 * jobs by name) before the query and never reach it.
 */
public enum BandwidthThrottlingRuleFilter implements BasicFilter {
    ID("id"),
    NAME("name"),
    TYPE("type"),
    STATE("state"),
    LIMIT_NUMBER("limitNumber"),
    LIMIT_UNIT("limitUnit"),
    SCHEDULE("schedule"),
    JOB_NAME("job"),
    TARGET_VID("targetVids");

    private final String field;

    BandwidthThrottlingRuleFilter(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    /**
     * Converts the text to the type of the rule's field: an enum constant by name, a number, or
     * the text itself (also for collections of texts and fields the rule does not have).
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object castValue(String value) throws NoSuchFieldException {
        if (value == null) {
            return null;
        }
        Field declared;
        try {
            declared = BandwidthThrottlingRule.class.getDeclaredField(field);
        } catch (NoSuchFieldException e) {
            return value;
        }
        Class<?> type = declared.getType();
        if (type.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) type, value);
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value);
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(value);
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value);
        }
        if (Collection.class.isAssignableFrom(type)) {
            return value;
        }
        return value;
    }
}
