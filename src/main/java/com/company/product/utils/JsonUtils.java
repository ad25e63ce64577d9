package com.company.product.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reading small JSON settings.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Whether the JSON object text switches the named action off: {"runIctOnAllJobs": false}
     * (or "disabled"/"off") disables it. Missing names, empty or invalid text disable nothing.
     */
    public static boolean isDisabled(String name, String json) {
        if (json == null || json.isBlank()) {
            return false;
        }
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                return false;
            }
            JsonObject o = root.getAsJsonObject();
            JsonElement value = o.get(name);
            if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
                return false;
            }
            if (value.getAsJsonPrimitive().isBoolean()) {
                return !value.getAsBoolean();
            }
            String text = value.getAsString().trim();
            return text.equalsIgnoreCase("false") || text.equalsIgnoreCase("disabled") || text.equalsIgnoreCase("off");
        } catch (RuntimeException e) {
            return false;
        }
    }
}
