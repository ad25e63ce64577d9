package com.company.product.hypervisors.physical.bmr.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Bare-metal recovery from the console: the recovery ISO in the server's package storage is downloaded (the update
 * site, asked for a newer one, is a closed port of this machine); a recovery session of a booted machine is opened, its
 * recovery of a backup the server does not hold ends failed, and the removed session is gone.
 */
public class BmrFacadeTest {

    private static final String A = "BmrManagement";

    @Test
    void downloadsTheIsoAndRunsARecoverySession() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String iso = "recovery media " + System.nanoTime();
        Files.writeString(iso(p), iso);
        try (AutoCloseable site = noUpdateSite(p)) {
            HttpResponse<String> download = p.rpc(HttpResponse.BodyHandlers.ofString(), A, "getIso", "{\"local\":true}");
            assertEquals(200, download.statusCode());
            assertEquals(iso, download.body());
        } finally {
            Files.deleteIfExists(iso(p));
        }

        String session = result(p.rpc(A, "createRecoverySession", "{\"host\":\"booted-pc\",\"ipAddress\":\"10.0.9.9\","
                + "\"backupObjectVid\":\"BACKUP_OBJECT-999999\",\"savepointVid\":\"SAVEPOINT-999999\"}")).get("sessionUuid").getAsString();
        assertTrue(p.rpc(A, "recover", "{\"sessionUuid\":\"" + session + "\",\"disksMapping\":{\"disk0\":\"/dev/sda\"}}").contains("\"result\":null"));
        String state = "";
        for (long end = System.currentTimeMillis() + 30_000; !state.equals("FAILED") && System.currentTimeMillis() < end; Thread.sleep(200)) {
            state = result(p.rpc(A, "checkRecoverySession", "\"" + session + "\"")).get("state").getAsString();
        }
        assertEquals("FAILED", state);
        p.rpc(A, "removeRecoverySession", "\"" + session + "\"");
        assertTrue(p.rpc(A, "checkRecoverySession", "\"" + session + "\"").contains("\"result\":null"));
    }

    /** The recovery ISO of the server's package storage. */
    public static Path iso(RunningProgram p) throws Exception {
        return Files.createDirectories(p.dir().resolve("data/packages")).resolve("bare-metal-recovery-image-linux-x86-64.iso");
    }

    /** Points the update site at a closed port of this machine until closed. */
    public static AutoCloseable noUpdateSite(RunningProgram p) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        p.rpc("ExpertSettingsManagement", "setValues", "[\"system.update.check.url\",\"http://127.0.0.1:" + port + "/update-check\"]");
        return () -> p.rpc("ExpertSettingsManagement", "setValues", "[\"system.update.check.url\",\"\"]");
    }

    private static JsonObject result(String answer) {
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("result");
    }
}
