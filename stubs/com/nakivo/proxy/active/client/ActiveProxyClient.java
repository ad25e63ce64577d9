// Stand-in for the program maker's proxy library (com.nakivo.proxy), which no registry serves.
// Minimal own code: only what the server's direct connect code uses.
package com.nakivo.proxy.active.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One transporter connected to the listener. The line protocol of this stand-in: the transporter first sends
 * {@code HELLO <clientId> <tenantId> <base64 password>}; the server sends {@code PING} (answered with {@code PONG}) and
 * {@code FINGERPRINT <fingerprint>} (answered with {@code FINGERPRINT-UPDATED}).
 */
public class ActiveProxyClient {

    private final String clientId;
    private final String tenantId;
    private final String password;
    private final Socket socket;
    private final PrintWriter out;
    private volatile boolean certificateUpdated;
    private volatile long lastSeen = System.currentTimeMillis();

    public ActiveProxyClient(String clientId, String tenantId, String password, Socket socket) throws IOException {
        this.clientId = clientId;
        this.tenantId = tenantId;
        this.password = password;
        this.socket = socket;
        this.out = socket == null ? null
                : new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
    }

    public String getClientId() {
        return clientId;
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * The password the transporter was installed with (decoded).
     */
    public String getPassword() {
        return password;
    }

    public String getRemoteAddress() {
        return socket == null ? null : socket.getInetAddress().getHostAddress();
    }

    public int getRemotePort() {
        return socket == null ? 0 : socket.getPort();
    }

    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public long getLastSeen() {
        return lastSeen;
    }

    /**
     * Tells the transporter the server's new certificate fingerprint; isCertificateUpdated turns true once it
     * confirmed.
     */
    public void doUpdateFingerprint(String fingerprint) {
        certificateUpdated = false;
        send("FINGERPRINT " + fingerprint);
    }

    public boolean isCertificateUpdated() {
        return certificateUpdated;
    }

    public void ping() {
        send("PING");
    }

    public synchronized void send(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    /**
     * Reads the transporter's lines until the connection ends.
     */
    public void readLoop(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            lastSeen = System.currentTimeMillis();
            if ("FINGERPRINT-UPDATED".equals(line.trim())) {
                certificateUpdated = true;
            }
        }
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public String toString() {
        return "ActiveProxyClient{" + clientId + ", tenant=" + tenantId + ", from=" + getRemoteAddress() + '}';
    }
}
