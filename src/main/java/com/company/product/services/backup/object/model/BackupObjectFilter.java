/*
 * Maps each filter key to an entity property path and turns a request string into the typed value
 * that path is compared with. castValue handles REPOSITORY_ID as a Long first, returns ENCRYPTION
 * and PASSWORD as plain strings, and otherwise picks the type by reflecting on the matching field
 * of BackupObject.
 */
package com.company.product.services.backup.object.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.Field;

/**
 * Fields a backup object list may be filtered or sorted on. REPOSITORY_ID goes through the
 * repository association; ENCRYPTION and PASSWORD are computed per backup and are filtered in
 * memory by the facade.
 */
public enum BackupObjectFilter implements BasicFilter {

    ID("id"),
    UUID("uuid"),
    NAME("name"),
    HV_TYPE("hvType"),
    SOURCE_TYPE("sourceType"),
    REPOSITORY_ID("repository.id"),
    JOB_UUID("jobUuid"),
    JOB_NAME("jobName"),
    UPDATED("updated"),
    IS_CHILD("isChild"),
    IS_VM_TEMPLATE("isVmTemplate"),
    CHILD_BACKUP_OBJECT_UUIDS("childBackupObjectUuids"),
    CONDITION("condition"),
    ENCRYPTION("encryption"),
    PASSWORD("password");

    /**
     * The property path; only REPOSITORY_ID is dotted.
     */
    private final String field;

    BackupObjectFilter(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object castValue(String o) throws NoSuchFieldException {
        // "repository.id" is not a declared field name, so it is converted before the reflection
        // lookup, which would throw NoSuchFieldException for it.
        if (this == REPOSITORY_ID) {
            return Long.valueOf(o);
        }
        // BackupObject declares no encryption or password field, so these values are never looked
        // up by reflection.
        if (this == ENCRYPTION || this == PASSWORD) {
            return o;
        }
        Field f = BackupObject.class.getDeclaredField(field);
        Class<?> c = f.getType();
        // Requires the exact constant name, such as "VCLOUD_VM"; any other text throws
        // IllegalArgumentException.
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf((Class<? extends Enum>) c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(Boolean.class)) {
            // Any text other than "true", ignoring case, gives false.
            return Boolean.valueOf(o);
        } else if (c.equals(org.joda.time.DateTime.class)) {
            // A plain integer is read as epoch milliseconds, so "0" is the epoch instant. Any
            // other text is parsed as an ISO date-time.
            return o.matches("-?\\d+") ? new org.joda.time.DateTime(Long.parseLong(o)) : org.joda.time.DateTime.parse(o);
        }
        // String fields such as uuid and name pass through unchanged.
        return o;
    }
}
