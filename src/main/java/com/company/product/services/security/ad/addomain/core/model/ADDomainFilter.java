package com.company.product.services.security.ad.addomain.core.model;

import com.company.product.services.core.dao.BasicFilter;

import lombok.Getter;

/**
 * The fields of {@link ADDomain} a domain list can be filtered and sorted by.
 */
public enum ADDomainFilter implements BasicFilter {
    ID("id"),
    NAME("name"),
    DOMAIN_NAME("domainName"),
    PREFERRED_DC("preferredDc"),
    USERNAME("userName"),
    STATE("state"),
    CONNECTION_STATE("connectionState"),
    REFRESH_IN_MINUTES("refreshInMinutes"),
    ADDED("added");

    @Getter
    private final String field;

    ADDomainFilter(final String field) {
        this.field = field;
    }

    /**
     * Converts a filter value to the type of the field, e.g. "ENABLED" for STATE to the enum constant.
     */
    @Override
    public Object castValue(final String value) throws NoSuchFieldException {
        Class<?> c = ADDomain.class.getDeclaredField(field).getType();
        if (Enum.class.isAssignableFrom(c)) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object constant = Enum.valueOf((Class) c, value);
            return constant;
        } else if (c.equals(Long.class) || c.equals(long.class)) {
            return Long.valueOf(value);
        } else if (c.equals(Integer.class) || c.equals(int.class)) {
            return Integer.valueOf(value);
        } else if (c.equals(Boolean.class) || c.equals(boolean.class)) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
