// Stand-in for the program maker's proxy library (com.nakivo.proxy), which no registry serves.
// Minimal own code: only what the server's direct connect code uses.
package com.nakivo.proxy.active.server;

import com.company.product.services.util.logging.SimpleLogger;
import com.nakivo.proxy.active.client.ActiveProxyClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS listener active direct connect transporters dial in to. Each connection is kept open and registered under
 * the transporter's client id; see {@link ActiveProxyClient} for the line protocol of this stand-in.
 */
public class ActiveProxyServerSocket {

    private static final Map<String, ActiveProxyClient> CLIENTS = new ConcurrentHashMap<>();
    private static volatile boolean debugMode;

    private final ServerSocket serverSocket;
    private final SimpleLogger logger;
    private final IncomingConnectionHandler incomingHandler;
    private final DisconnectedHandler disconnectedHandler;
    private volatile boolean running = true;

    private ActiveProxyServerSocket(ServerSocket serverSocket, SimpleLogger logger, IncomingConnectionHandler incomingHandler,
                                    DisconnectedHandler disconnectedHandler) {
        this.serverSocket = serverSocket;
        this.logger = logger;
        this.incomingHandler = incomingHandler;
        this.disconnectedHandler = disconnectedHandler;
    }

    /**
     * Opens the listener on the port with the given TLS protocol and key material and starts accepting.
     */
    public static ActiveProxyServerSocket start(int port, String protocol, KeyManagerFactory kmf, TrustManagerFactory tmf,
                                                SimpleLogger logger, boolean debug, IncomingConnectionHandler incomingHandler,
                                                DisconnectedHandler disconnectedHandler) throws Exception {
        debugMode = debug;
        SSLContext context = SSLContext.getInstance(protocol);
        context.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
        SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port);
        ActiveProxyServerSocket server = new ActiveProxyServerSocket(socket, logger, incomingHandler, disconnectedHandler);
        Thread acceptor = new Thread(server::acceptLoop, "active-proxy-accept-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
        server.log("listening on port " + port);
        return server;
    }

    public static ActiveProxyClient getClient(String clientId) {
        return clientId == null ? null : CLIENTS.get(clientId);
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Pings every connected transporter and drops connections that ended.
     */
    public void keepConnectionAliveAndStatistics() {
        int alive = 0;
        for (ActiveProxyClient client : new ArrayList<>(CLIENTS.values())) {
            if (client.isConnected()) {
                client.ping();
                alive++;
            } else {
                CLIENTS.remove(client.getClientId(), client);
            }
        }
        log("connected transporters: " + alive);
    }

    /**
     * Closes the connections of one tenant's transporters.
     */
    public void stopClient(String tenantId) {
        for (ActiveProxyClient client : new ArrayList<>(CLIENTS.values())) {
            if (tenantId.equals(client.getTenantId())) {
                client.close();
            }
        }
    }

    public void stopServer() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        List<ActiveProxyClient> clients = new ArrayList<>(CLIENTS.values());
        CLIENTS.clear();
        clients.forEach(ActiveProxyClient::close);
        log("stopped");
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                Thread handler = new Thread(() -> handle(socket), "active-proxy-client");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e.getMessage());
                }
            }
        }
    }

    private void handle(Socket socket) {
        ActiveProxyClient client = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String hello = in.readLine();
            String[] parts = hello == null ? new String[0] : hello.trim().split(" ");
            if (parts.length < 3 || !"HELLO".equals(parts[0])) {
                socket.close();
                return;
            }
            String password = parts.length > 3 ? new String(Base64.getDecoder().decode(parts[3]), StandardCharsets.UTF_8) : null;
            client = new ActiveProxyClient(parts[1], parts[2], password, socket);
            ActiveProxyClient previous = CLIENTS.put(client.getClientId(), client);
            if (previous != null) {
                previous.close();
            }
            if (incomingHandler != null && !incomingHandler.onIncoming(client)) {
                log("refused " + client);
                CLIENTS.remove(client.getClientId(), client);
                client.close();
                return;
            }
            log("connected " + client);
            client.readLoop(in);
        } catch (Exception e) {
            log("connection failed: " + e.getMessage());
        } finally {
            if (client != null && CLIENTS.remove(client.getClientId(), client)) {
                client.close();
                log("disconnected " + client);
                if (disconnectedHandler != null) {
                    disconnectedHandler.onDisconnected(client);
                }
            }
        }
    }

    private void log(String message) {
        if (logger != null && debugMode) {
            logger.log("active direct connect: " + message);
        }
    }
}
