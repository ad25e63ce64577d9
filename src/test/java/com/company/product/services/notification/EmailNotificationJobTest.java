package com.company.product.services.notification;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Mail settings pointed at the SMTP stand-in on a free local port, a test mail received there, the stored
 * password never shown again, a wrong port refused; the Google and Microsoft 365 sign-ins (PKCE) and the callback
 * page /c/authorize, completed against a sign-in stand-in named by the installation setting oauth.provider.url.
 */
public class EmailNotificationJobTest {

    private static RunningProgram ownProgram;
    private static long ownProgramReady;

    private static final String MAIL = "MessageNotificationManagement";

    @Test
    void sendsTestMailThroughTheSmtpStandIn() throws Exception {
        RunningProgram p = RunningProgram.shared();
        Path folder = p.dir().resolve("mail-" + System.nanoTime());
        int port = startSmtpStandIn(folder);
        String to = "mail-job-" + System.nanoTime() + "@example.com";
        String settings = "{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"from\":\"product@example.com\",\"to\":\"" + to
                + "\",\"username\":\"mailer\",\"password\":\"mail-secret\",\"connectionEncryption\":\"NONE\","
                + "\"authenticationMethod\":\"SMTP_TRADITIONAL\"}";
        assertTrue(p.rpc(MAIL, "sendTestEmail", settings).contains("\"success\":true"));
        String mail = waitForMail(folder, to);
        assertTrue(mail.contains("Subject: Email test"), mail);

        p.rpc(MAIL, "setEmailSettings", settings);
        String stored = p.rpc(MAIL, "getEmailSettings");
        assertTrue(stored.contains("\"configured\":true") && stored.contains("\"port\":" + port), stored);
        assertTrue(stored.contains("\"password\":\"$FAKE_PASSWORD$\"") && !stored.contains("mail-secret"), stored);
        assertTrue(p.rpc(MAIL, "isConfigured").contains("\"result\":true"));
        // the reset is offered unless a user has two-factor sign-in
        String canReset = p.rpc(MAIL, "canResetEmailSettings");
        assertTrue(canReset.matches(".*\"result\":(null|\"TWO_FA_ENABLED\").*"), canReset);

        String closed = settings.replace("\"port\":" + port, "\"port\":" + freePort());
        assertTrue(p.rpc(MAIL, "sendTestEmail", closed).contains("\"success\":false,\"reason\":\"SERVER_PORT_INCORRECT\""));
    }

    @Test
    void storesTheBuiltInMicrosoft365RegistrationWhenNoneIsGiven() throws Exception {
        RunningProgram p = RunningProgram.shared();
        p.rpc(MAIL, "setEmailSettings", "{\"from\":\"product@example.com\",\"to\":\"m365@example.com\","
                + "\"connectionEncryption\":\"TLS_REQUIRED\",\"authenticationMethod\":\"MICROSOFT365_OAUTH2\",\"customAppRegistration\":false}");
        String tenant = p.rpc("SettingsManagement", "getValues", "[\"system.email.oauth.tenant.id\"]");
        assertTrue(tenant.contains("\"result\":[\"common\"]"), tenant);
    }

