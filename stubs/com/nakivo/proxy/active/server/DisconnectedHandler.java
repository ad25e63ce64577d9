// Stand-in for the program maker's proxy library (com.nakivo.proxy), which no registry serves.
// Minimal own code: only what the server's direct connect code uses.
package com.nakivo.proxy.active.server;

import com.nakivo.proxy.active.client.ActiveProxyClient;

/**
 * Told when a transporter's connection ended.
 */
@FunctionalInterface
public interface DisconnectedHandler {

    void onDisconnected(ActiveProxyClient client);
}
