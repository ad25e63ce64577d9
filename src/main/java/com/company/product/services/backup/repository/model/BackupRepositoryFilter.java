/*
 * Maps each filterable property of a repository list to the path a query uses and turns a raw
 * string filter value into that property's Java type by reflection over BackupRepository. getField
 * joins the field and optional sub-field with a dot; castValue looks up the declared field, for a
 * two-part entry the sub-field on that field's type or its superclasses, then parses the string
 * according to the type found.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.Field;

/**
 * Fields a repository list may be filtered or sorted on. STATE and STATUS go through the state
 * info association, TENANT_UUID through the tenant.
 */
public enum BackupRepositoryFilter implements BasicFilter {

    ID("id", null),
    UUID("uuid", null),
    NAME("name", null),
    TYPE("type", null),
    DATA_STORAGE_TYPE("dataStorageType", null),
    REPOSITORY_TYPE("repositoryType", null),
    PATH("path", null),
    DESCRIPTION("description", null),
    FEDERATED_REPOSITORY_ID("federatedRepositoryId", null),
    TRANSPORTER_HOST_ID("transporterHost", "id"),
    STATE("stateInfo", "state"),
    STATUS("stateInfo", "status"),
    TENANT_UUID("tenant", "uuid"),
    MASTER_TENANT_VID("masterTenantVid", null),
    ADDED("added", null),
    UPDATED("updated", null);

    private final String field;
    private final String subField;

    BackupRepositoryFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    @Override
    public String getField() {
        // Example: TENANT_UUID gives "tenant.uuid", NAME gives "name".
        return subField == null ? field : field + "." + subField;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object castValue(String o) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared directly on BackupRepository, not inherited
        // ones; an absent field throws NoSuchFieldException to the caller.
        Class<?> c = BackupRepository.class.getDeclaredField(field).getType();
        if (subField != null) {
            Field sub = findField(c, subField);
            c = sub.getType();
        }
        // Enum names must match a constant exactly or valueOf throws IllegalArgumentException; bad
        // numbers throw NumberFormatException; String and any type not listed here keep the raw
        // text.
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf((Class<? extends Enum>) c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        } else if (c.equals(org.joda.time.DateTime.class)) {
            // An all-digit value, optionally negative, is read as epoch milliseconds, e.g. "1500"
            // is 1.5 seconds after the epoch; anything else goes to ISO-8601 parsing.
            return o.matches("-?\\d+") ? new org.joda.time.DateTime(Long.parseLong(o)) : org.joda.time.DateTime.parse(o);
        }
        return o;
    }

    private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
        // Walks up the superclass chain so a sub-field inherited from a base class is still found;
        // it gives up only after Object has been checked.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
