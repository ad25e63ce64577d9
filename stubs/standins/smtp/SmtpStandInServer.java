// Stand-in for the mail server the product sends its notifications, reports and support bundles
// through. It speaks plain SMTP on this machine only, accepts every sender, recipient and login,
// and keeps each mail as an .eml file instead of delivering it, so no mail leaves the machine.
package standins.smtp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Usage: {@code java standins.smtp.SmtpStandInServer [port] [folder]} (defaults 2525 and
 * ./smtp-received). Configure the product's mail settings with host "localhost", this port and
 * no encryption; each mail received is written to the folder as &lt;uuid&gt;.eml with its envelope
 * in X-Envelope-From / X-Envelope-To headers.
 */
public final class SmtpStandInServer {

    private SmtpStandInServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2525;
        Path folder = Paths.get(args.length > 1 ? args[1] : "smtp-received");
        Files.createDirectories(folder);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("SMTP stand-in listening on localhost:" + port + ", mails go to " + folder.toAbsolutePath());
            while (true) {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket, folder), "smtp-standin");
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    private static void serve(Socket socket, Path folder) {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             OutputStream out = socket.getOutputStream()) {
            reply(out, "220 localhost SMTP stand-in");
            String from = null;
            List<String> to = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
                switch (command) {
                    case "EHLO" -> reply(out, "250-localhost\r\n250-8BITMIME\r\n250-AUTH PLAIN LOGIN\r\n250 OK");
                    case "HELO" -> reply(out, "250 localhost");
                    case "MAIL" -> {
                        from = line.substring(line.indexOf(':') + 1).trim();
                        to.clear();
                        reply(out, "250 OK");
                    }
                    case "RCPT" -> {
                        to.add(line.substring(line.indexOf(':') + 1).trim());
                        reply(out, "250 OK");
                    }
                    // The envelope is not cleared after the mail is stored, so a second DATA
                    // without a new MAIL reuses it, and DATA with no MAIL or RCPT still stores a
                    // mail with a null sender; a real server ends the transaction and clears the
                    // envelope after each mail.
                    case "DATA" -> {
                        reply(out, "354 End data with <CR><LF>.<CR><LF>");
                        StringBuilder mail = new StringBuilder();
                        mail.append("X-Envelope-From: ").append(from).append("\r\n");
                        mail.append("X-Envelope-To: ").append(String.join(", ", to)).append("\r\n");
                        String data;
                        while ((data = in.readLine()) != null && !data.equals(".")) {
                            mail.append(data.startsWith("..") ? data.substring(1) : data).append("\r\n");
                        }
                        Path file = folder.resolve(UUID.randomUUID() + ".eml");
                        Files.writeString(file, mail.toString(), StandardCharsets.UTF_8);
                        System.out.println("mail from " + from + " to " + to + " kept as " + file.getFileName());
                        reply(out, "250 OK queued as " + file.getFileName());
                    }
                    // Any AUTH line gets 235 once the expected credential lines have been read and
                    // discarded, whatever the mechanism or the credentials, whereas a real SMTP
                    // server checks them and answers 535 on bad credentials or 504 on a mechanism
                    // it does not know.
                    case "AUTH" -> {
                        if (line.toUpperCase().startsWith("AUTH LOGIN") && line.trim().split("\\s+").length == 2) {
                            reply(out, "334 VXNlcm5hbWU6");
                            in.readLine();
                            reply(out, "334 UGFzc3dvcmQ6");
                            in.readLine();
                        } else if (line.trim().split("\\s+").length == 2) {
                            reply(out, "334 ");
                            in.readLine();
                        }
                        reply(out, "235 Authentication successful");
                    }
                    case "RSET" -> {
                        from = null;
                        to.clear();
                        reply(out, "250 OK");
                    }
                    case "NOOP" -> reply(out, "250 OK");
                    case "QUIT" -> {
                        reply(out, "221 Bye");
                        return;
                    }
                    default -> reply(out, "502 Command not implemented");
                }
            }
        } catch (IOException e) {
            System.err.println("SMTP stand-in: " + e.getMessage());
        }
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
