/*
 * Checks whether an email address can likely receive mail, without sending any. It looks up the
 * domain's MX records over JNDI DNS, falling back to A records, and holds an SMTP conversation
 * with each host in turn up to the RCPT command. run drives the flow: getMxRecord supplies host
 * names, and sendSmtpMessage and receiveSmtpResponse exchange command lines and reply codes on one
 * socket. Timeouts, refused connections and unresolvable hosts end the check with true. An
 * accepted recipient also gives true.
 */
package com.company.product.services.registration.core.operations;

import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CheckFakeEmailOperation {

    /**
     * Receives the start, DNS-result and exception entries. alerterDump gets every raw SMTP line
     * written and read.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    private static final int SMTP_PORT = 25; // SMTP
    /**
     * Milliseconds, used both as the connect limit and as the read timeout for each reply line.
     */
    private static final int CONNECT_TIMEOUT = 3000;

    public boolean run(String email) {
        try {
            alerter.l7info("services.registration.fake.email.check.start", new Object[]{email});
            String domainName = email.substring(email.indexOf("@") + 1);
            List<String> mxList = getMxRecord(domainName);
            alerter.l7info("services.registration.fake.email.check.records", new Object[]{domainName, String.join(", ", mxList)});
            for (String smtpHost : mxList) {
                try (Socket socket = new Socket()) {
                    InetAddress address = InetAddress.getByName(smtpHost);
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    socket.setSoTimeout(CONNECT_TIMEOUT);
                    socket.connect(new InetSocketAddress(address, SMTP_PORT), CONNECT_TIMEOUT);
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream()));
                         BufferedWriter writer = new BufferedWriter(
                                 new OutputStreamWriter(socket.getOutputStream()));
                    ) {

                        // The server must greet with 220. Any other code moves on to the next
                        // host, and try-with-resources closes the socket.
                        int res = receiveSmtpResponse(reader);
                        if (res != 220) {
                            continue;
                        }

                        sendSmtpMessage(writer, "EHLO " + domainName);
                        res = receiveSmtpResponse(reader);
                        if (res != 250) {
                            continue;
                        }

                        String supportEmail = VersionService.getProductVersion().getSupportEmail();
                        sendSmtpMessage(writer, "MAIL FROM: " + "<" + supportEmail + ">");
                        res = receiveSmtpResponse(reader);
                        if (res != 250) {
                            continue;
                        }

                        // This reply decides the result. Only 250 means the recipient is accepted.
                        sendSmtpMessage(writer, "RCPT TO: <" + email + ">");
                        res = receiveSmtpResponse(reader);

                        //break off forward email checking
                        sendSmtpMessage(writer, "RSET");
                        // RSET and QUIT are sent whatever RCPT returned, and their codes are
                        // ignored, so res still holds the RCPT reply.
                        receiveSmtpResponse(reader);

                        sendSmtpMessage(writer, "QUIT");
                        receiveSmtpResponse(reader);

                        if (res == 250) {
                            return true;
                        }
                    }
                } catch (SocketTimeoutException | UnknownHostException | SocketException e) {
                    // Connect and read timeouts, refused connections (a SocketException) and
                    // unknown hosts return true at once, skipping any remaining hosts.
                    return true;
                } catch (IOException e) {
                    // Other I/O errors, including a rejected command line from sendSmtpMessage,
                    // are logged and the next host is tried.
                    alerter.info(e);
                }
            }
            // Reached when the list is empty or every host rejected the recipient or failed a
            // step.
            return false;
        } catch (NamingException e) {
            Throwable rc = Utils.getRootCause(e);
            alerter.info(e);
            // Only DNS timeouts or unreachable ports count as passing. A missing domain or record
            // gives false.
            if (rc instanceof SocketTimeoutException || rc instanceof PortUnreachableException) {
                return true;
            }
            return false;
        }
    }

    private void sendSmtpMessage(BufferedWriter writer, String msg)
            throws IOException {
        // A CR or LF in the address would let it add further SMTP commands. Such input fails this
        // host instead.
        if (msg.indexOf('\r') >= 0 || msg.indexOf('\n') >= 0) {
            throw new IOException("line break in SMTP command");
        }
        String stringToSend = msg + "\r\n";
        writer.write(stringToSend);
        writer.flush();
        alerterDump.l7info("services.registration.fake.email.write", new Object[]{stringToSend});
    }

    private int receiveSmtpResponse(BufferedReader reader)
            throws IOException {

        String line = null;
        int responseCode = 0;
        // Reads up to the last line of a multiline reply. "250-SIZE" continues, "250 OK" stops and
        // yields 250. If the stream ends first, the last parsed code is kept, or 0 if none was
        // read.
        while ((line = reader.readLine()) != null) {
            String smtpCode = line.substring(0, 3);
            alerterDump.l7info("services.registration.fake.email.read", new Object[]{line});
            try {
                responseCode = Integer.parseInt(smtpCode);
            } catch (Exception ex) {
                // A non-numeric code becomes -1, which matches no expected reply.
                responseCode = -1;
            }
            // a dash after the code marks a continuation line of a multiline reply
            if (line.length() <= 3 || line.charAt(3) != '-') {
                break;
            }
        }
        return responseCode;
    }

    private List<String> getMxRecord(String hostName)
            throws NamingException {

        Properties env = new Properties();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        DirContext ictx = new InitialDirContext(env);
        try {
        Attributes attrs = ictx.getAttributes(hostName, new String[]{"MX"});
        Attribute attr = attrs.get("MX");
        // A domain without MX records is tried by its A record as the mail host.
        if (attr == null || attr.size() == 0) {
            attrs = ictx.getAttributes(hostName, new String[]{"A"});
            attr = attrs.get("A");
            if (attr == null) {
                // With neither record, run catches this and returns false.
                throw new NamingException("no match for name '" + hostName + "'");
            }
        }
        List<String> list = new ArrayList<>();
        // loop through all the records for this server
        NamingEnumeration<?> en = attr.getAll();
        while (en.hasMore()) {
            String line = (String) en.next();
            // MX records are "<priority> <host>", A records hold only the address
            String[] parts = line.split(" ");
            String server = parts[parts.length - 1];
            if (server.endsWith(".")) {
                server = server.substring(0, server.length() - 1);
            }
            list.add(server);
        }
        return list;
        } finally {
            // Closes the DNS context even when a lookup throws.
            ictx.close();
        }
    }
}
