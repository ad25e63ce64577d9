/*
 * Lets Gson read and write a class hierarchy through its base type by adding a label field to each
 * object's JSON. registerSubtype fills two maps that are inverses of each other, label to class
 * and class to label. create builds delegate adapters from these maps for each requested type. The
 * returned adapter finds the delegate by label when reading and by exact runtime class when
 * writing. Subtypes registered after an adapter was created are missing from that adapter's
 * delegate tables, because create fills those tables at the time it runs.
 */
package com.company.product.utils.serialization;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gson support for polymorphic values: a subtype is written with an extra field (the type field)
 * holding its registered label, and read back as the subtype of that label.
 *
 * <pre>
 * RuntimeTypeAdapterFactory.of(Shape.class, "type")
 *     .registerSubtype(Circle.class, "circle")
 *     .registerSubtype(Square.class, "square");
 * </pre>
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {

    private final Class<?> baseType;
    private final String typeFieldName;
    /**
     * LinkedHashMap keeps registration order; the lookups do not depend on that order.
     */
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();
    private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<>();

    private RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName) {
        if (baseType == null || typeFieldName == null) {
            throw new NullPointerException();
        }
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    /** A factory for the base type, using the given field name for the type label. */
    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
    }

    /** A factory for the base type, with the type label in the field "type". */
    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType) {
        return new RuntimeTypeAdapterFactory<>(baseType, "type");
    }

    /** Registers a subtype under a label; labels and types must be unique. */
    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        if (type == null || label == null) {
            throw new NullPointerException();
        }
        // Checked before either put, so a rejected call leaves both maps unchanged and they stay
        // exact inverses.
        if (subtypeToLabel.containsKey(type) || labelToSubtype.containsKey(label)) {
            throw new IllegalArgumentException("types and labels must be unique");
        }
        labelToSubtype.put(label, type);
        subtypeToLabel.put(type, label);
        return this;
    }

    /** Registers a subtype under its simple class name. */
    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type) {
        // Two subtypes with the same simple name from different packages would get the same label,
        // so the second registration is rejected.
        return registerSubtype(type, type.getSimpleName());
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // Returning null tells Gson that this factory does not handle the type, and Gson moves on
        // to the next factory. The base type itself and any subtype of it are handled here.
        if (type == null || !baseType.isAssignableFrom(type.getRawType())) {
            return null;
        }
        final TypeAdapter<JsonElement> jsonElementAdapter = gson.getAdapter(JsonElement.class);
        final Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
        final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new LinkedHashMap<>();
        for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
            // getDelegateAdapter skips this factory, so each subtype gets its own adapter instead
            // of this one again, which avoids endless recursion.
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            labelToDelegate.put(entry.getKey(), delegate);
            subtypeToDelegate.put(entry.getValue(), delegate);
        }

        return new TypeAdapter<R>() {
            @Override
            public R read(JsonReader in) throws IOException {
                JsonElement jsonElement = jsonElementAdapter.read(in);
                if (jsonElement == null || jsonElement.isJsonNull()) {
                    return null;
                }
                // getAsJsonObject throws IllegalStateException when the value is not a JSON
                // object, for example an array.
                JsonElement labelJsonElement = jsonElement.getAsJsonObject().get(typeFieldName);
                if (labelJsonElement == null) {
                    throw new JsonParseException("cannot deserialize " + baseType
                            + " because it does not define a field named " + typeFieldName);
                }
                // The label stays in the tree handed to the delegate: {"type":"circle","r":2} goes
                // to Circle's adapter with its type field still present.
                String label = labelJsonElement.getAsString();
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) labelToDelegate.get(label);
                if (delegate == null) {
                    throw new JsonParseException("cannot deserialize " + baseType + " subtype named " + label
                            + "; did you forget to register a subtype?");
                }
                return delegate.fromJsonTree(jsonElement);
            }

            @Override
            public void write(JsonWriter out, R value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                Class<?> srcType = value.getClass();
                // Looks up by exact runtime class, so a subclass of a registered type that is not
                // itself registered finds no delegate and fails below.
                String label = subtypeToLabel.get(srcType);
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) subtypeToDelegate.get(srcType);
                if (delegate == null) {
                    throw new JsonParseException("cannot serialize " + srcType.getName()
                            + "; did you forget to register a subtype?");
                }
                // The delegate's output must be a JSON object; anything else makes getAsJsonObject
                // throw.
                JsonObject jsonObject = delegate.toJsonTree(value).getAsJsonObject();
                JsonObject clone = new JsonObject();
                if (jsonObject.has(typeFieldName)) {
                    // the subtype has its own field of that name: it must hold the label already
                    jsonObject.remove(typeFieldName);
                }
                // The label is added first so that it leads the output: a Circle with r=2 is
                // written as {"type":"circle","r":2}.
                clone.add(typeFieldName, new JsonPrimitive(label));
                for (Map.Entry<String, JsonElement> e : jsonObject.entrySet()) {
                    clone.add(e.getKey(), e.getValue());
                }
                Streams.write(clone, out);
            }
        }.nullSafe();
    }
}
