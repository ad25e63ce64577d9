// Stand-in for the program maker's controller library (com.nakivo.nbr.controller), which no registry serves.
// Minimal own code: only the members the recovery services call.
package com.nakivo.nbr.controller.remote;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

/**
 * A transporter (data mover) as seen by the controller: the host information it reported.
 */
public class Transporter {

    private final TransporterHostInfo info;

    public Transporter(TransporterHostInfo info) {
        this.info = info;
    }

    public TransporterHostInfo getInfo() {
        return info;
    }
}
