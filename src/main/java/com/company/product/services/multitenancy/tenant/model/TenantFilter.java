/*
 * Lists the tenant attributes a query can filter on, each as a field of Tenant and, for linked
 * records, a field of that record. castValue converts a filter's text value to the Java type of
 * the target field. It finds that type by reflection at call time, so the strings here must match
 * declared field names exactly.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

import lombok.Getter;

public enum TenantFilter implements BasicFilter {
    NAME("name", null),
    ENABLED("stateInfo", "enabled"),
    STATE("stateInfo", "state"),
    ID("id", null),
    UUID(Tenant.UUID_FIELD, null),
    LICENSING_TYPE("licenseAllocationInfo", "type"),
    ALLOCATED("licenseAllocationInfo", "allocated"),
    LABEL("labels", "id"),
    ALARM_STATE("statsInfo", "alarmState"),
    INSIDE_WARNINGS("statsInfo", "insideWarnings"),
    OUTSIDE_WARNINGS("statsInfo", "outsideWarnings"),
    INSIDE_ERRORS("statsInfo", "insideErrors"),
    OUTSIDE_ERRORS("statsInfo", "outsideErrors"),
    TYPE(Tenant.TYPE_FIELD, null),
    ALLOCATED_365("licenseAllocationInfo", "allocatedOffice365Users"),
    ALLOCATED_MONITORING("licenseAllocationInfo", "allocatedForMonitoring"),
    ALLOCATED_REALTIME("licenseAllocationInfo", "allocatedForRtr"),
    ALLOCATED_NAS_SUBSCRIPTION("licenseAllocationInfo", "allocatedNasSubscription");

    @Getter
    private String field;

    @Getter
    private String subField;

    TenantFilter(final String field, final String subField) {
        this.field = field;
        this.subField = subField;
    }

    /**
     * ALARM_STATE resolves statsInfo to StatsInfo, then alarmState to its enum, so "WARNING"
     * becomes ALARM_STATE.WARNING. INSIDE_WARNINGS turns "5" into Long 5, and NAME returns the
     * text unchanged. An unknown enum constant raises IllegalArgumentException and non-numeric
     * text raises NumberFormatException. Boolean.valueOf yields false for anything but "true" in
     * any letter case.
     */
    public Object castValue(final String o) throws NoSuchFieldException {
        Class c;
        if (subField != null) {
            // getDeclaredField sees only fields declared on the class itself, not inherited ones,
            // and throws NoSuchFieldException for a missing name.
            final Class alienClazz = Tenant.class.getDeclaredField(field).getType();
            if (List.class.isAssignableFrom(alienClazz)) {
                // for collections the sub field lives on the element type
                ParameterizedType stringListType = (ParameterizedType) Tenant.class.getDeclaredField(field).getGenericType();
                c = (Class) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();
            } else {
                c = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            c = Tenant.class.getDeclaredField(field).getType();
        }

        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf(c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(int.class) || c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(boolean.class) || c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        } else
            return o;
    }
}
