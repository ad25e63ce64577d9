// Stand-in for the VMware vSphere SDK (vim25 data object) used by the program; no registry serves the
// fork of the SDK the code is written against. Minimal: only the members the program calls.
package com.vmware.vim25;

/** The result of a resignature task: the datastore it mounted. */
public class HostResignatureRescanResult {

    private ManagedObjectReference result;

    public ManagedObjectReference getResult() {
        return result;
    }

    public void setResult(ManagedObjectReference result) {
        this.result = result;
    }
}
