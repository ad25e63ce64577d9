// Stand-in for the VMware vSphere Web Services SDK (JAX-WS flavour) fault wrapper of the same name (no
// registry serves the SDK fork this program is written against).
package com.vmware.vim25;

/** A RuntimeFault fault as a JAX-WS operation throws it: a message and the fault details. */
public class RuntimeFaultFaultMsg extends Exception {

    private final RuntimeFault faultInfo;

    public RuntimeFaultFaultMsg(String message, RuntimeFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public RuntimeFaultFaultMsg(String message, RuntimeFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public RuntimeFault getFaultInfo() {
        return faultInfo;
    }
}
