/*
 * Maps filter and sort keys for transporter hosts to TransporterHost properties, either a direct
 * field or a field plus a nested sub-field. castValue turns a filter value given as text into the
 * Java type of that property by reflection. The static map, built once at class load, lists which
 * keys may be sorted on and the query path each one sorts by.
 */
package com.company.product.services.transporter.transporterHost.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum TransporterHostFilter implements BasicFilter {

    ID("id", null),
    NAME("name", null),
    TYPE("type", null),
    GENERAL_TYPE("generalType", null),
    STATE("stateInfo", "state"),
    STATUS("stateInfo", "status"),
    HOST("host", null),
    PORT("port", null),
    ISOUTOFDATE("isOutOfDate", null),
    VERSION("runtimeInfo", "version"),
    CERTIFICATE("runtimeInfo", "certificate"),
    LOGGINGLEVEL("loggingLevel", null),
    DISABLEDEBUGLOGGINGDATE("disableDebugLoggingDate", null),
    ISPROXYTRANSPORTER("isProxyTransporter", null),
    DIRECTCONNECTSTATUS("directConnectStatus", null);

    private String field;
    private String subField;
    /**
     * Keys are the lower-cased logical key, such as "stateinfo.state"; values are query paths.
     */
    private static final Map<String, String> SORTABLE_MAP;

    static {
        Map<String, String> m = new HashMap<>();

        for (TransporterHostFilter f : values()) {
            String logicalKey = f.subField == null ? f.field : f.field + "." + f.subField;
            // Only seven constants are sortable; the rest fall through the switch and add nothing.
            switch (f) {
                case NAME:
                case TYPE:
                case STATE:
                case HOST:
                case PORT:
                case VERSION:
                case ISPROXYTRANSPORTER:
                    if (f == STATE) {
                        m.put(logicalKey.toLowerCase(), "stateInfo.state");
                        break;
                    }
                    if (f == VERSION) {
                        m.put(logicalKey.toLowerCase(), "runtimeInfo.version");
                        break;
                    }
                    // Plain fields sort on the "th." alias, e.g. NAME maps "name" to "th.name",
                    // while STATE and VERSION above keep their nested paths without it.
                    m.put(logicalKey.toLowerCase(), "th." + f.field);
                    break;
            }
        }
        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    TransporterHostFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getSubField() {
        return subField;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public Object castValue(String o) throws NoSuchFieldException {
        // Only fields declared on the class itself are found, so an unknown name throws
        // NoSuchFieldException; for a List field the sub-field is read from the element type.
        Class c;
        if (this.subField != null) {
            Class alienClazz = TransporterHost.class.getDeclaredField(this.field).getType();
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) TransporterHost.class.getDeclaredField(this.field).getGenericType();
                c = (Class<?>) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();
            } else c = alienClazz.getDeclaredField(subField).getType();
        } else c = TransporterHost.class.getDeclaredField(this.field).getType();
        // Enums take the exact constant name (else IllegalArgumentException), Long and int are
        // parsed (bad digits throw NumberFormatException), booleans are true only for "true" in
        // any case, and any other type returns the text unchanged.
        if (Enum.class.isAssignableFrom(c)) {
            return Enum.valueOf((Class<? extends Enum>) c, o);
        } else if (c.equals(Long.class)) {
            return Long.valueOf(o);
        } else if (c.equals(int.class) || c.equals(Integer.class)) {
            return Integer.valueOf(o);
        } else if (c.equals(boolean.class) || c.equals(Boolean.class)) {
            return Boolean.valueOf(o);
        }
        return o;
    }

    public static Map<String, String> getSortableMap() { return SORTABLE_MAP; }
}
