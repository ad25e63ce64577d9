// Stand-in for the program maker's proxy library (com.nakivo.proxy), which no registry serves.
// Minimal own code: only what the server's direct connect code uses.
package com.nakivo.proxy.connection;

/**
 * Outcome of accepting a transporter that dialled in.
 */
public enum AcceptResult {
    /** The transporter is accepted and its connection can be used. */
    ACCEPTED,
    /** The password given does not match the one the transporter was installed with. */
    WRONG_PASSWORD,
    /** The transporter is not connected (any more). */
    NOT_CONNECTED
}
