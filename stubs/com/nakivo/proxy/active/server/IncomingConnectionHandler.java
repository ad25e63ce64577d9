// Stand-in for the program maker's proxy library (com.nakivo.proxy), which no registry serves.
// Minimal own code: only what the server's direct connect code uses.
package com.nakivo.proxy.active.server;

import com.nakivo.proxy.active.client.ActiveProxyClient;

/**
 * Told of every transporter that dials in; returns false to close its connection.
 */
@FunctionalInterface
public interface IncomingConnectionHandler {

    boolean onIncoming(ActiveProxyClient client);
}
