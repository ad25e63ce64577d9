package com.company.product.services.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;

/**
 * The settings of a job model (its options, a job object, a component mapping...) as the job editor
 * gives and reads them: keyed by the model's own field names, values as JSON takes them (enums by
 * name). An item the model refers to (transporter, pool) goes by its id; the model's own parts
 * (real-time retention, transporter and component mappings) are nested the same way. Ids, back
 * references and what runs record (the "Current" values, which the run sets once an edit is carried
 * out) are not settings.
 */
public final class JobSettingsUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** what the run records on a job object (and its back references), not settings the editor gives */
    public static final Set<String> OBJECT_STATE = Set.of("id", "parentContainer", "children", "jobObjectRuntimeInfo", "selectedRealtimeRecoveryPoint", "sourceVid", "position", "customState",
            "verificationCustomState", "flags", "targetVid", "realtimeSessionId", "removeBoDatetime", "lastBackupReplicationSavepointVid");

    /** the options JobDto carries itself (and its id) */
    public static final Set<String> IN_JOB_DTO = Arrays.stream(JobDto.class.getDeclaredFields()).map(Field::getName)
            .collect(Collectors.toUnmodifiableSet());

    /** a part of the model (retention, mapping) holds settings only, but its id */
    private static final Set<String> PART_STATE = Set.of("id");

    private JobSettingsUtils() {
    }

    /** The model's settings, but those named in {@code skip}. */
    public static Map<String, Object> toMap(Object model, Set<String> skip) {
        if (model == null) {
            return null;
        }
        model = Hibernate.unproxy(model);
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            for (Field field : fields(model.getClass(), skip, false)) {
                Object value = field.get(model);
                if (value == null) {
                    result.put(field.getName(), null);
                } else if (field.isAnnotationPresent(ManyToOne.class)) {
                    result.put(field.getName(), ((Identifiable) value).getId());
                } else if (field.isAnnotationPresent(OneToOne.class)) {
                    result.put(field.getName(), toMap(value, PART_STATE));
                } else if (field.isAnnotationPresent(OneToMany.class)) {
                    List<Map<String, Object>> parts = new ArrayList<>();
                    for (Object part : (List<?>) value) {
                        parts.add(toMap(part, PART_STATE));
                    }
                    result.put(field.getName(), parts);
                } else {
                    result.put(field.getName(), MAPPER.convertValue(value, Object.class));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /**
     * Sets the given settings on the model (the others stay). A new model's "Current" values take
     * the given ones too, as the run finds a new job's settings carried out from the start; so do a
     * new part's (a mapping an edit adds).
     */
    @SuppressWarnings("unchecked")
    public static void apply(Object model, Map<String, ?> values, Set<String> skip, boolean isNew, GenericResolver gr) {
        if (model == null || values == null) {
            return;
        }
        model = Hibernate.unproxy(model);
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Field field : fields(model.getClass(), Set.of(), true)) {
            fields.put(field.getName(), field);
        }
        try {
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                Field field = fields.get(entry.getKey());
                if (field == null || skip.contains(entry.getKey()) || entry.getKey().contains("Current")) {
                    continue;
                }
                Object value = entry.getValue();
                if (value == null) {
                    field.set(model, null);
                } else if (field.isAnnotationPresent(ManyToOne.class)) {
                    field.set(model, gr.get((Class<Object>) field.getType(), MAPPER.convertValue(value, Long.class)));
                } else if (field.isAnnotationPresent(OneToOne.class)) {
                    Object part = field.get(model) != null ? field.get(model) : field.getType().getDeclaredConstructor().newInstance();
                    apply(part, (Map<String, ?>) value, PART_STATE, isNew || field.get(model) == null, gr);
                    field.set(model, gr.save(part));
                } else if (field.isAnnotationPresent(OneToMany.class)) {
                    // parts keep their rows (and what the run recorded on them) by position
                    List<Object> current = (List<Object>) field.get(model);
                    List<Object> parts = new ArrayList<>();
                    Class<?> type = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    for (Object given : (List<?>) value) {
                        boolean kept = current != null && parts.size() < current.size();
                        Object part = kept ? current.get(parts.size()) : type.getDeclaredConstructor().newInstance();
                        apply(part, (Map<String, ?>) given, PART_STATE, isNew || !kept, gr);
                        parts.add(part);
                    }
                    if (current == null) {
                        field.set(model, parts);
                    } else {
                        // the managed list keeps its identity, so orphan removal deletes the dropped rows
                        current.clear();
                        current.addAll(parts);
                    }
                } else {
                    field.set(model, MAPPER.convertValue(value, MAPPER.constructType(field.getGenericType())));
                }
                Field carriedOut = fields.get(entry.getKey() + "Current");
                if (isNew && carriedOut != null) {
                    carriedOut.set(model, field.get(model));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The model's fields but those named in {@code skip}, its back references (read only join
     * columns) and binary state; the "Current" ones only where asked.
     */
    private static List<Field> fields(Class<?> type, Set<String> skip, boolean current) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isAnnotationPresent(Transient.class)
                        || skip.contains(field.getName()) || (!current && field.getName().contains("Current")) || field.getType() == byte[].class
                        || (field.isAnnotationPresent(JoinColumn.class) && !field.getAnnotation(JoinColumn.class).insertable())) {
                    continue;
                }
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }
}
