/*
 * Drives the activity management RPCs of the shared running program with bare-metal recovery ISO
 * downloads. The first test grows the local ISO to 2 GiB and starts a download whose body is not
 * read. It polls the activity list until that activity shows as running, reads its detail, stops
 * it and waits for STOPPED. The second test removes the ISO so a download fails, then checks the
 * failed-since-last-viewed counter before and after a view. Both tests share the running program's
 * activity state and read each RPC answer's "result" member through the helper at the end.
 */
package com.company.product.services.activity.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;
import com.company.product.hypervisors.physical.bmr.facade.BmrFacadeTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Activities from the console: a download of the recovery ISO that nobody reads runs as an activity; it is listed among
 * the running activities, described, and stopped from the activities page; the failed activities since the user last
 * viewed them are counted.
 */
class ActivityFacadeTest {

    private static final String A = "ActivityManagement";

    @Test
    void listsAndStopsARunningIsoDownload() throws Exception {
        RunningProgram p = RunningProgram.shared();
        Path iso = BmrFacadeTest.iso(p);
        try (RandomAccessFile big = new RandomAccessFile(iso.toFile(), "rw")) {
            // 2L << 30 is 2,147,483,648 bytes.
            big.setLength(2L << 30);
        }
        try (AutoCloseable site = BmrFacadeTest.noUpdateSite(p)) {
            // Runs on another thread because the call only returns with the response, whose body
            // stream stays unread until after the stop.
            CompletableFuture<HttpResponse<InputStream>> download = CompletableFuture.supplyAsync(() -> {
                try {
                    return p.rpc(HttpResponse.BodyHandlers.ofInputStream(), "BmrManagement", "getIso", "{\"local\":true}");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            long id = 0;
            JsonObject detail = null;
            // Polls every 200 ms for up to 60 s until a running activity's detail has a
            // specificUuid; the assertion below ends the wait and shows the last detail read.
            for (long end = System.currentTimeMillis() + 60_000; detail == null || detail.get("specificUuid") == null; Thread.sleep(200)) {
                assertTrue(System.currentTimeMillis() < end, String.valueOf(detail));
                JsonObject listed = result(p.rpc(A, "list", "0", "20", "\"bare-metal recovery ISO\"")).getAsJsonObject();
                for (JsonElement a : listed.getAsJsonArray("activities")) {
                    // If several listed activities are running, id and detail keep the last one in
                    // the list.
                    if (a.getAsJsonObject().get("status").getAsString().equals("RUNNING")) {
                        assertTrue(listed.get("runningCount").getAsInt() >= 1);
                        id = a.getAsJsonObject().get("id").getAsLong();
                        detail = result(p.rpc(A, "getDetail", String.valueOf(id))).getAsJsonObject();
                    }
                }
            }
            assertEquals("BMR", detail.get("type").getAsString());
            assertEquals("Getting the bare-metal recovery ISO", detail.get("name").getAsString());

            // The ids to stop go as a JSON array, here with one element, and success is answered
            // with a null result.
            assertTrue(p.rpc(A, "stop", "[" + id + "]").contains("\"result\":null"));
            String status = "RUNNING";
            // Polls until the status leaves RUNNING or 60 s pass; the assertion below then
            // requires STOPPED.
            for (long end = System.currentTimeMillis() + 60_000; status.equals("RUNNING") && System.currentTimeMillis() < end; Thread.sleep(200)) {
                status = result(p.rpc(A, "getDetail", String.valueOf(id))).getAsJsonObject().get("status").getAsString();
            }
            assertEquals("STOPPED", status);
            // Waits for the response and closes its unread body stream.
            download.get().body().close();
        } finally {
            java.nio.file.Files.deleteIfExists(iso);
        }
    }

    /** The failed activities since the user last viewed them: a failed ISO download counts, a view sets the count back to 0. */
    @Test
    void countsFailedActivitiesSinceLastViewed() throws Exception {
        RunningProgram p = RunningProgram.shared();
        // Marks everything as viewed first, so failures from earlier activities do not count here.
        p.rpc(A, "updateLastViewed");
        assertEquals(0, result(p.rpc(A, "countFailedSinceLastViewed")).getAsInt());
        java.nio.file.Files.deleteIfExists(BmrFacadeTest.iso(p));
        try (AutoCloseable site = BmrFacadeTest.noUpdateSite(p)) {
            p.rpc("BmrManagement", "getIso", "{\"local\":true}");
        }
        int failed = 0;
        // The failure is counted only after the call, so the count is polled until it is nonzero
        // or 60 s pass.
        for (long end = System.currentTimeMillis() + 60_000; failed == 0 && System.currentTimeMillis() < end; Thread.sleep(200)) {
            failed = result(p.rpc(A, "countFailedSinceLastViewed")).getAsInt();
        }
        assertEquals(1, failed);
        p.rpc(A, "updateLastViewed");
        assertEquals(0, result(p.rpc(A, "countFailedSinceLastViewed")).getAsInt());
    }

    /**
     * Takes the "result" member of a JSON answer; a missing member yields null.
     */
    private static JsonElement result(String answer) {
        return JsonParser.parseString(answer).getAsJsonObject().get("result");
    }
}
