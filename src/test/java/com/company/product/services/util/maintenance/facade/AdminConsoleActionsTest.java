/*
 * Drives the shared running program's admin console through its rpc, upload and download helpers
 * and checks the answers. Actions that work in the background are started and then polled through
 * waitFor. waitFor calls result, which fails unless the answer's type is "rpc", and retries every
 * half second for up to four minutes. Because every test uses the same program instance, the
 * support-bundle test points the update-check URL back to an empty value in a finally block.
 */
package com.company.product.services.util.maintenance.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/**
 * The console's actions: with no transporter (deploying one needs a licence), a backup
 * export's share check is refused and an unknown export has no progress; a support bundle generated and sent to the
 * call-home stand-in; the configuration exported, downloaded and imported back; the product services restarted (the
 * data folder's own service scripts record the restart); a localization module exported and its lost files restored
 * from the exported bundle kept as its backup.
 */
class AdminConsoleActionsTest {

    @Test
    void backupExportWithoutATransporter() throws Exception {
        RunningProgram p = RunningProgram.shared();
        // The raw answer is searched because result() would fail its assertion on an answer whose
        // type is "exception".
        assertTrue(p.rpc("ExportBackupManagement", "checkNfsConnection", "1", "\"nas:/exports\"", "null").contains("\"type\":\"exception\""));
        // An unknown export id gives a progress of -1 rather than an exception.
        assertEquals(-1, result(p.rpc("ExportBackupManagement", "getProgress", "\"no-such-export\"")).getAsInt());
    }

    @Test
    void supportBundleIsGeneratedAndSent() throws Exception {
        RunningProgram p = RunningProgram.shared();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        standins.callhome.CallHomeStandInServer.main(new String[] {String.valueOf(port), p.dir().resolve("callhome-console").toString()});
        p.rpc("ExpertSettingsManagement", "setValues", "[\"system.update.check.url\",\"http://127.0.0.1:" + port + "/update-check\"]");
        try {
            String id = result(p.rpc("SupportManagement", "generate", "\"a support bundle\"")).getAsString();
            // generated once its file is written
            JsonObject generated = waitFor(p, "SupportManagement", "getLastSupportBundle", b -> !b.isJsonNull() && b.getAsJsonObject()
                    .get("id").getAsString().equals(id) && b.getAsJsonObject().has("size")).getAsJsonObject();
            assertTrue(generated.get("size").getAsLong() > 0 && generated.get("errors").getAsJsonArray().isEmpty(), generated.toString());
            p.rpc("SupportManagement", "send", id);
            // The check passes once the state agrees with the sent flag: READY with sent true, or
            // FAILED with sent false. Any other state keeps the polling going, and the next
            // assertion rejects a FAILED end.
            JsonObject sent = waitFor(p, "SupportManagement", "getLastSupportBundle", b -> b.getAsJsonObject().get("state").getAsString()
                    .equals(b.getAsJsonObject().get("sent").getAsBoolean() ? "READY" : "FAILED")).getAsJsonObject();
            assertTrue(sent.get("sent").getAsBoolean(), sent.toString());
        } finally {
            p.rpc("ExpertSettingsManagement", "setValues", "[\"system.update.check.url\",\"\"]");
        }
    }

    @Test
    void configurationIsExportedDownloadedAndImportedBack() throws Exception {
        RunningProgram p = RunningProgram.shared();
        p.rpc("MaintenanceManagement", "createExportBundle", "null");
        JsonObject exported = waitFor(p, "MaintenanceManagement", "getExportState",
                s -> !s.getAsJsonObject().get("state").getAsString().matches("IDLE|RUNNING")).getAsJsonObject();
        assertEquals("SUCCEEDED", exported.get("state").getAsString(), exported.toString());
        String download = p.rpc("MaintenanceManagement", "downloadExportBundle");
        // A ZIP archive starts with the bytes "PK". On failure, only the first 200 characters of
        // the download are shown.
        assertTrue(download.startsWith("PK"), download.substring(0, Math.min(200, download.length())));
        Path bundle = p.dir().resolve("data/userdata/export-data").resolve(exported.get("fileName").getAsString());
        // The reported size must match the bundle file written under export-data.
        assertEquals(Files.size(bundle), exported.get("size").getAsLong());

        String attached = p.upload("MaintenanceManagement", "attachToImport", "[null]", bundle);
        // The upload's answer must show the ATTACHED state and the bundle's file name.
        assertTrue(attached.contains("ATTACHED") && attached.contains(bundle.getFileName().toString()), attached);
        p.rpc("MaintenanceManagement", "startImport", "true", "false", "null");
        JsonObject imported = waitFor(p, "MaintenanceManagement", "getImportState",
                s -> !s.getAsJsonObject().get("state").getAsString().matches("ATTACHED|RUNNING")).getAsJsonObject();
        assertEquals("SUCCEEDED", imported.get("state").getAsString(), imported.toString());
        p.signIn();
    }

