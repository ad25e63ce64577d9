/*
 * Formats objects by reflection and expands nested objects field by field, through the same style.
 * Two per-thread values hold the expansion state: an identity map of the objects on the current
 * chain, and a depth counter. Both are restored after each nested object. Strings, wrappers,
 * enums, arrays and JDK or Joda types keep their own toString.
 */
package com.company.product.utils.string;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A ReflectionToStringBuilder style that also prints the fields of nested objects (not only their
 * identity), for logging objects of external SDKs. Each object is printed once per output, so
 * cycles end; nesting stops at a fixed depth.
 */
public final class ToStringRecursiveStyle extends ToStringStyle {

    private static final long serialVersionUID = 1L;
    private static final int MAX_DEPTH = 5;
    private static final ToStringRecursiveStyle INSTANCE = new ToStringRecursiveStyle();
    /**
     * The identity map tells equal but distinct objects apart. Being per thread, one thread's
     * output never sees another's chain.
     */
    private static final ThreadLocal<Map<Object, Object>> SEEN = ThreadLocal.withInitial(IdentityHashMap::new);
    /**
     * A one-element array lets the counter change in place without setting the ThreadLocal again.
     */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private ToStringRecursiveStyle() {
        setUseShortClassName(true);
        setUseIdentityHashCode(false);
        setContentStart("[");
        setContentEnd("]");
    }

    public static ToStringRecursiveStyle getInstance() {
        return INSTANCE;
    }

    @Override
    protected void appendDetail(StringBuffer buffer, String fieldName, Object value) {
        // Counting from 0 at the top object, five nested levels are expanded; a value met at depth
        // 5 prints its own toString.
        if (isSimple(value) || DEPTH.get()[0] >= MAX_DEPTH) {
            buffer.append(value);
            return;
        }
        Map<Object, Object> seen = SEEN.get();
        // An object already on the current chain prints as its simple class name followed by
        // "@...", which ends a cycle.
        if (seen.containsKey(value)) {
            buffer.append(value.getClass().getSimpleName()).append("@...");
            return;
        }
        seen.put(value, value);
        DEPTH.get()[0]++;
        try {
            buffer.append(ReflectionToStringBuilder.toString(value, this));
        } finally {
            DEPTH.get()[0]--;
            seen.remove(value);
        }
    }

    @Override
    protected void appendDetail(StringBuffer buffer, String fieldName, Collection<?> coll) {
        buffer.append('[');
        boolean first = true;
        for (Object item : coll) {
            if (!first) {
                buffer.append(", ");
            }
            first = false;
            // Each item goes through the object rule above; null items print as "null".
            if (item == null) {
                buffer.append("null");
            } else {
                appendDetail(buffer, fieldName, item);
            }
        }
        buffer.append(']');
    }

    private static boolean isSimple(Object value) {
        Class<?> type = value.getClass();
        return ClassUtils.isPrimitiveOrWrapper(type) || value instanceof CharSequence || value instanceof Enum<?>
                || value instanceof Number || type.isArray() || type.getName().startsWith("java.")
                || type.getName().startsWith("javax.") || type.getName().startsWith("org.joda.");
    }

    /**
     * Deserializing yields the shared instance, so the singleton holds.
     */
    private Object readResolve() {
        return INSTANCE;
    }
}
