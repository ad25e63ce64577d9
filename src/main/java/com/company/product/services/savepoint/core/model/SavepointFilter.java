package com.company.product.services.savepoint.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Fields a savepoint list may be filtered or sorted on. Each constant names a Savepoint field;
 * ENCRYPTION, PASSWORD and TAPE_NAME are computed per row (from the encryption options and tape
 * backups) and can only be sorted in memory after the query.
 */
public enum SavepointFilter implements BasicFilter {

    ID("id"),
    UUID("uuid"),
    NAME("name"),
    DESCRIPTION("description"),
    TYPE("type"),
    DATE("created"),
    BO_ID("backupObjectSavepointId"),
    ACTUAL_REPOSITORY_ID("actualRepositoryId"),
    CHECK_STATE("checkState"),
    REMOVAL_STATE("removalState"),
    PROTECTED_POLICY("protectedPolicy"),
    EXPIRATION_DATE("expirationDate"),
    CONSUMED("consumed"),
    AMIID("amiId"),
    EC2INSTANCEID("ec2InstanceId"),
    VMWAREVMSAVEPOINTID("vmwareVmSavepointId"),
    VCLOUDVMSAVEPOINTID("vcloudVmSavepointId"),
    VCLOUDVAPPSAVEPOINTID("vcloudVappSavepointId"),
    HYPERVVMSAVEPOINTID("hypervVmSavepointId"),
    NUTANIXVMSAVEPOINTID("nutanixVmSavepointId"),
    PROXMOXVMSAVEPOINTID("proxmoxVmSavepointId"),
    ENCRYPTION("encryption"),
    PASSWORD("password"),
    TAPE_NAME("tapeName");

    /**
     * Lower-case client sort name to the Savepoints column it sorts on (used in native SQL).
     */
    private static final Map<String, String> SORTABLE_MAP;

    static {
        Map<String, String> m = new HashMap<>();
        for (SavepointFilter f : new SavepointFilter[]{ID, NAME, TYPE, DATE, CHECK_STATE, EXPIRATION_DATE, CONSUMED}) {
            m.put(f.field.toLowerCase(), f.field);
            m.put(f.name().toLowerCase(), f.field);
        }
        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    private final String field;

    SavepointFilter(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    /**
     * Enum fields take the constant name, ids and sizes a number, dates epoch milliseconds or an
     * ISO-8601 text. Computed fields keep the text.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object castValue(String o) throws NoSuchFieldException {
        Class<?> c;
        try {
            Field f = Savepoint.class.getDeclaredField(field);
            c = f.getType();
        } catch (NoSuchFieldException e) {
            if (this == ENCRYPTION || this == PASSWORD || this == TAPE_NAME) {
                return o;
            }
            throw e;
        }
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf((Class<? extends Enum>) c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        } else if (c.equals(DateTime.class)) {
            return o.matches("-?\\d+") ? new DateTime(Long.parseLong(o)) : DateTime.parse(o);
        }
        return o;
    }

    /**
     * The constant whose field (or name) is the given value, or null.
     */
    public static SavepointFilter getByValue(String value) {
        if (value == null) {
            return null;
        }
        for (SavepointFilter f : values()) {
            if (f.field.equals(value)) {
                return f;
            }
        }
        for (SavepointFilter f : values()) {
            if (f.name().equalsIgnoreCase(value)) {
                return f;
            }
        }
        return null;
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }
}
