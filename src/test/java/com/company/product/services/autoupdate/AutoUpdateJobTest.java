/*
 * Tests the program's auto-update flow. The first test uses the shared running program: it waits
 * for the start's update check in main.log, loads the progress page and schedules an update for
 * the next day, expecting the notification mail. The second starts another program whose temporary
 * and updater directories lie in a test directory, serves a newer build and an installer from a
 * local HttpServer, schedules the update two seconds ahead and waits for the updater to finish.
 * The third sets the settings the updater leaves before a restart and replays the startup step
 * that reads them, once with the running version and once with another. The fourth checks that a
 * due master-tenant job is reported as skipped.
 */
package com.company.product.services.autoupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.event.AutoUpdateFinishedEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductFailedEvent;
import com.company.product.services.autoupdate.core.event.UpdateRemoteTransportersFinishedEvent;
import com.company.product.services.autoupdate.execution.AutoUpdateExecutionService;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.event.ProductUpdateSkipScheduledRefreshEvent;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.notification.EmailNotificationJobTest;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.version.VersionService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update check of the start (against the update-check address of config/version: done, or refused
 * when nothing answers there), the progress page, and an update scheduled for tomorrow, which queues the
 * notification mail to the users (sent by the one-minute notification task) and is cleared again. From the
 * console: an update scheduled now, against a local update server that offers a newer build, downloads its installer,
 * stages it with the updater and its JRE (a stand-in that runs this JVM's java) and starts the updater, which backs the
 * program up, runs the installer, finds the program ready through /c/openApi and keeps the update. The start that
 * follows records how the updater ended it: kept (the expected version runs), it goes on with the remote transporters and
 * is finished with their updated and total counts; restored from the backup (the old version runs), it is failed.
 */
class AutoUpdateJobTest {

    @Test
    void schedulesUpdateNotifiesUsersAndShowsProgressPage() throws Exception {
        RunningProgram p = RunningProgram.shared();
        Path log = p.dir().resolve("data/logs/0/main.log");
        boolean checked = false;
        // Polls main.log every 500 ms for up to 60 s; a refused check is logged as
        // AutoUpdateServiceException, and either message shows the check ran.
        for (long end = System.currentTimeMillis() + 60_000; !checked && System.currentTimeMillis() < end; Thread.sleep(500)) {
            String text = Files.readString(log);
            checked = text.contains("Update check done") || text.contains("AutoUpdateServiceException");
        }
        assertTrue(checked, "no update check at the start");
        // The progress page's body names its view.
        assertTrue(p.get("autoUpdating").body().contains("view: \"autoUpdatingView\""));

        Path folder = p.dir().resolve("update-mail-" + System.nanoTime());
        // Mails the program sends to this port are written as files into folder.
        int port = EmailNotificationJobTest.startSmtpStandIn(folder);
        p.rpc("MessageNotificationManagement", "setEmailSettings", "{\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"from\":\"product@example.com\",\"to\":\"updates@example.com\",\"connectionEncryption\":\"NONE\","
                + "\"authenticationMethod\":\"SMTP_TRADITIONAL\"}");
        // Exactly one day ahead: now plus 86,400,000 ms.
        long tomorrow = System.currentTimeMillis() + 24L * 3600 * 1000;
        try {
            // setValues takes a flat array of name and value pairs; the date goes in as epoch
            // milliseconds, read in UTC.
            p.rpc("SettingsManagement", "setValues", "[\"system.auto.update.scheduled.notify.users\",\"true\","
                    + "\"system.auto.update.schedule.timezone\",\"UTC\",\"system.auto.update.schedule.datetime\",\"" + tomorrow + "\"]");
            String mail = EmailNotificationJobTest.waitForMail(folder, "update product scheduled");
            // The notice went to the signed-in user's address, USER at example.com.
            assertTrue(mail.contains("X-Envelope-To: <" + RunningProgram.USER + "@example.com>"), mail);
        } finally {
            // Clearing the date removes the scheduled update; it runs in finally so a failed wait
            // leaves no pending update for other tests.
            p.rpc("SettingsManagement", "setValue", "\"system.auto.update.schedule.datetime\"", "\"\"");
        }
        assertTrue(Files.readString(log).contains("UpdateProductScheduledEvent"));
    }

    @Test
    void consoleUpdateStagesTheBuildAndTheUpdaterKeepsIt(@TempDir Path dir) throws Exception {
        // A separate program, so the update can restart it; temporary files and the staged updater
        // go under dir.
        RunningProgram p = RunningProgram.startAnother(new Properties(), "-Djava.io.tmpdir=" + Files.createDirectories(dir.resolve("tmp")),
                "-Dproduct.updater.dir=" + dir.resolve("updater"));
        Path data = p.dir().resolve("data");
        // A data/jre/bin/java script that runs this JVM's java with the same arguments, as the
        // runtime the updater is staged with.
        Path java = Files.createDirectories(data.resolve("jre/bin")).resolve("java");
        Files.writeString(java, "#!/bin/sh\nexec " + System.getProperty("java.home") + "/bin/java \"$@\"\n");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // One build above the running one: with build 40 the server offers 11.2.41 with
        // productBuild 41, so the check sees a newer build.
        int build = Integer.parseInt(VersionService.getProductVersion().getBuild().trim()) + 1;
        serve(server, "/update-check", "{\"productVersion\":\"11.2." + build + "\",\"productBuild\":" + build
                + ",\"downloadLink\":\"" + base + "/installer.sh\"}");
        // The installer only records its arguments into data/updated-with.
        serve(server, "/installer.sh", "#!/bin/sh\necho \"$@\" > " + data.resolve("updated-with") + "\n");
        server.start();
        try {
            // Sets the default administrator credentials, then signs in as that user for the calls
            // below.
            p.rpc("AuthenticationManagement", "configureDefaultCredentials", "\"Admin\"", "\"" + RunningProgram.USER + "\"",
                    "\"admin@example.com\"", "\"" + RunningProgram.PASSWORD + "\"");
            p.signIn();
            // Points the update check at the local server; the answer must not report an
            // exception.
            assertFalse(p.rpc("ExpertSettingsManagement", "setValues", "[\"system.update.check.url\",\"" + base + "/update-check\"]")
                    .contains("exception"));
            // Due two seconds from now, so the update starts almost at once.
            p.rpc("SettingsManagement", "setValues", "[\"system.auto.update.schedule.timezone\",\"UTC\","
                    + "\"system.auto.update.schedule.datetime\",\"" + (System.currentTimeMillis() + 2000) + "\"]");
            Path staged = dir.resolve("updater/autoupdate");
            // Waits, every 500 ms for up to 240 s, until the installer has run and both the
            // updater's properties file and the backup are gone. On timeout the message shows
            // updater.log if it exists, and otherwise the program's main.log.
            for (long end = System.currentTimeMillis() + 240_000; !Files.exists(data.resolve("updated-with"))
                    || Files.exists(staged.resolve("Product_Updater.properties")) || Files.exists(staged.resolve("ProductBackup")); Thread.sleep(500)) {
                assertTrue(System.currentTimeMillis() < end, "the update did not run: " + (Files.exists(staged.resolve("updater.log"))
                        ? Files.readString(staged.resolve("updater.log")) : Files.readString(data.resolve("logs/0/main.log"))));
            }
            assertEquals("-u --eula-accept -n", Files.readString(data.resolve("updated-with")).trim());
            // The staging includes the DatatypeConverter class file under the updater folder.
            assertTrue(new File(staged.toFile(), "javax/xml/bind/DatatypeConverter.class").isFile(), "the report's classes are staged");
            String out = Files.readString(staged.resolve("updater.log"));
            // The updater logged the version the program reported after the update, which is the
            // version this JVM runs.
            assertTrue(out.contains("\"version\":\"" + VersionService.getProductVersion().getVersion() + "\""), out);
            assertFalse(Files.exists(staged.resolve("ProductBackup")), "the backup is removed when the program came back");
        } finally {
            // Stops the server at once, without a delay for exchanges in progress.
            server.stop(0);
        }
    }

    @Test
    void startAfterTheUpdaterRecordsHowTheUpdateEnded() throws Exception {
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        EventService events = ProgramInside.bean(EventService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // transporters with auto-update disabled (one of this test and the other tests', which would otherwise take the
        // forced discover that, outside production mode, cannot upgrade them): none is discovered, all are counted
        String host = "au-" + System.nanoTime();
        // A non-local physical transporter added by this test, so at least one transporter is
        // counted.
        ProgramInside.system(() -> ProgramInside.bean(ManagePhysicalTransporterOperation.class).add((AddPhysicalTransporterRequest)
                new AddPhysicalTransporterRequest().setName(host).setHost(host).setPort(9446).setDataPortRangeStart(9448)
                        .setDataPortRangeEnd(10000).setLoadFactor(6).setLocal(false)));
        List<TransporterHost> all = ProgramInside.system(() -> gr.getAll(TransporterHost.class));
        // Every transporter not marked local counts: three remote ones and one local one give a
        // total of 3.
        int total = (int) all.stream().filter(th -> !Boolean.TRUE.equals(th.getLocal())).count();
        List<TransporterHost> enabled = all.stream().filter(th -> !th.isAutoUpdateDisabled()).toList();
        // Only transporters not yet disabled are changed, and exactly these are enabled again in
        // finally.
        enabled.forEach(th -> gr.save(th.setAutoUpdateDisabled(true)));
        AutoUpdateExecutionService executions = ProgramInside.bean(AutoUpdateExecutionService.class);
        BlockingQueue<AutoUpdateFinishedEvent> finished = new LinkedBlockingQueue<>();
        // Finished events from the startup step go into a queue the test can wait on.
        GenericEventListener<AutoUpdateFinishedEvent> listener = (source, e, stored) -> finished.add(e);
        events.on(AutoUpdateFinishedEvent.class, listener);
        String running = VersionService.getProductVersion().getVersion();
        try {
            // Two passes: first the expected version equals the running one (the update was kept),
            // then it is running plus ".1" (the old version came back).
            for (String expected : new String[] {running, running + ".1"}) {
                ProgramInside.system(() -> {
                    // Leaves an execution and the settings as the updater leaves them before the
                    // program restarts.
                    executions.createExecution("update to " + expected);
                    settings.setValue(SettingsConstants.SYSTEM_AUTO_UPDATE_STATE, "UPDATING_PRODUCT");
                    settings.setValue(SettingsConstants.SYSTEM_AUTO_UPDATE_EXPECT_TO_VERSION, expected);
                    return null;
                });
                // Runs the startup step again, which reads the state and records the outcome.
                ProgramInside.bean(MultitenancyService.class).enableMasterTenantOnStartup();
                if (expected.equals(running)) {
                    // the kept update goes on with the remote transporters and is reported finished with their counts
                    AutoUpdateFinishedEvent event = finished.poll(60, TimeUnit.SECONDS);
                    assertNotNull(event, "the kept update is not recorded as finished");
                    AutoUpdateExecution execution = executions.getLastExecution();
                    AutoUpdateState state = ProgramInside.bean(AutoUpdateService.class).getStateCopy();
                    // The event, the last execution and the state must each hold 0 updated out of
                    // total; with a total of 2, every pair is [0, 2].
                    assertEquals(Collections.nCopies(3, List.of(0, total)), List.of(List.of(event.getTransporterUpdatedCount(),
                            event.getTransporterTotal()), List.of(execution.getTransporterUpdatedCount(), execution.getTransporterTotal()),
                            List.of(state.getTransporterUpdatedCount(), state.getTransporterTotal())));
                    assertTrue(events.exist(UpdateRemoteTransportersFinishedEvent.class));
                }
                // Both outcomes leave the state COMPLETED.
                assertEquals("COMPLETED", ProgramInside.system(() -> settings.getValue(SettingsConstants.SYSTEM_AUTO_UPDATE_STATE)));
            }
        } finally {
            events.un(AutoUpdateFinishedEvent.class, listener);
            // The saved entities are reattached before auto-update is switched back on.
            enabled.forEach(th -> gr.save(gr.reattach(th).setAutoUpdateDisabled(false)));
        }
        assertTrue(events.exist(UpdateProductFailedEvent.class), "the restored update is not reported as failed");
        assertEquals("The product runs version " + running + " after the update, expected " + running + ".1",
                ProgramInside.bean(AutoUpdateService.class).getStateCopy().getFailureReason());
    }

    @Test
    void aMasterTenantJobDueAfterTheUpdateIsReportedSkipped() throws Exception {
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        EventService events = ProgramInside.bean(EventService.class);
        List<String> skipped = new CopyOnWriteArrayList<>();
        GenericEventListener<ProductUpdateSkipScheduledRefreshEvent> listener = (source, e, stored) -> skipped.add(e.getActionName());
        // the removal of deleted users, a job of the master tenant, is due at once with a period of 0 seconds
        String period = ProgramInside.system(() -> settings.getValue(SettingsConstants.SYSTEM_DELETED_USERS_GROUPS_REMOVE_FREQ));
        events.on(ProductUpdateSkipScheduledRefreshEvent.class, listener);
        try {
            ProgramInside.system(() -> {
                settings.setValue(SettingsConstants.SYSTEM_DELETED_USERS_GROUPS_REMOVE_FREQ, "0");
                // With the period of 0 set in the same call, the removal is due when the skipped
                // operations are reported.
                ProgramInside.bean(AutoUpdateService.class).notifySkippedOperations();
                return null;
            });
        } finally {
            events.un(ProductUpdateSkipScheduledRefreshEvent.class, listener);
            ProgramInside.system(() -> {
                settings.setValue(SettingsConstants.SYSTEM_DELETED_USERS_GROUPS_REMOVE_FREQ, period);
                return null;
            });
        }
        // The skipped action is identified by its localized name.
        assertTrue(skipped.contains(Lang.get("services.user.operation.remove.deleted")), skipped.toString());
    }

    /**
     * Answers every request on path with status 200 and the given body; the length is the UTF-8
     * byte count, which differs from the character count for non-ASCII text.
     */
    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
