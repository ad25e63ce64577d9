// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.bindings;

/** Marker of a vAPI service interface that a StubFactory can create. */
public interface Service {
}
