/*
 * Starts a second program with RunningProgram.startAnother. Its installation settings name the
 * device sign-in client, and system properties point the Microsoft login and Graph endpoints at a
 * local Office365StandInServer. Signed in as the configured admin, the test walks the device-code
 * flow over RPC: a code, a pending poll, the user code posted to /devicelogin, a token, then a
 * refused reuse of the code. With that token it creates and grants an application, grants it more
 * services, and checks a refused token and a missing certificate. Every RPC answer goes through
 * result(), and the server is stopped in finally.
 */
package com.company.product.hypervisors.office365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standins.office365.Office365StandInServer;

/**
 * Without a licence: the Microsoft 365 admin's device-code sign-in and the permission grants of the
 * application, against a stand-in of the Microsoft sign-in and Graph, on a program whose installation settings name
 * the device sign-in application (no console setting holds it).
 */
class Office365DeviceSignInTest {

    @Test
    void signsInWithADeviceCodeAndGrantsPermissions() throws Exception {
        // Port 0 lets the server pick a free port, read back with port(). The device client id
        // must match the installation property below.
        Office365StandInServer microsoft = new Office365StandInServer(0, "tenant-m365-1", "device-client-1");
        try {
            String url = "http://127.0.0.1:" + microsoft.port();
            Properties install = new Properties();
            install.setProperty("system.ms365.device.code.client.id", "device-client-1");
            // The login endpoint is given with a trailing slash and the Graph endpoint without
            // one.
            RunningProgram program = RunningProgram.startAnother(install, "-Doffice365.login.endpoint=" + url + "/",
                    "-Doffice365.graph.endpoint=" + url);
            // Default credentials are configured before signIn. Each argument is passed as JSON,
            // so the strings carry their own quotes.
            program.rpc("AuthenticationManagement", "configureDefaultCredentials", "\"Admin\"", "\"admin\"",
                    "\"admin@example.com\"", "\"" + RunningProgram.PASSWORD + "\"");
            program.signIn();

            JsonObject code = result(program.rpc("Office365Discovery", "generateDeviceCode"));
            // The verification URI the program hands out points at the server's /devicelogin page.
            assertEquals(url + "/devicelogin", code.get("verificationUri").getAsString());
            String deviceCode = "\"" + code.get("deviceCode").getAsString() + "\"";
            // Before anyone enters the user code, polling with the device code reports pending.
            assertTrue(result(program.rpc("Office365Discovery", "getAccessToken", deviceCode)).get("pending").getAsBoolean());
            // Posting the user code as a form field approves the sign-in, as the admin would on
            // the verification page. The response is not checked.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/devicelogin"))
                    .POST(HttpRequest.BodyPublishers.ofString("user_code=" + code.get("userCode").getAsString())).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The second poll, after approval, returns the access token and the tenant it belongs
            // to.
            JsonObject token = result(program.rpc("Office365Discovery", "getAccessToken", deviceCode));
            assertEquals("tenant-m365-1", token.get("tenantId").getAsString());
            String accessToken = token.get("accessToken").getAsString();
            // a used or unknown device code ends the sign-in with the platform's message
            assertTrue(result(program.rpc("Office365Discovery", "getAccessToken", deviceCode)).get("errorMessage")
                    .getAsString().contains("AADSTS70019"));

            // A new application with a client secret and Exchange Online must come back with a
            // client id, a secret and the tenant, and hold the Mail.ReadWrite role on the server.
            JsonObject created = result(program.rpc("Office365Discovery", "createAndGrantNewPermission",
                    "{\"name\":\"app-m365-1\",\"authType\":\"CLIENT_SECRET\",\"discoveryServices\":[\"EXCHANGE_ONLINE\"],"
                            + "\"accessToken\":\"" + accessToken + "\"}"));
            assertTrue(created.get("successful").getAsBoolean(), created.toString());
            assertEquals("tenant-m365-1", created.get("tenantId").getAsString());
            assertNotNull(created.get("clientSecret"));
            String clientId = created.get("clientId").getAsString();
            assertTrue(microsoft.grantedRoles(clientId).contains(Office365StandInServer.roleId("Mail.ReadWrite")));

            // granting more services to the existing application adds only the roles it lacks
            JsonObject existing = result(program.rpc("Office365Discovery", "grantExistingAppPermission",
                    "{\"name\":\"app-m365-1\",\"clientId\":\"" + clientId + "\",\"clientSecret\":\"s\","
                            + "\"discoveryServices\":[\"ONE_DRIVE\"],\"accessToken\":\"" + accessToken + "\"}"));
            assertTrue(existing.get("successful").getAsBoolean(), existing.toString());
            // Every role id appears once, so roles the application already held were not granted
            // again.
            List<String> roles = microsoft.grantedRoles(clientId);
            assertTrue(roles.contains(Office365StandInServer.roleId("Files.ReadWrite.All")));
            assertEquals(roles.size(), roles.stream().distinct().count(), roles.toString());

            // a token Graph refuses: no grant, the refusal as the answer's message
            JsonObject refused = result(program.rpc("Office365Discovery", "grantExistingAppPermission",
                    "{\"name\":\"app-m365-1\",\"clientId\":\"" + clientId + "\",\"discoveryServices\":[\"TEAM\"],"
                            + "\"accessToken\":\"not-a-token\"}"));
            assertFalse(refused.get("successful").getAsBoolean());
            assertTrue(refused.get("errorMessage").getAsString().contains("401"), refused.toString());
            // After the refusal, the role for TEAM is absent on the server.
            assertFalse(microsoft.grantedRoles(clientId).contains(Office365StandInServer.roleId("Team.ReadBasic.All")));

            // a new application signing in with a certificate that is not stored is not registered
            JsonObject noCertificate = result(program.rpc("Office365Discovery", "createAndGrantNewPermission",
                    "{\"name\":\"app-m365-2\",\"authType\":\"CERTIFICATE\",\"clientCertificateVid\":\"X-1\","
                            + "\"discoveryServices\":[\"TEAM\"],\"accessToken\":\"" + accessToken + "\"}"));
            // The certificate with vid X-1 is not stored, so nothing is registered. The server
            // holds only the one application created above.
            assertEquals("Certificate not found: X-1", noCertificate.get("errorMessage").getAsString());
            assertEquals(1, microsoft.applications(), "applications registered");
        } finally {
            microsoft.stop();
        }
    }

    /**
     * Parses an RPC answer and fails the test, showing the whole answer, when it has no "result"
     * member. Otherwise it returns that member.
     */
    private static JsonObject result(String answer) {
        JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
        assertTrue(json.has("result"), answer);
        return json.getAsJsonObject("result");
    }
}
