package com.company.product.services.support;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

/**
 * A support bundle scheduled a few seconds ahead is generated (logs, system information) and sent to the
 * call-home server (the stand-in on a free port, to which the update-check setting points; it takes the bundle without
 * registering anything); an empty schedule turns the sending off again.
 */
class SupportBundleJobTest {

    private static final String SCHEDULE = "\"system.send.support.bundles.schedule\"";
    private static final String UPDATE_CHECK = "\"system.update.check.url\"";

    @Test
    void scheduledBundleIsGeneratedAndSentToCallHome() throws Exception {
        RunningProgram p = RunningProgram.shared();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        standins.callhome.CallHomeStandInServer.main(new String[] {String.valueOf(port), p.dir().resolve("callhome").toString()});
        assertFalse(p.rpc("ExpertSettingsManagement", "setValues", "[" + UPDATE_CHECK + ",\"http://127.0.0.1:" + port + "/update-check\"]")
                .contains("exception"));
        int created = count(p, "SupportBundleCreatedEvent");
        int sent = count(p, "SupportBundleSentEvent");
        String at = LocalTime.now(ZoneOffset.UTC).plusSeconds(8).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        try {
            p.rpc("SettingsManagement", "setValue", SCHEDULE, "\"" + at + ";UTC\"");
            for (long end = System.currentTimeMillis() + 240_000; count(p, "SupportBundleSentEvent") == sent
                    && System.currentTimeMillis() < end; Thread.sleep(500)) {
                assertTrue(count(p, "SupportBundleSendingFailedEvent") == 0, "sending failed");
            }
            assertTrue(count(p, "SupportBundleCreatedEvent") > created, "no bundle created");
            assertTrue(count(p, "SupportBundleSentEvent") > sent, "no bundle sent");
        } finally {
            int off = count(p, "Support cannot parse schedule");
            p.rpc("SettingsManagement", "setValue", SCHEDULE, "\"\"");
            for (long end = System.currentTimeMillis() + 30_000; count(p, "Support cannot parse schedule") == off
                    && System.currentTimeMillis() < end; Thread.sleep(200)) {
                // the log is written behind the request
            }
            assertTrue(count(p, "Support cannot parse schedule") > off, "an empty schedule turns sending off");
            p.rpc("ExpertSettingsManagement", "setValues", "[" + UPDATE_CHECK + ",\"\"]");
        }
    }

    /** Occurrences of the text in the program's main log (events are logged there). */
    private static int count(RunningProgram p, String text) throws Exception {
        return Files.readString(p.dir().resolve("data/logs/0/main.log")).split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
