// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** A fault raised by the host at run time rather than for a bad argument. */
public class RuntimeFault extends MethodFault {
}
