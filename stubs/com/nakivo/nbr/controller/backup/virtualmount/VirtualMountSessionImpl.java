// Stand-in for the program maker's controller library (com.nakivo.nbr.controller), which no registry serves.
// Minimal own code: only the members the recovery services call.
package com.nakivo.nbr.controller.backup.virtualmount;

import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.nakivo.nbr.controller.remote.Transporter;

/**
 * Base of a virtual mount session served by a transporter: the transporter that mounts the disks.
 */
public abstract class VirtualMountSessionImpl implements VirtualMountSession {

    private final Transporter source;

    protected VirtualMountSessionImpl(Transporter source) {
        this.source = source;
    }

    /**
     * The transporter the backup disks are mounted on.
     */
    public Transporter getSource() {
        return source;
    }
}
