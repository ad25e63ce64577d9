package com.company.product.services.autoupdate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;
import com.company.product.services.notification.EmailNotificationJobTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Job 82: the update check of the start (against the update-check address of config/version: done, or refused
 * when nothing answers there), the progress page, and an update scheduled for tomorrow, which queues the
 * notification mail to the users (sent by the one-minute notification task) and is cleared again.
 */
class AutoUpdateJobTest {

    @Test
    void schedulesUpdateNotifiesUsersAndShowsProgressPage() throws Exception {
        RunningProgram p = RunningProgram.shared();
        Path log = p.dir().resolve("data/logs/0/main.log");
        boolean checked = false;
        for (long end = System.currentTimeMillis() + 60_000; !checked && System.currentTimeMillis() < end; Thread.sleep(500)) {
            String text = Files.readString(log);
            checked = text.contains("Update check done") || text.contains("AutoUpdateServiceException");
        }
        assertTrue(checked, "no update check at the start");
        assertTrue(p.get("autoUpdating").body().contains("view: \"autoUpdatingView\""));

        Path folder = p.dir().resolve("update-mail-" + System.nanoTime());
        int port = EmailNotificationJobTest.startSmtpStandIn(folder);
        p.rpc("MessageNotificationManagement", "setEmailSettings", "{\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"from\":\"product@example.com\",\"to\":\"updates@example.com\",\"connectionEncryption\":\"NONE\","
                + "\"authenticationMethod\":\"SMTP_TRADITIONAL\"}");
        long tomorrow = System.currentTimeMillis() + 24L * 3600 * 1000;
        try {
            p.rpc("SettingsManagement", "setValues", "[\"system.auto.update.scheduled.notify.users\",\"true\","
                    + "\"system.auto.update.schedule.timezone\",\"UTC\",\"system.auto.update.schedule.datetime\",\"" + tomorrow + "\"]");
            String mail = EmailNotificationJobTest.waitForMail(folder, "update product scheduled");
            assertTrue(mail.contains("X-Envelope-To: <" + RunningProgram.USER + "@example.com>"), mail);
        } finally {
            p.rpc("SettingsManagement", "setValue", "\"system.auto.update.schedule.datetime\"", "\"\"");
        }
        assertTrue(Files.readString(log).contains("UpdateProductScheduledEvent"));
    }
}
