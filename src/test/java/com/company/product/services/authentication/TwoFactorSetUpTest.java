/*
 * Tests two-factor sign-in through RPC calls on separate InsideConsole instances. An SMTP receiver
 * from EmailNotificationJobTest collects mails into a folder the mail settings point at, user()
 * creates a role-1 user with two-factor sign-in switched on, and mailedCode takes the code from
 * that user's mail and empties the folder. The first test confirms the set-up with a mailed code,
 * signs in again with a new code, then uses one backup code twice; the second skips the set-up.
 */
package com.company.product.services.authentication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.notification.EmailNotificationJobTest;
import com.company.product.services.security.InsideConsole;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.security.user.core.call.EnableTwoFaRequest;

/**
 * Behind the two-factor licence check (users with two-factor sign-in are set up through the services the
 * facades call): the first e-mailed code confirms the set-up and gives backup codes and their sheet; the user signs in
 * next time with a mailed code and no new set-up, and once with a backup code in place of a code; an administrator
 * skips the set-up.
 */
class TwoFactorSetUpTest {

    /**
     * A is the RPC action that every call here goes to; PASSWORD is the one given to every user
     * that user() creates.
     */
    private static final String A = "AuthenticationManagement", PASSWORD = "User-Pass-123";

    @Test
    void emailSetUpHoldsAndGivesBackupCodesThatServeOnce() throws Exception {
        // A new folder per run under the program's directory, so mails from earlier runs are not
        // read.
        Path mails = RunningProgram.inside().dir().resolve("mail-" + System.nanoTime());
        int port = EmailNotificationJobTest.startSmtpStandIn(mails);
        RunningProgram.inside().rpc("MessageNotificationManagement", "setEmailSettings", "{\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"from\":\"product@example.com\",\"to\":\"admin@example.com\",\"username\":\"mailer\",\"password\":\"mail-secret\","
                + "\"connectionEncryption\":\"NONE\",\"authenticationMethod\":\"SMTP_TRADITIONAL\"}");
        String login = user();
        InsideConsole first = new InsideConsole();
        first.rpc(A, "login", "\"" + login + "\"", "\"" + PASSWORD + "\"");
        first.rpc(A, "sendTwoFaCodeByEmail");
        // Confirms with the first mailed code; the answer carries the backup codes.
        String confirmed = first.rpc(A, "loginWithTwoFa", "\"" + mailedCode(mails, login) + "\"", "true");
        assertTrue(confirmed.contains("\"success\":true"), confirmed);
        // Takes the first eight-digit code in the backupCodes string that is followed by a comma.
        String backupCode = find(confirmed, "\"backupCodes\":\"(\\d{8}),");
        // The backup code report lists the same code.
        assertTrue(first.rpc(A, "getTwoFaBackupCodeReport").contains(backupCode));

        InsideConsole next = new InsideConsole();
        // The second sign-in is pending on an EMAIL code and does not ask for a new set-up.
        String pending = next.rpc(A, "login", "\"" + login + "\"", "\"" + PASSWORD + "\"");
        assertTrue(pending.contains("\"twoFaPending\":true") && pending.contains("\"twoFaMethodType\":\"EMAIL\""), pending);
        next.rpc(A, "sendTwoFaCodeByEmail");
        String signedIn = next.rpc(A, "loginWithTwoFa", "\"" + mailedCode(mails, login) + "\"", "true");
        // No backupCodes in the answer, so the set-up is not repeated.
        assertTrue(signedIn.contains("\"success\":true") && !signedIn.contains("backupCodes"), signedIn);

        // The same backup code is tried twice, each time in a new console: the first sign-in must
        // succeed (once is true) and the second must fail, since the code serves once.
        for (boolean once : new boolean[] {true, false}) {
            InsideConsole console = new InsideConsole();
            console.rpc(A, "login", "\"" + login + "\"", "\"" + PASSWORD + "\"");
            String answer = console.rpc(A, "loginWithTwoFa", "\"" + backupCode + "\"", "false");
            assertTrue(answer.contains("\"success\":" + once), answer);
        }
    }

    @Test
    void administratorSkipsTheSetUp() throws Exception {
        InsideConsole console = new InsideConsole();
        String pending = console.rpc(A, "login", "\"" + user() + "\"", "\"" + PASSWORD + "\"");
        assertTrue(pending.contains("\"twoFaPending\":true") && pending.contains("\"canSkipTwoFaConfiguration\":true"), pending);
        // Starting the set-up must not leave a QRCode.png in the webapp's default root.
        assertFalse(Files.exists(RunningProgram.inside().dir().resolve("tomcat/webapp/default/QRCode.png")),
                "the QR code of the new secret is not left in the web root");
        // Allowed because the pending answer offered canSkipTwoFaConfiguration to this role-1
        // user.
        String skipped = console.rpc(A, "loginWithoutTwoFa");
        assertTrue(skipped.contains("\"success\":true") && skipped.contains("\"twoFaPending\":false"), skipped);
        assertTrue(console.rpc(A, "isLogged").contains("\"result\":true"));
    }

    /** An administrator (built-in role 1) with two-factor sign-in switched on, not yet set up. */
    private static String user() throws Exception {
        UsersService users = ProgramInside.bean(UsersService.class);
        // nanoTime in base 36 keeps the login short and unique across runs.
        String login = "tf-" + Long.toString(System.nanoTime(), 36);
        User user = ProgramInside.system(() -> users.saveUser(new UserDto().setLogin(login).setEmail(login + "@example.com")
                .setPassword(PASSWORD).setRoleId(1L), "0"));
        // Switches two-factor on for the new user only after it is saved, so its first sign-in is
        // still pending on the set-up.
        ProgramInside.system(() -> { users.enableTwoFa(new EnableTwoFaRequest(new Long[] {user.getId()}, true)); return null; });
        return login;
    }

    /** The code of the sign-in mail sent to the user, the mail then removed. */
    private static String mailedCode(Path mails, String login) throws Exception {
        // The code is six word characters after "twofa: " in the mail to this user.
        String code = find(EmailNotificationJobTest.waitForMail(mails, login + "@example.com"), "twofa: (\\w{6})");
        // All mails are deleted so the next wait for the same address cannot return this mail
        // again.
        try (Stream<Path> files = Files.list(mails)) {
            for (Path f : files.toList()) {
                Files.delete(f);
            }
        }
        return code;
    }

    /**
     * Returns group 1 of the first match; with no match the test fails and shows the whole text.
     */
    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1);
    }
}
