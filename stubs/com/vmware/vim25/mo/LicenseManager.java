// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.LicenseManagerLicenseInfo;

/**
 * The licences of the in-memory host (the "License" lines of the inventory file).
 */
public class LicenseManager {

    private final ServerConnection serverConnection;

    public LicenseManager(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    public LicenseManagerLicenseInfo[] getLicenses() {
        return VsphereInventory.host(serverConnection.getIp()).licenses.toArray(new LicenseManagerLicenseInfo[0]);
    }
}
