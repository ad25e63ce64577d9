package com.company.product.services.reporting.facade;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;

/**
 * Writes the report files of {@link ReportingFacade}'s answers as their absolute paths: the JSON
 * serializer cannot look into {@link File} itself.
 */
public class ReportFileSerializer implements JsonSerializer<File> {

    @Override
    public JsonElement serialize(File src, Type typeOfSrc, JsonSerializationContext context) {
        return src == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getAbsolutePath());
    }
}
