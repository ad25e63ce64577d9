/*
 * Turns Ext-style JavaScript localization text into two index-aligned lists of dotted keys and
 * texts, and writes such lists back. Parsing strips the JavaScript wrapper with one regular
 * expression until the rest is JSON, parses it with the shared Gson instance and flattens the
 * object tree depth first. Merging copies incoming texts onto matching source keys in place, and
 * writing rebuilds the nested object from the dotted keys and replaces the object literal in the
 * file. Subclasses use these as helpers, typically parse, optionally merge, then write.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.io.FileUtils;

/***
 * Abstract operation used to parse JAVASCRIPT EXT localization file.
 *
 */
public abstract class AbstractLocalizationFileContentOperation extends AbstractLocalizationOperation {

    /**
     * Parsed content as two parallel lists: keys.get(i) is the dotted key whose text is
     * values.get(i). The lists are held by reference, so merging edits them in place.
     */
    public static class JavascriptFileContent {

        @Getter
        private List<String> keys;

        @Getter
        private List<String> values;

        public JavascriptFileContent(List<String> keys, List<String> values) {
            this.keys = keys;
            this.values = values;
        }
    }

    /**
     * Matches the Ext wrapper and JS-only syntax that must be stripped so the rest parses as JSON.
     */
    private static final String JS_REFINED_REGEX = "(Ext\\.ns\\(.*;)|(Ext\\.apply\\(\\w*\\,+)|(\\);\\s*$)|" +
            "(\\\"\\s*\\+\\s*\\\")|(,\\s*?(?=}))";
    final static Pattern JS_REFINED_REGEX_COMPILED = Pattern.compile(JS_REFINED_REGEX);

    /**
     * Reads the whole file as UTF-8; an IOException from the read propagates as is, while any
     * failure during parsing, even an unchecked one, is rethrown with the file path and the
     * cause's description.
     */
    protected JavascriptFileContent getJavascriptLocalizationFileContent(File file) throws IOException,
        ExpertLocalizationServiceException {
        String rawText = FileUtils.readFileToString(file, StandardCharsets.UTF_8);

        try {
            return getJavascriptLocalizationFileContent(rawText);
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(
                Lang.get("services.expert.localization.invalid.javascript.text2",
                    file.getPath(),
                    Utils.getDescription(t)));
        }
    }

    protected JavascriptFileContent getJavascriptLocalizationFileContent(String sourceText)
            throws ExpertLocalizationServiceException {
        return parseJavascriptLocalization(sourceText);
    }

