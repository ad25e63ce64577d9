/*
 * Maps filter keys for transporter pools to TransporterPool fields and converts text filter values
 * to each field's Java type by reflection, the same way the host filter does.
 */
package com.company.product.services.transporterPool.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public enum TransporterPoolFilter implements BasicFilter {

    ID("id", null),
    NAME("name", null),
    /**
     * TYPE filters on the description field.
     */
    TYPE("description", null);

    private String field;
    /**
     * Null for every constant, so castValue always reads the named field directly.
     */
    private String subField;

    TransporterPoolFilter(final String field, final String subField) {
        this.field = field;
        this.subField = subField;
    }

    @Override
    public String getField() {
        return this.field;
    }

    public String getSubField() {
        return subField;
    }

    @Override
    public Object castValue(final String o) throws NoSuchFieldException {
        Class c;
        if (this.subField != null) {
            Class alienClazz = TransporterPool.class.getDeclaredField(this.field).getType();
            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) TransporterPool.class.getDeclaredField(this.field).getGenericType();
                c = (Class<?>) stringListType.getActualTypeArguments()[0];
                c = c.getDeclaredField(subField).getType();
            } else c = alienClazz.getDeclaredField(subField).getType();
        } else c = TransporterPool.class.getDeclaredField(this.field).getType();
        // An enum field takes the exact constant name, Long and Integer fields are parsed,
        // booleans are true only for "true", and other types such as a String name come back as
        // the text.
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
}
