/*
 * Three tests drive the running program through its RPC interface and catch what it sends on
 * loopback sockets of their own. Each forwarding test points the settings at its socket, fails a
 * sign-in under a unique login to raise an event, and reads until a message carrying that login
 * arrives, skipping unrelated events. The forwarding is switched off again in finally. The digest
 * test uses the mail helpers of EmailNotificationJobTest, raises an alarm by installing a
 * certificate twice, and reads the event list back.
 */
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Events forwarded to a syslog listener on this machine (UDP and TCP) and as SNMP traps to a trap receiver (v2c
 * with the configured community, v3 with the configured user, authenticated and encrypted); the digest of a new alarm mailed within
 * its 20-second period once mail is configured, and an alarm raised again kept as the one alarm, updated.
 */
class EventForwardingJobTest {

    @Test
    void forwardsEventsToSyslogOverUdpAndTcp() throws Exception {
        RunningProgram p = RunningProgram.shared();
        // A loopback socket on a free port; the 30 s timeout makes receive fail instead of waiting
        // forever when nothing arrives.
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            udp.setSoTimeout(30_000);
            configure(p, udp.getLocalPort(), "UDP");
            String login = "syslog-udp-" + System.nanoTime();
            // A sign-in with a wrong password raises the failed-login event; the unique login
            // picks its message out of any others.
            p.rpc("AuthenticationManagement", "login", "\"" + login + "\"", "\"wrong\"");
            String message;
            do {
                // 65536 bytes hold any UDP datagram, so no message is cut short.
                DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                udp.receive(packet);
                message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            } while (!message.contains(login));
            // A syslog message opens with its priority in angle brackets.
            assertTrue(message.startsWith("<") && message.contains("user.login.failed"), message);
        }
        // A backlog of 5 on loopback; accept times out after 30 s.
        try (ServerSocket tcp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            tcp.setSoTimeout(30_000);
            configure(p, tcp.getLocalPort(), "TCP");
            String login = "syslog-tcp-" + System.nanoTime();
            p.rpc("AuthenticationManagement", "login", "\"" + login + "\"", "\"wrong\"");
            String message = "";
            while (!message.contains(login)) {
                // Reads the first line of each accepted connection until one carries the login; a
                // connection that ends without a line gives the text null, and the loop goes on.
                try (Socket s = tcp.accept(); BufferedReader in = new BufferedReader(
                        new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                    message = String.valueOf(in.readLine());
                }
            }
            assertTrue(message.contains("user.login.failed"), message);
        } finally {
            // The program is shared with other tests, so syslog forwarding is turned off even when
            // the test fails.
            p.rpc("SettingsManagement", "setValue", "\"system.events.use.syslog.integration\"", "\"false\"");
        }
    }