    /**
     * Returns keys in the order the parsed JSON object yields them. Any exception during
     * stripping, parsing or walking is wrapped in ExpertLocalizationServiceException, so a
     * malformed text surfaces as that type.
     */
    public static JavascriptFileContent parseJavascriptLocalization(String sourceText)
        throws ExpertLocalizationServiceException {

        try {
            Matcher matcher = JS_REFINED_REGEX_COMPILED.matcher(sourceText);
            if (matcher.groupCount() < 3) {
                Lang.get("services.expert.localization.invalid.javascript.text");
            }

            // Each match is replaced by nothing. For example Ext.apply(Lang, {"a": "x" + "y",});
            // loses Ext.apply(Lang, the " + " joint, the comma before } and the final ); leaving
            // {"a": "xy"} for Gson.
            StringBuffer jsRefinedSb = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(jsRefinedSb, "");
            }
            matcher.appendTail(jsRefinedSb);

            JsonObject object = SerializationUtils.getSharedGsonInstance().fromJson(jsRefinedSb.toString(),
                JsonObject.class);

            List<String> keys = new ArrayList<>(300);
            List<String> values = new ArrayList<>(300);
            visitAllLevels(object, keys, values, "");

            return new JavascriptFileContent(keys, values);
        } catch (Exception e) {
            throw new ExpertLocalizationServiceException(e);
        }
    }

    /**
     * Depth-first walk that flattens nested objects into dotted keys, with the empty parent key
     * marking the top level so no leading dot appears: {"a":{"b":"x"},"c":"y"} gives keys a.b, c
     * and values x, y. Numbers and booleans become their string form through getAsString.
     */
    private static void visitAllLevels(JsonObject object, List<String> keys, List<String> values, String fullParentKey) {
        for (Iterator<String> it = object.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();

            JsonElement item = object.get(key);

            String fullKey = fullParentKey.length() == 0 ? key : fullParentKey + "." + key;
            if (item instanceof JsonObject) {
                visitAllLevels((JsonObject) item, keys, values, fullKey);
            } else if (item instanceof JsonArray) {
                // An array anywhere aborts the whole walk, so no partial lists are returned.
                throw new FeatureNotSupportedException("arrays as values are not supported");

            } else {
                keys.add(fullKey);
                values.add(item.getAsString());
            }
        }
    }

    /**
     * Rewrites the file in place: everything before the first { after Ext.apply(Lang is kept and
     * the rest is replaced by the JSON built from keys and values, followed by ); so text after
     * the first }); is not kept. values needs an entry for every key at the same index.
     */
    protected void setJavascriptLocalizationFileContent(File file, List<String> keys, List<String> values)
        throws IOException, ExpertLocalizationServiceException {

        String rawText = FileUtils.readFileToString(file, StandardCharsets.UTF_8);

        // very simple parsing
        int textStart = rawText.indexOf("Ext.apply(Lang");
        int textEnd = rawText.indexOf("});");
        textStart = rawText.indexOf("{", textStart);

        // The object literal must start after position 0 and before the first });, otherwise the
        // file is left unchanged and an exception is thrown.
        if (textStart > 0 && textEnd > 0 && textEnd > textStart) {
            String resultingText = rawText.substring(0, textStart);
            String jsonText = SerializationUtils.getSharedGsonInstance().toJson(toJson(keys, values));

            resultingText += jsonText + ");";

            FileUtils.writeStringToFile(file, resultingText, StandardCharsets.UTF_8);
        } else {
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.javascript.text"));
        }
    }

    /**
     * Rebuilds the nesting from the dotted keys, so "a.b.c" -> "v" becomes {"a":{"b":{"c":"v"}}}.
     * A repeated key keeps its last value. A key that is both a text and the prefix of other keys
     * (as the built-in message keys are) stays whole at the top level.
     */
    private JsonElement toJson(List<String> keys, List<String> values) {
        JsonObject root = new JsonObject();
        for (int i = 0; i < keys.size(); i++) {
            String fullPath = keys.get(i);
            String[] properties = fullPath.split("\\.");

            final JsonObject currentElement;
            if (properties.length > 1) {
                currentElement = preCreatePath(root, properties);
            } else {
                currentElement = root;
            }

            String key = properties[properties.length - 1];
            // The full dotted key is written at root when a prefix segment already holds a text
            // (null path) or the leaf name already holds an object. With keys a then a.b, the
            // second is stored as "a.b" beside "a".
            if (currentElement == null || currentElement.get(key) instanceof JsonObject) {
                root.addProperty(fullPath, values.get(i));
            } else {
                currentElement.addProperty(key, values.get(i));
            }
        }

        return root;
    }

    /**
     * Walks or creates every segment except the last one; null when a segment is a text already.
     */
    private JsonObject preCreatePath(JsonObject result, String[] properties) {
        JsonObject currentElement = result;
        for (int i = 0; i < properties.length - 1; i++) {
            String key = properties[i];

            JsonElement found = currentElement.get(key);
            if (found != null && !(found instanceof JsonObject)) {
                return null;
            }
            JsonObject element = (JsonObject) found;
            if(element == null) {
                // Java evaluates the receiver before the argument, so the new object is attached
                // to the previous level and only then becomes the current one.
                currentElement.add(key, currentElement = new JsonObject());
            } else {
                currentElement = element;
            }
        }

        return currentElement;
    }

    /**
     * Merge into {@code sourceContent} translations from {@code incomingContent}. Keys not present
     * in {@code sourceContent} are skipped.
     */
    protected void mergeJavascriptLocalizationFileContent(JavascriptFileContent sourceContent,
                                                          JavascriptFileContent incomingContent) {
        List<String> keys = sourceContent.getKeys();
        List<String> incomingContentKeys = incomingContent.getKeys();
        List<String> incomingContentValues = incomingContent.getValues();

        for (int i = 0; i < keys.size(); i++) {
            String sourceKey = keys.get(i);

            String newValue = null;
            boolean found = false;
            for (int j = 0; j < incomingContentKeys.size(); j++) {
                String key = incomingContentKeys.get(j);

                if (key.equalsIgnoreCase(sourceKey)) {
                    found = true;
                    newValue = incomingContentValues.get(j);
                    break;
                }
            }

            if (found) {
                sourceContent.getValues().set(i, newValue);
            }
        }
    }

}
