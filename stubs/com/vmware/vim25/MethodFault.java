// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** Base of the host's faults; vijava-style, a Throwable */
public class MethodFault extends RuntimeException {

    private LocalizedMethodFault faultCause;

    private LocalizableMessage[] faultMessage;

    public LocalizedMethodFault getFaultCause() {
        return faultCause;
    }

    public void setFaultCause(LocalizedMethodFault faultCause) {
        this.faultCause = faultCause;
    }

    public LocalizableMessage[] getFaultMessage() {
        return faultMessage;
    }

    public void setFaultMessage(LocalizableMessage[] faultMessage) {
        this.faultMessage = faultMessage;
    }
}
