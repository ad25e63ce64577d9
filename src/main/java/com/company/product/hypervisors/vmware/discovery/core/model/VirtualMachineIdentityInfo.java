/*
 * Stores a VM's identity details in vmware_VmIdentityInfo: location, custom UUID, version, guest
 * and path. The constructor and update copy the same five fields from a VmIdentityInfo, and
 * cloneVmIdentityInfo builds one back from them.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.hypervisors.vmware.discovery.core.services.vm.VmIdentityInfo;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "vmware_VmIdentityInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachineIdentityInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "LocationId", nullable = true)
    private String locationId;

    @Basic
    @Column(name = "CustomUuid", nullable = true)
    private String customUuid;

    @Basic
    @Column(name = "Version", nullable = true)
    private String version;

    @Basic
    @Column(name = "GuestId", nullable = true)
    private String guestId;

    /**
     * columnDefinition fixes this column as VARCHAR(4096) when the schema is generated, overriding
     * the default string length.
     */
    @Basic
    @Column(name = "VmPath", nullable = true, columnDefinition = "VARCHAR(4096)")
    private String vmPath;

    /**
     * JPA needs this no-argument constructor to create instances when loading rows.
     */
    public VirtualMachineIdentityInfo() {}

    public VirtualMachineIdentityInfo(final VmIdentityInfo identityInfo) {
        this.update(identityInfo);
    }

    /**
     * Overwrites all five fields, nulls included, and leaves id alone so the row keeps its
     * identity. The argument must not be null.
     */
    public void update(final VmIdentityInfo identityInfo) {
        this.locationId = identityInfo.getLocationId();
        this.customUuid = identityInfo.getCustomUuid();
        this.guestId = identityInfo.getGuestId();
        this.vmPath = identityInfo.getVmPath();
        this.version = identityInfo.getVersion();
    }

    public String getCustomUuid() {
        return customUuid;
    }

    public String getVersion() {
        return version;
    }

    public Long getId() {
        return id;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getGuestId() {
        return guestId;
    }

    public String getVmPath() {
        return vmPath;
    }

    public VmIdentityInfo cloneVmIdentityInfo() {
        // Only the stored fields are passed back: the other positions get null and the last flag
        // gets false. Argument order must line up with VmIdentityInfo's constructor parameters.
        return new VmIdentityInfo(null, null, null, null,
                this.locationId, this.vmPath, this.guestId, this.version, null, this.customUuid, false);
    }

    @Override
    public String toString() {
        return "VirtualMachineIdentityInfo{" +
                "id=" + id + ",\r\n" +
                " locationId='" + locationId + '\'' + ",\n" +
                " guestId='" + guestId + '\'' + ",\n" +
                " version='" + version + '\'' + ",\n" +
                " customUuid='" + customUuid + '\'' + ",\n" +
                " vmPath='" + vmPath + '\'' +
                '}';
    }

}
