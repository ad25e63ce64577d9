package com.company.product.services.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProgram;
import com.company.product.services.notification.EmailNotificationJobTest;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Job 73: events forwarded to a syslog listener on this machine (UDP and TCP), and the alarm digest mailed within
 * its 20-second period once mail is configured.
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
    void mailsTheDigestOfNewAlarms() throws Exception {
        RunningProgram p = RunningProgram.shared();
        Path folder = p.dir().resolve("digest-" + System.nanoTime());
        int port = EmailNotificationJobTest.startSmtpStandIn(folder);
        p.rpc("MessageNotificationManagement", "setEmailSettings", "{\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"from\":\"product@example.com\",\"to\":\"digest@example.com\",\"connectionEncryption\":\"NONE\","
                + "\"authenticationMethod\":\"SMTP_TRADITIONAL\"}");
        // installing a certificate raises an (informational) alarm
        String cn = "digest-" + System.nanoTime() + ".example";
        Path cert = p.dir().resolve(cn + ".crt");
        Path key = p.dir().resolve(cn + ".key");
        CertificateUtils.createDefaultCertificateAndPrivateKey("CN=" + cn, "CN=" + cn, cert.toString(), key.toString(), null);
        Thread.sleep(1000);
        p.upload("SSLCertificateManagement", "installNewCertificate", "[\"\",null,null]", key, cert);
        String mail = EmailNotificationJobTest.waitForMail(folder, "Subject: Event digest");
        assertTrue(mail.contains("SSL certificate installed") && mail.contains("digest@example.com"), mail);
        p.rpc("SSLCertificateManagement", "dismissState");
    }

    private static void configure(RunningProgram p, int port, String transport) throws Exception {
        assertTrue(p.rpc("SettingsManagement", "setValues", "[\"system.events.syslog.host\",\"127.0.0.1\","
                + "\"system.events.syslog.port\",\"" + port + "\",\"system.events.syslog.transport\",\"" + transport + "\","
                + "\"system.events.use.syslog.integration\",\"true\"]").contains("\"result\":null"));
    }
}
