package com.company.product.services.util.expert.localization.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * From the console: a localization module created from the English files, a translated file imported and
 * merged into it (keys the module lacks left out), its locale renamed, its export carrying the change, the module
 * deleted and made again from that bundle, and deleted.
 */
class ExpertLocalizationFacadeTest {

    private static final String L = "ExpertLocalizationManagement";

    @Test
    void createsImportsRenamesExportsAndDeletesAModule() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String id = result(p.rpc(L, "createLocalizationModule", "{\"locale\":\"de\",\"displayName\":\"Deutsch\",\"name\":\"German\"}"))
                .getAsString();
        String files = p.rpc(L, "getLocalizationFiles", "\"" + id + "\"");
        assertTrue(files.contains("\"path\":\"/resources/locale/messages_de_" + id + ".js\""), files);
        Path translated = p.dir().resolve("translated-" + id + ".js");
        Files.writeString(translated, "Ext.ns('Locale');\nExt.apply(Lang, {\"common\": {\"host\": \"Rechner\"}, \"no-such-key\": \"x\"});");
        assertTrue(p.upload(L, "importLocalizationFile", "[\"" + id + "\",\"/resources/locale\",\"WITH_CURRENT_LOCALIZATION\",null]",
                translated).contains("\"result\":null"));
        Map<String, String> texts = texts(result(p.rpc(L, "getLocalizationFileContent", "\"" + id + "\"", "\"/resources/locale\"")));
        assertEquals("Rechner", texts.get("common.host"));
        assertFalse(texts.containsKey("no-such-key"));
        assertEquals(texts.keySet(), texts(result(p.rpc(L, "getLocalizationFileContent", "\"default\"", "\"/resources/locale\""))).keySet());

        p.rpc(L, "updateLocalizationModule", "{\"identifier\":\"" + id + "\",\"locale\":\"de-CH\",\"displayName\":\"Schweizerdeutsch\","
                + "\"name\":\"Swiss German\"}");
        byte[] bundle = p.download(L, "exportLocalizationModule", "\"" + id + "\"");
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundle))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.put(e.getName().substring(e.getName().lastIndexOf('/') + 1), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(entries.get("metadata.json").contains("\"locale\": \"de-CH\""), entries.get("metadata.json"));
        assertTrue(entries.get("messages_de-CH_" + id + ".txt").contains("\"Rechner\""), entries.keySet().toString());

        assertTrue(p.rpc(L, "deleteLocalizationModule", "\"" + id + "\"").contains("\"result\":null"));
        assertTrue(p.rpc(L, "getLocalizationFiles", "\"" + id + "\"").contains("\"type\":\"exception\""));
        Path exported = p.dir().resolve("bundle-" + id + ".zip");
        Files.write(exported, bundle);
        assertTrue(p.upload(L, "importLocalizationModule", "[\"AUTO\",null]", exported).contains("\"result\":\"" + id + "\""));
        assertEquals("Rechner", texts(result(p.rpc(L, "getLocalizationFileContent", "\"" + id + "\"", "\"/resources/locale\""))).get("common.host"));
        p.rpc(L, "deleteLocalizationModule", "\"" + id + "\"");
    }

    private static Map<String, String> texts(JsonElement content) {
        JsonArray keys = content.getAsJsonObject().getAsJsonArray("keys");
        JsonArray values = content.getAsJsonObject().getAsJsonArray("values");
        Map<String, String> texts = new HashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            texts.put(keys.get(i).getAsString(), values.get(i).getAsString());
        }
        return texts;
    }

    private static JsonElement result(String answer) {
        JsonObject o = JsonParser.parseString(answer).getAsJsonObject();
        assertEquals("rpc", o.get("type").getAsString(), answer);
        return o.get("result");
    }
}