    @Test
    void forwardsEventsAsSnmpTrapsV2cAndV3() throws Exception {
        RunningProgram p = RunningProgram.shared();
        BlockingQueue<CommandResponderEvent<?>> traps = new LinkedBlockingQueue<>();
        DefaultUdpTransportMapping listener = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), 0));
        Snmp receiver = new Snmp(listener);
        // The receiver's USM gets a fresh local engine ID and engine boots 0.
        USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);
        // A user with HMAC-SHA-256 authentication and AES-128 privacy whose secrets match those
        // set in the program below; the grant admits it for incoming messages.
        usm.addUser(new UsmUser(new OctetString("trap-user"), AuthHMAC192SHA256.ID, new OctetString("auth-secret"), PrivAES128.ID,
                new OctetString("priv-secret"), UsmUser.LocalizationGrant.incoming));
        // The default MPv3 model does not use this USM, so it is replaced by one that does;
        // without it, v3 traps from the user could not be read.
        receiver.getMessageDispatcher().removeMessageProcessingModel(receiver.getMessageProcessingModel(MPv3.ID));
        receiver.getMessageDispatcher().addMessageProcessingModel(new MPv3(usm));
        receiver.addCommandResponder(new CommandResponder() {
            @Override
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                // Every received PDU is queued, and trapAfterFailedLogin filters them.
                traps.add(event);
            }
        });
        receiver.listen();
        // The port chosen for port 0 is read back once listening has started.
        int port = listener.getListenAddress().getPort();
        try {
            String community = "c" + System.nanoTime();
            // setValues takes keys and values alternating in one array; the test takes a null
            // result as success.
            assertTrue(p.rpc("SettingsManagement", "setValues", "[\"system.events.snmp.host\",\"127.0.0.1\",\"system.events.snmp.port\",\""
                    + port + "\",\"system.events.snmp.version\",\"V2C\",\"system.events.snmp.community.string\",\"" + community
                    + "\",\"system.events.use.snmp.integration\",\"true\"]").contains("\"result\":null"));
            CommandResponderEvent<?> v2c = trapAfterFailedLogin(p, traps, "snmp-v2c-");
            // For v2c the security name is the community string.
            assertEquals(community, new String(v2c.getSecurityName(), StandardCharsets.UTF_8));
            assertEquals(MessageProcessingModel.MPv2c, v2c.getMessageProcessingModel());

            // Host, port and the enable flag stay from the v2c step; only the user, the secrets
            // and the version change.
            assertTrue(p.rpc("SettingsManagement", "setValues", "[\"system.events.snmp.username\",\"trap-user\",\"system.events.snmp.password\","
                    + "\"auth-secret\",\"system.events.snmp.encryption.password\",\"priv-secret\",\"system.events.snmp.version\",\"V3\"]")
                    .contains("\"result\":null"));
            CommandResponderEvent<?> v3 = trapAfterFailedLogin(p, traps, "snmp-v3-");
            assertEquals("trap-user", new String(v3.getSecurityName(), StandardCharsets.UTF_8));
            // AUTH_PRIV means the trap was both authenticated and encrypted.
            assertEquals(List.of(MessageProcessingModel.MPv3, SecurityLevel.AUTH_PRIV), List.of(v3.getMessageProcessingModel(), v3.getSecurityLevel()));
        } finally {
            // Forwarding is switched off and the receiver closed even on failure.
            p.rpc("SettingsManagement", "setValue", "\"system.events.use.snmp.integration\"", "\"false\"");
            receiver.close();
        }
    }

    /** Fails a sign-in under a new login: the trap that carries it. */
    private static CommandResponderEvent<?> trapAfterFailedLogin(RunningProgram p, BlockingQueue<CommandResponderEvent<?>> traps, String prefix)
            throws Exception {
        String login = prefix + System.nanoTime();
        p.rpc("AuthenticationManagement", "login", "\"" + login + "\"", "\"wrong\"");
        // Polls the queue one second at a time for 30 s, skipping traps of other events and PDUs
        // of other types.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            CommandResponderEvent<?> trap = traps.poll(1, TimeUnit.SECONDS);
            // NOTIFICATION is the PDU type of v2c and v3 traps.
            if (trap != null && trap.getPDU().getType() == PDU.NOTIFICATION && trap.getPDU().toString().contains(login)) {
                return trap;
            }
        }
        throw new AssertionError("no trap for " + login);
    }

    @Test
    void mailsTheDigestOfANewAlarmAndKeepsOneAlarmPerName() throws Exception {
        // a program where no alarm was raised yet
        RunningProgram p = EmailNotificationJobTest.programWithSignInStandIn();
        // A folder of its own per run holds the received mail, which waitForMail searches later.
        Path folder = p.dir().resolve("digest-" + System.nanoTime());
        int port = EmailNotificationJobTest.startSmtpStandIn(folder);
        // Mail goes to the local server on that port without encryption.
        p.rpc("MessageNotificationManagement", "setEmailSettings", "{\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"from\":\"product@example.com\",\"to\":\"digest@example.com\",\"connectionEncryption\":\"NONE\","
                + "\"authenticationMethod\":\"SMTP_TRADITIONAL\"}");
        // the digest's first run (within its 20-second period after the start) only notes where to start, so the
        // alarm is raised after it
        Thread.sleep(Math.max(0, EmailNotificationJobTest.programWithSignInStandInReady() + 45_000 - System.currentTimeMillis()));
        // installing a certificate raises an (informational) alarm
        installCertificate(p);
        // The sleep above placed the alarm at least 45 s after the program was ready: if it was
        // ready 12 s earlier, the sleep lasts 33 s, and Math.max keeps the sleep at 0 once more
        // than 45 s have passed.
        String mail = EmailNotificationJobTest.waitForMail(folder, "Subject: Event digest");
        assertTrue(mail.contains("SSL certificate installed") && mail.contains("digest@example.com"), mail);

        // raised again, the alarm is the same one, updated
        installCertificate(p);
        // Reads the tenant's events back so that only those of the installed-certificate event
        // name can be kept.
        JsonArray events = JsonParser.parseString(p.rpc("TenantEventManagement", "collectTenantEventData", "0", "1000"))
                .getAsJsonObject().getAsJsonObject("result").getAsJsonArray("events");
        List<JsonObject> alarms = new ArrayList<>();
        events.forEach(e -> {
            if ("sslcertificate.installed".equals(e.getAsJsonObject().get("eventName").getAsString())) {
                alarms.add(e.getAsJsonObject());
            }
        });
        // Exactly one entry whose updated time lies after its added time shows that the second
        // install updated the first alarm.
        assertEquals(1, alarms.size(), alarms.toString());
        assertTrue(alarms.get(0).get("updated").getAsLong() > alarms.get(0).get("added").getAsLong(), alarms.toString());
    }

    private static void installCertificate(RunningProgram p) throws Exception {
        // A new CN on each call makes every install a different certificate.
        String cn = "digest-" + System.nanoTime() + ".example";
        Path cert = p.dir().resolve(cn + ".crt");
        Path key = p.dir().resolve(cn + ".key");
        CertificateUtils.createDefaultCertificateAndPrivateKey("CN=" + cn, "CN=" + cn, cert.toString(), key.toString(), null);
        // Uploads the key and the certificate with the install call.
        p.upload("SSLCertificateManagement", "installNewCertificate", "[\"\",null,null]", key, cert);
        // Waits up to 60 s, every 300 ms, for the install state to report SUCCEEDED.
        for (long end = System.currentTimeMillis() + 60_000; !p.rpc("SSLCertificateManagement", "getInstallState").contains("SUCCEEDED")
                && System.currentTimeMillis() < end; Thread.sleep(300)) {
            // installing
        }
        // The install state is dismissed after each install.
        p.rpc("SSLCertificateManagement", "dismissState");
    }

    private static void configure(RunningProgram p, int port, String transport) throws Exception {
        // Host, port, transport and the enable flag are set in one call, and a null result is
        // required.
        assertTrue(p.rpc("SettingsManagement", "setValues", "[\"system.events.syslog.host\",\"127.0.0.1\","
                + "\"system.events.syslog.port\",\"" + port + "\",\"system.events.syslog.transport\",\"" + transport + "\","
                + "\"system.events.use.syslog.integration\",\"true\"]").contains("\"result\":null"));
    }
}