    @Test
    void productServicesAreRestarted() throws Exception {
        RunningProgram p = RunningProgram.shared();
        Path data = p.dir().resolve("data");
        Path restarted = data.resolve("restarted.txt");
        Files.writeString(data.resolve("stopsvcs.sh"), "echo stopped >> restarted.txt\n");
        Files.writeString(data.resolve("startsvcs.sh"), "echo started >> restarted.txt\n");
        p.rpc("RebootManagement", "reboot");
        // Polls every 300 ms until the file exists and holds "started", and fails after 60
        // seconds.
        for (long end = System.currentTimeMillis() + 60_000; !Files.exists(restarted) || !Files.readString(restarted).contains("started");
                Thread.sleep(300)) {
            assertTrue(System.currentTimeMillis() < end, "the service scripts were not run");
        }
        // Exactly one stop line, then one start line. Both scripts append to restarted.txt by
        // relative path, so it must be the data folder they run in.
        assertEquals("stopped\nstarted\n", Files.readString(restarted));
        // The reboot state still reads REBOOTING after the scripts have run.
        assertEquals("REBOOTING", result(p.rpc("RebootManagement", "getRebootState")).getAsJsonObject().get("state").getAsString());
    }

    @Test
    void localizationModuleIsExportedAndItsLostFilesRestored() throws Exception {
        RunningProgram p = RunningProgram.shared();
        Path data = p.dir().resolve("data");
        // The nanoTime suffix keeps modules from repeated runs on the shared program apart.
        String id = "m26" + System.nanoTime();
        Files.writeString(Files.createDirectories(data.resolve("userdata/localization-data")).resolve(id + ".json"),
                "{\"identifier\":\"" + id + "\",\"locale\":\"de\",\"name\":\"" + id + "\"}");
        // One message file sits in the locale folder and one in its tenant subfolder.
        Path[] files = {data.resolve("tomcat/webapp/default/resources/locale/messages_de_" + id + ".js"),
                data.resolve("tomcat/webapp/default/resources/locale/tenant/messages_de_" + id + ".js")};
        for (Path file : files) {
            Files.writeString(Files.createDirectories(file.getParent()).resolve(file.getFileName()), "Ext.apply(Lang, {\"login\": \"Anmelden " + id + "\"});");
        }
        byte[] bundle = p.download("ExpertLocalizationManagement", "exportLocalizationModule", "\"" + id + "\"");
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundle))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        assertTrue(entries.contains(id + "/metadata.json"), entries.toString());
        // Both .js files must appear in the bundle as entries ending in .txt.
        assertEquals(2, entries.stream().filter(n -> n.endsWith("messages_de_" + id + ".txt")).count(), entries.toString());
        // the exported bundle, kept as the module's backup, brings its lost files back
        Files.write(data.resolve("userdata/localization-data").resolve(id + ".zip"), bundle);
        for (Path file : files) {
            Files.delete(file);
        }
        p.rpc("ExpertLocalizationManagement", "restoreLocalizationFiles");
        for (Path file : files) {
            assertTrue(Files.readString(file).contains("Anmelden " + id), file.toString());
        }
        // An id that climbs out of the module folder with "../" is refused with an exception
        // answer.
        assertTrue(p.rpc("ExpertLocalizationManagement", "exportLocalizationModule", "\"../" + id + "\"").contains("\"type\":\"exception\""));
    }

    /**
     * Parses the answer as a JSON object, fails with the whole answer unless its type is "rpc",
     * and returns its result member.
     */
    private static JsonElement result(String answer) {
        JsonObject o = JsonParser.parseString(answer).getAsJsonObject();
        assertEquals("rpc", o.get("type").getAsString(), answer);
        return o.get("result");
    }

    /** Calls the action's method until its result passes the check. */
    private static JsonElement waitFor(RunningProgram p, String action, String method, Predicate<JsonElement> done) throws Exception {
        // The loop has no condition. It ends only by returning or by a failed assertion. The
        // deadline is checked after each failed poll, so a slow first call still gets one check.
        for (long end = System.currentTimeMillis() + 240_000; ; Thread.sleep(500)) {
            JsonElement r = result(p.rpc(action, method));
            if (done.test(r)) {
                return r;
            }
            assertTrue(System.currentTimeMillis() < end, action + "." + method + ": " + r);
        }
    }
}
