package com.company.product.services.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;
import com.company.product.services.notification.EmailNotificationJobTest;
import com.company.product.utils.certificate.CertificateUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 73: events forwarded to a syslog listener on this machine (UDP and TCP); the digest of a new alarm mailed within
 * its 20-second period once mail is configured, and an alarm raised again kept as the one alarm, updated.
 */
class EventForwardingJobTest {

    @Test
    void forwardsEventsToSyslogOverUdpAndTcp() throws Exception {
        RunningProgram p = RunningProgram.shared();
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            udp.setSoTimeout(30_000);
            configure(p, udp.getLocalPort(), "UDP");
            String login = "syslog-udp-" + System.nanoTime();
            p.rpc("AuthenticationManagement", "login", "\"" + login + "\"", "\"wrong\"");
            String message;
            do {
                DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                udp.receive(packet);
                message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            } while (!message.contains(login));
            assertTrue(message.startsWith("<") && message.contains("user.login.failed"), message);
        }
        try (ServerSocket tcp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            tcp.setSoTimeout(30_000);
            configure(p, tcp.getLocalPort(), "TCP");
            String login = "syslog-tcp-" + System.nanoTime();
            p.rpc("AuthenticationManagement", "login", "\"" + login + "\"", "\"wrong\"");
            String message = "";
            while (!message.contains(login)) {
                try (Socket s = tcp.accept(); BufferedReader in = new BufferedReader(
                        new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                    message = String.valueOf(in.readLine());
                }
            }
            assertTrue(message.contains("user.login.failed"), message);
        } finally {
            p.rpc("SettingsManagement", "setValue", "\"system.events.use.syslog.integration\"", "\"false\"");
        }
    }

    @Test
    void mailsTheDigestOfANewAlarmAndKeepsOneAlarmPerName() throws Exception {
        // a program where no alarm was raised yet
        RunningProgram p = EmailNotificationJobTest.programWithSignInStandIn();
        Path folder = p.dir().resolve("digest-" + System.nanoTime());
        int port = EmailNotificationJobTest.startSmtpStandIn(folder);
        p.rpc("MessageNotificationManagement", "setEmailSettings", "{\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"from\":\"product@example.com\",\"to\":\"digest@example.com\",\"connectionEncryption\":\"NONE\","
                + "\"authenticationMethod\":\"SMTP_TRADITIONAL\"}");
        // the digest's first run (within its 20-second period after the start) only notes where to start, so the
        // alarm is raised after it
        Thread.sleep(Math.max(0, EmailNotificationJobTest.programWithSignInStandInReady() + 45_000 - System.currentTimeMillis()));
        // installing a certificate raises an (informational) alarm
        installCertificate(p);
        String mail = EmailNotificationJobTest.waitForMail(folder, "Subject: Event digest");
        assertTrue(mail.contains("SSL certificate installed") && mail.contains("digest@example.com"), mail);

        // raised again, the alarm is the same one, updated
        installCertificate(p);
        JsonArray events = JsonParser.parseString(p.rpc("TenantEventManagement", "collectTenantEventData", "0", "1000"))
                .getAsJsonObject().getAsJsonObject("result").getAsJsonArray("events");
        List<JsonObject> alarms = new ArrayList<>();
        events.forEach(e -> {
            if ("sslcertificate.installed".equals(e.getAsJsonObject().get("eventName").getAsString())) {
                alarms.add(e.getAsJsonObject());
            }
        });
        assertEquals(1, alarms.size(), alarms.toString());
        assertTrue(alarms.get(0).get("updated").getAsLong() > alarms.get(0).get("added").getAsLong(), alarms.toString());
    }

    private static void installCertificate(RunningProgram p) throws Exception {
        String cn = "digest-" + System.nanoTime() + ".example";
        Path cert = p.dir().resolve(cn + ".crt");
        Path key = p.dir().resolve(cn + ".key");
        CertificateUtils.createDefaultCertificateAndPrivateKey("CN=" + cn, "CN=" + cn, cert.toString(), key.toString(), null);
        p.upload("SSLCertificateManagement", "installNewCertificate", "[\"\",null,null]", key, cert);
        for (long end = System.currentTimeMillis() + 60_000; !p.rpc("SSLCertificateManagement", "getInstallState").contains("SUCCEEDED")
                && System.currentTimeMillis() < end; Thread.sleep(300)) {
            // installing
        }
        p.rpc("SSLCertificateManagement", "dismissState");
    }

    private static void configure(RunningProgram p, int port, String transport) throws Exception {
        assertTrue(p.rpc("SettingsManagement", "setValues", "[\"system.events.syslog.host\",\"127.0.0.1\","
                + "\"system.events.syslog.port\",\"" + port + "\",\"system.events.syslog.transport\",\"" + transport + "\","
                + "\"system.events.use.syslog.integration\",\"true\"]").contains("\"result\":null"));
    }
}
