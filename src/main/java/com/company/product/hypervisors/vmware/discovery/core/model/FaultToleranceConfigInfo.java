package com.company.product.hypervisors.vmware.discovery.core.model;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The fault-tolerance configuration of a VM as vCenter reports it: its role in the FT pair
 * (1 is the primary) and the instance UUIDs of all VMs of the pair.
 */
@Embeddable
public class FaultToleranceConfigInfo {

    public static final int PRIMARY_ROLE = 1;

    @Basic
    @Column(name = "FtRole", nullable = true)
    private Integer role;

    /**
     * Instance UUIDs of the pair joined with commas.
     */
    @Basic
    @Column(name = "FtInstanceUuids", nullable = true, length = 1024)
    private String instanceUuids;

    public FaultToleranceConfigInfo() {
    }

    public FaultToleranceConfigInfo(Integer role, List<String> instanceUuids) {
        this.role = role;
        setInstanceUuids(instanceUuids);
    }

    public Integer getRole() {
        return role;
    }

    public FaultToleranceConfigInfo setRole(Integer role) {
        this.role = role;
        return this;
    }

    public boolean isPrimary() {
        return role != null && role == PRIMARY_ROLE;
    }

    public List<String> getInstanceUuids() {
        return instanceUuids == null || instanceUuids.isEmpty() ? Collections.emptyList()
                : Arrays.asList(instanceUuids.split(","));
    }

    public FaultToleranceConfigInfo setInstanceUuids(List<String> uuids) {
        this.instanceUuids = uuids == null || uuids.isEmpty() ? null : String.join(",", uuids);
        return this;
    }

    @Override
    public String toString() {
        return "FaultToleranceConfigInfo{role=" + role + ", instanceUuids=" + instanceUuids + '}';
    }
}
