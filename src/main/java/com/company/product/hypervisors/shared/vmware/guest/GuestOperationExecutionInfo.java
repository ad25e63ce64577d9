/*
 * A mutable holder for guest operations, filled through chained setters that each return this,
 * e.g. new GuestOperationExecutionInfo().setMorId(id).setHostInfo(info).setNpa(auth). Nothing is
 * validated, and an unset field reads as null.
 */
package com.company.product.hypervisors.shared.vmware.guest;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.vmware.vim25.NamePasswordAuthentication;

/**
 * Where a guest operation runs: the VM's MOR id, how to reach its vSphere host and the guest
 * login.
 */
public class GuestOperationExecutionInfo {

    private String morId;
    private VmwareHostInfo hostInfo;
    /**
     * vim25 name-and-password credentials for logging in inside the VM.
     */
    private NamePasswordAuthentication npa;

    public String getMorId() {
        return morId;
    }

    public GuestOperationExecutionInfo setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    public VmwareHostInfo getHostInfo() {
        return hostInfo;
    }

    public GuestOperationExecutionInfo setHostInfo(VmwareHostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public NamePasswordAuthentication getNpa() {
        return npa;
    }

    public GuestOperationExecutionInfo setNpa(NamePasswordAuthentication npa) {
        this.npa = npa;
        return this;
    }
}
