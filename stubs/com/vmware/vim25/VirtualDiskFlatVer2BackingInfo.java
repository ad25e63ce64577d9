// Stand-in for the VMware vSphere SDK (vim25 data object) used by the program; no registry serves the
// fork of the SDK the code is written against. Minimal: only the members the job run engine calls.
package com.vmware.vim25;

/** The flat (ver. 2) disk file backing of a virtual disk. */
public class VirtualDiskFlatVer2BackingInfo extends VirtualDeviceFileBackingInfo {
}
