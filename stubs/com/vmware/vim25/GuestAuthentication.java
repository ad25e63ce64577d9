// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** Credentials for guest operations */
public class GuestAuthentication {

    private boolean interactiveSession;

    public boolean isInteractiveSession() {
        return interactiveSession;
    }

    public void setInteractiveSession(boolean interactiveSession) {
        this.interactiveSession = interactiveSession;
    }
}