    @Test
    void mailSignInGivesPkceUrlsAndCallbackAnswersTheWindow() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String redirect = "https://127.0.0.1/c/authorize";
        String url = p.rpc("GoogleOAuthManagement", "signInWithGoogle", "true", "\"client-72\"", "\"secret-72\"",
                "\"" + redirect + "\"");
        assertTrue(url.contains("client_id=client-72") && url.contains("code_challenge_method=S256")
                && url.contains("redirect_uri=" + URLEncoder.encode(redirect, StandardCharsets.UTF_8)), url);
        Matcher state = Pattern.compile("state=(google_[A-Za-z0-9_-]+)").matcher(url);
        assertTrue(state.find(), url);
        // the code is exchanged at the provider, which is not reachable here: the window gets the failure
        String page = p.get("authorize?state=" + state.group(1) + "&code=abc").body();
        assertTrue(page.contains("postMessage") && page.contains("\"success\":false"), page);
        assertTrue(p.get("authorize?state=unknown&code=abc").body().contains("\"error\":\"invalid_provider\""));
        String microsoft = p.rpc("Microsoft365OAuthManagement", "signInWithMicrosoft365", "true", "\"client-365\"",
                "\"secret-365\"", "\"tenant-365\"", "\"" + redirect + "\"", "false");
        assertTrue(microsoft.contains("login.microsoftonline.com/tenant-365/oauth2/v2.0/authorize?client_id=client-365")
                && microsoft.contains("state=microsoft365_") && microsoft.contains("code_challenge="), microsoft);
        // the product's own app registration needs its built-in client, which this build has not
        assertTrue(p.rpc("GoogleOAuthManagement", "signInWithGoogle", "false", "null", "null", "\"" + redirect + "\"")
                .contains("\"type\":\"exception\""));
    }

    @Test
    void googleSignInCompletesAgainstTheSignInStandIn() throws Exception {
        RunningProgram p = programWithSignInStandIn();
        String page = p.get("authorize?state=" + signIn(p) + "&code=code-72").body();
        assertTrue(page.contains("\"success\":true") && page.contains("\"email\":\"box-72@example.com\"")
                && page.contains("\"accessToken\":\"at-72\"") && page.contains("\"refreshToken\":\"rt-72\""), page);
        // a code the sign-in server does not know: the window gets the refusal
        assertTrue(p.get("authorize?state=" + signIn(p) + "&code=wrong").body().contains("\"success\":false"));
    }

    /**
     * A program of its own (started once; no alarms raised in it before its tests), signed in, whose sign-in server
     * is a stand-in named by the installation setting oauth.provider.url: it gives tokens for the code "code-72" of
     * client "client-72" (with a PKCE verifier) and the mailbox address for them.
     */
    public static synchronized RunningProgram programWithSignInStandIn() throws Exception {
        if (ownProgram == null) {
            HttpServer provider = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            provider.createContext("/token", exchange -> {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                boolean ok = form.contains("grant_type=authorization_code") && form.contains("code=code-72")
                        && form.contains("code_verifier=") && form.contains("client_id=client-72");
                answer(exchange, ok ? 200 : 400, ok ? "{\"access_token\":\"at-72\",\"refresh_token\":\"rt-72\","
                        + "\"token_type\":\"Bearer\",\"expires_in\":3600,\"scope\":\"gmail.send\"}" : "{\"error\":\"invalid_grant\"}");
            });
            provider.createContext("/oauth2/v2/userinfo", exchange -> answer(exchange, 200,
                    "Bearer at-72".equals(exchange.getRequestHeaders().getFirst("Authorization")) ? "{\"email\":\"box-72@example.com\"}" : "{}"));
            provider.start();
            Properties install = new Properties();
            install.setProperty("oauth.provider.url", "http://127.0.0.1:" + provider.getAddress().getPort());
            RunningProgram p = RunningProgram.startAnother(install);
            p.rpc("AuthenticationManagement", "configureDefaultCredentials", "\"Admin\"", "\"" + RunningProgram.USER + "\"",
                    "\"admin@example.com\"", "\"" + RunningProgram.PASSWORD + "\"");
            p.signIn();
            ownProgram = p;
            ownProgramReady = System.currentTimeMillis();
        }
        return ownProgram;
    }

    /** When {@link #programWithSignInStandIn()} was signed in first (epoch millis). */
    public static synchronized long programWithSignInStandInReady() {
        return ownProgramReady;
    }

    private static String signIn(RunningProgram p) throws Exception {
        String url = p.rpc("GoogleOAuthManagement", "signInWithGoogle", "true", "\"client-72\"", "\"secret-72\"",
                "\"https://127.0.0.1/c/authorize\"");
        Matcher state = Pattern.compile("state=(google_[A-Za-z0-9_-]+)").matcher(url);
        assertTrue(state.find(), url);
        return state.group(1);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws java.io.IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Starts the SMTP stand-in of stubs/standins on a free port, keeping the mails in the folder. */
    public static int startSmtpStandIn(Path folder) throws Exception {
        int port = freePort();
        Thread t = new Thread(() -> {
            try {
                standins.smtp.SmtpStandInServer.main(new String[] {String.valueOf(port), folder.toString()});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "smtp-stand-in");
        t.setDaemon(true);
        t.start();
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                return port;
            } catch (java.io.IOException notYet) {
                // not listening yet
            }
        }
        throw new IllegalStateException("SMTP stand-in not listening on " + port);
    }

    /** The first mail in the folder that names the text (an address, a subject), waiting up to the timeout. */
    public static String waitForMail(Path folder, String text) throws Exception {
        // the periodic tasks that send (digest, notification queue) may wait behind other tasks of a busy program
        for (long end = System.currentTimeMillis() + 300_000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            if (Files.isDirectory(folder)) {
                try (Stream<Path> files = Files.list(folder)) {
                    for (Path f : files.toList()) {
                        String mail = Files.readString(f);
                        if (mail.contains(text)) {
                            return mail;
                        }
                    }
                }
            }
        }
        throw new AssertionError("no mail with " + text + " in " + folder);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
