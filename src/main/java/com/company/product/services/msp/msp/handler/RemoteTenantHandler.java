package com.company.product.services.msp.msp.handler;

import com.company.product.services.msp.msp.socket.MspProxyModule;
import com.company.product.socket.sending.dto.incoming.IncomingObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocket;

import org.joda.time.DateTime;

/**
 * The MSP side of one connection from a remote tenant: a reader thread that hands every message
 * part read from the TLS socket to the MSP proxy module, and the object stream the module writes
 * its messages to. A new connection belongs to no tenant until the tenant's login associates it.
 */
public class RemoteTenantHandler extends Thread {

    private final String connectionIdentifier;
    private final SSLSocket socket;
    private final MspProxyModule mspProxyModule;
    private final DateTime created = DateTime.now();
    private final String peerHost;

    private volatile String tenantUuid;
    private volatile boolean terminated;
    private ObjectOutputStream out;

    public RemoteTenantHandler(String connectionIdentifier, SSLSocket socket, MspProxyModule mspProxyModule) {
        super("msp-remote-tenant-" + connectionIdentifier);
        setDaemon(true);
        this.connectionIdentifier = connectionIdentifier;
        this.socket = socket;
        this.mspProxyModule = mspProxyModule;
        this.peerHost = socket.getInetAddress() == null ? null : socket.getInetAddress().getHostAddress();
    }

    /**
     * Opens the object stream towards the remote tenant. The header is flushed at once, so the
     * remote side's object input stream can open.
     */
    public void initialize() throws IOException {
        out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.flush();
    }

    @Override
    public void run() {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()))) {
            // the remote tenant sends message parts only: no other class is read from the stream
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(IncomingObject.class.getName() + ";"
                    + IncomingObject.BLOCK_TYPE.class.getName() + ";java.lang.Enum;java.util.ArrayList;java.lang.Object;!*"));
            while (!terminated && !isInterrupted()) {
                Object read;
                try {
                    read = in.readObject();
                } catch (SocketTimeoutException e) {
                    // no message within the read timeout: keep waiting, the tenant pings regularly
                    continue;
                }
                if (read instanceof IncomingObject part) {
                    mspProxyModule.receive(part, peerHost, connectionIdentifier);
                } else {
                    mspProxyModule.warn("services.msp.unexpected.object", String.valueOf(read));
                }
            }
        } catch (EOFException | SocketException e) {
            // the remote tenant closed the connection
        } catch (Throwable t) {
            if (!terminated) {
                mspProxyModule.errorException(t);
            }
        } finally {
            mspProxyModule.connectionClosed(connectionIdentifier);
            if (!terminated) {
                String tenant = tenantUuid;
                if (tenant != null) {
                    mspProxyModule.alarmConnectionDisconnectedByST(tenant);
                    mspProxyModule.terminateHandler(tenant);
                } else {
                    mspProxyModule.terminateNewHandler(connectionIdentifier);
                }
            }
        }
    }

    /**
     * Closes the socket; the reader thread ends.
     */
    public void terminateConnection() {
        terminated = true;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public ObjectOutputStream getOut() {
        return out;
    }

    public String getConnectionIdentifier() {
        return connectionIdentifier;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public void setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
    }

    public DateTime getCreated() {
        return created;
    }

    public String getPeerHost() {
        return peerHost;
    }
}
