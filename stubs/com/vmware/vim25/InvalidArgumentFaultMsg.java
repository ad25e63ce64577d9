// Stand-in for the VMware vSphere Web Services SDK (JAX-WS flavour) fault wrapper of the same name (no
// registry serves the SDK fork this program is written against).
package com.vmware.vim25;

/** A InvalidArgument fault as a JAX-WS operation throws it: a message and the fault details. */
public class InvalidArgumentFaultMsg extends Exception {

    private final InvalidArgument faultInfo;

    public InvalidArgumentFaultMsg(String message, InvalidArgument faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidArgumentFaultMsg(String message, InvalidArgument faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public InvalidArgument getFaultInfo() {
        return faultInfo;
    }
}
