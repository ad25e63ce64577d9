/*
 * Stores a license allocation record in the TenantLicenseAllocationInfo table as twelve pairs of
 * counters, each a current value plus a matching Desired value, and one unpaired
 * allocatedMonitoredVms count. The Desired half of a pair holds a pending value. hasChanges
 * reports whether any pair differs. applyEditChanges copies every Desired value into its current
 * field, and rollbackEditChanges copies every current value back over its Desired field. All three
 * methods go through the getters and setters of the same twelve pairs, so a new pair must be added
 * to each of them to take part in the edit cycle.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.utils.ObjectUtils;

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

/**
 * Field access makes the JPA provider read and write the fields directly, so the fluent setters
 * that return this do not interfere with mapping. READ_WRITE puts instances in the Hibernate
 * second-level cache, which uses soft locks to keep concurrent updates consistent.
 */
@Entity
@Table(name = "TenantLicenseAllocationInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class LicenseAllocationInfo {
    /**
     * IDENTITY lets the database assign the key on insert, so id stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Every counter except allocatedMonitoredVms is mapped as a non-nullable column. A fresh
     * instance starts with these wrapper fields null, so each of them must be set before the
     * entity is flushed.
     */
    @Basic
    @Column(name = "Allocated", nullable = false)
    private Integer allocated;

    /**
     * Pending counterpart of allocated, compared in hasChanges and moved in either direction by
     * applyEditChanges and rollbackEditChanges.
     */
    @Basic
    @Column(name = "AllocatedDesired", nullable = false)
    private Integer allocatedDesired;

    @Basic
    @Column(name = "AllocatedForRtr", nullable = false)
    private Integer allocatedForRtr;

    @Basic
    @Column(name = "AllocatedForRtrDesired", nullable = false)
    private Integer allocatedForRtrDesired;

    /**
     * Protected VM count, paired with allocatedProtectedVmsDesired below in the same way as
     * allocated and allocatedDesired.
     */
    @Basic
    @Column(name = "AllocatedProtectedVms", nullable = false)
    private Integer allocatedProtectedVms;

    @Basic
    @Column(name = "AllocatedProtectedVmsDesired", nullable = false)
    private Integer allocatedProtectedVmsDesired;

    @Basic
    @Column(name = "AllocatedProtectedVmsForRtr", nullable = false)
    private Integer allocatedProtectedVmsForRtr;

    @Basic
    @Column(name = "AllocatedProtectedVmsForRtrDesired", nullable = false)
    private Integer allocatedProtectedVmsForRtrDesired;

    @Basic
    @Column(name = "AllocatedEc2Instances", nullable = false)
    private Integer allocatedEc2Instances;

    @Basic
    @Column(name = "AllocatedEc2InstancesDesired", nullable = false)
    private Integer allocatedEc2InstancesDesired;

    @Basic
    @Column(name = "AllocatedPhysicalServers", nullable = false)
    private Integer allocatedPhysicalServers;

    @Basic
    @Column(name = "AllocatedPhysicalServersDesired", nullable = false)
    private Integer allocatedPhysicalServersDesired;

    @Basic
    @Column(name = "AllocatedPhysicalWorkstations", nullable = false)
    private Integer allocatedPhysicalWorkstations;

    @Basic
    @Column(name = "AllocatedPhysicalWorkstationsDesired", nullable = false)
    private Integer allocatedPhysicalWorkstationsDesired;

    @Basic
    @Column(name = "AllocatedOffice365Users", nullable = false)
    private Integer allocatedOffice365Users;

    @Basic
    @Column(name = "AllocatedOffice365UsersDesired", nullable = false)
    private Integer allocatedOffice365UsersDesired;

    @Basic
    @Column(name = "AllocatedOracleDatabases", nullable = false)
    private Integer allocatedOracleDatabases;

    @Basic
    @Column(name = "AllocatedOracleDatabasesDesired", nullable = false)
    private Integer allocatedOracleDatabasesDesired;

    /**
     * The only nullable counter, with no Desired partner, so hasChanges does not look at it and
     * rollbackEditChanges leaves it as it is.
     */
    @Basic
    @Column(name = "AllocatedMonitoredVms", nullable = true)
    private Integer allocatedMonitoredVms;

    /**
     * Stored as Long rather than Integer like the other counters, as is its Desired partner.
     */
    @Basic
    @Column(name = "AllocatedTotalNasSize", nullable = false)
    private Long allocatedTotalNasSize;

    @Basic
    @Column(name = "AllocatedTotalNasSizeDesired", nullable = false)
    private Long allocatedTotalNasSizeDesired;

    /**
     * Declared after the NAS fields but checked third in hasChanges and the edit methods; the
     * order of pairs there has no effect on the result.
     */
    @Basic
    @Column(name = "AllocatedForMonitoring", nullable = false)
    private Integer allocatedForMonitoring;

    @Basic
    @Column(name = "AllocatedForMonitoringDesired", nullable = false)
    private Integer allocatedForMonitoringDesired;

    /**
     * A second Long pair for NAS size, handled in the edit cycle just like allocatedTotalNasSize.
     */
    @Basic
    @Column(name = "AllocatedTotalNasSizeSubscription", nullable = false)
    private Long allocatedTotalNasSizeSubscription;

    @Basic
    @Column(name = "AllocatedTotalNasSizeSubscriptionDesired", nullable = false)
    private Long allocatedTotalNasSizeSubscriptionDesired;

    /**
     * Returns null for an instance that has not been persisted yet.
     */
    public Long getId() {
        return id;
    }

    /**
     * Unlike the other setters this returns void, so it cannot sit in a setter chain.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Integer getAllocated() {
        return allocated;
    }

    /**
     * Returns this so updates can be chained, for example setAllocated(5).setAllocatedDesired(5)
     * leaves one pair in step.
     */
    public LicenseAllocationInfo setAllocated(Integer allocated) {
        this.allocated = allocated;
        return this;
    }

    public Integer getAllocatedDesired() {
        return allocatedDesired;
    }

    public LicenseAllocationInfo setAllocatedDesired(Integer allocatedDesired) {
        this.allocatedDesired = allocatedDesired;
        return this;
    }

    public Integer getAllocatedForRtr() {
        return allocatedForRtr;
    }

    public LicenseAllocationInfo setAllocatedForRtr(final Integer allocatedForRtr) {
        this.allocatedForRtr = allocatedForRtr;
        return this;
    }

    public Integer getAllocatedForRtrDesired() {
        return allocatedForRtrDesired;
    }

    public LicenseAllocationInfo setAllocatedForRtrDesired(final Integer allocatedForRtrDesired) {
        this.allocatedForRtrDesired = allocatedForRtrDesired;
        return this;
    }

    public Integer getAllocatedProtectedVms() {
        return allocatedProtectedVms;
    }

    public LicenseAllocationInfo setAllocatedProtectedVms(Integer allocatedProtectedVms) {
        this.allocatedProtectedVms = allocatedProtectedVms;
        return this;
    }

    public Integer getAllocatedProtectedVmsDesired() {
        return allocatedProtectedVmsDesired;
    }

    public LicenseAllocationInfo setAllocatedProtectedVmsDesired(Integer allocatedProtectedVmsDesired) {
        this.allocatedProtectedVmsDesired = allocatedProtectedVmsDesired;
        return this;
    }

    public Integer getAllocatedProtectedVmsForRtr() {
        return allocatedProtectedVmsForRtr;
    }

    public LicenseAllocationInfo setAllocatedProtectedVmsForRtr(final Integer allocatedProtectedVmsForRtr) {
        this.allocatedProtectedVmsForRtr = allocatedProtectedVmsForRtr;
        return this;
    }

    public Integer getAllocatedProtectedVmsForRtrDesired() {
        return allocatedProtectedVmsForRtrDesired;
    }

    public LicenseAllocationInfo setAllocatedProtectedVmsForRtrDesired(final Integer allocatedProtectedVmsForRtrDesired) {
        this.allocatedProtectedVmsForRtrDesired = allocatedProtectedVmsForRtrDesired;
        return this;
    }

    public Integer getAllocatedEc2Instances() {
        return allocatedEc2Instances;
    }

    public LicenseAllocationInfo setAllocatedEc2Instances(Integer allocatedEc2Instances) {
        this.allocatedEc2Instances = allocatedEc2Instances;
        return this;
    }

    public Integer getAllocatedEc2InstancesDesired() {
        return allocatedEc2InstancesDesired;
    }

    public LicenseAllocationInfo setAllocatedEc2InstancesDesired(Integer allocatedEc2InstancesDesired) {
        this.allocatedEc2InstancesDesired = allocatedEc2InstancesDesired;
        return this;
    }

    public Integer getAllocatedPhysicalServers() {
        return allocatedPhysicalServers;
    }

    public LicenseAllocationInfo setAllocatedPhysicalServers(Integer allocatedPhysicalServers) {
        this.allocatedPhysicalServers = allocatedPhysicalServers;
        return this;
    }

    public Integer getAllocatedPhysicalServersDesired() {
        return allocatedPhysicalServersDesired;
    }

    public LicenseAllocationInfo setAllocatedPhysicalServersDesired(Integer allocatedPhysicalServersDesired) {
        this.allocatedPhysicalServersDesired = allocatedPhysicalServersDesired;
        return this;
    }

    public Integer getAllocatedPhysicalWorkstations() {
        return allocatedPhysicalWorkstations;
    }

    public LicenseAllocationInfo setAllocatedPhysicalWorkstations(Integer allocatedPhysicalWorkstations) {
        this.allocatedPhysicalWorkstations = allocatedPhysicalWorkstations;
        return this;
    }

    public Integer getAllocatedPhysicalWorkstationsDesired() {
        return allocatedPhysicalWorkstationsDesired;
    }

    public LicenseAllocationInfo setAllocatedPhysicalWorkstationsDesired(Integer allocatedPhysicalWorkstationsDesired) {
        this.allocatedPhysicalWorkstationsDesired = allocatedPhysicalWorkstationsDesired;
        return this;
    }

    public Integer getAllocatedOffice365Users() {
        return allocatedOffice365Users;
    }

    public LicenseAllocationInfo setAllocatedOffice365Users(final Integer allocatedOffice365Users) {
        this.allocatedOffice365Users = allocatedOffice365Users;
        return this;
    }

    public Integer getAllocatedOffice365UsersDesired() {
        return allocatedOffice365UsersDesired;
    }

    public LicenseAllocationInfo setAllocatedOffice365UsersDesired(final Integer allocatedOffice365UsersDesired) {
        this.allocatedOffice365UsersDesired = allocatedOffice365UsersDesired;
        return this;
    }

    public Integer getAllocatedOracleDatabases() {
        return allocatedOracleDatabases;
    }

    public LicenseAllocationInfo setAllocatedOracleDatabases(Integer allocatedOracleDatabases) {
        this.allocatedOracleDatabases = allocatedOracleDatabases;
        return this;
    }

    public Integer getAllocatedOracleDatabasesDesired() {
        return allocatedOracleDatabasesDesired;
    }

    public LicenseAllocationInfo setAllocatedOracleDatabasesDesired(Integer allocatedOracleDatabasesDesired) {
        this.allocatedOracleDatabasesDesired = allocatedOracleDatabasesDesired;
        return this;
    }

    /**
     * May return null, since its column is the only nullable counter.
     */
    public Integer getAllocatedMonitoredVms() {
        return allocatedMonitoredVms;
    }

    public LicenseAllocationInfo setAllocatedMonitoredVms(Integer allocatedMonitoredVms) {
        this.allocatedMonitoredVms = allocatedMonitoredVms;
        return this;
    }

    public Long getAllocatedTotalNasSize() {
        return allocatedTotalNasSize;
    }

    public LicenseAllocationInfo setAllocatedTotalNasSize(Long allocatedTotalNasSize) {
        this.allocatedTotalNasSize = allocatedTotalNasSize;
        return this;
    }

    public Long getAllocatedTotalNasSizeDesired() {
        return allocatedTotalNasSizeDesired;
    }

    public LicenseAllocationInfo setAllocatedTotalNasSizeDesired(Long allocatedTotalNasSizeDesired) {
        this.allocatedTotalNasSizeDesired = allocatedTotalNasSizeDesired;
        return this;
    }

    public Long getAllocatedTotalNasSizeSubscription() {
        return allocatedTotalNasSizeSubscription;
    }

    public LicenseAllocationInfo setAllocatedTotalNasSizeSubscription(Long allocatedTotalNasSizeSubscription) {
        this.allocatedTotalNasSizeSubscription = allocatedTotalNasSizeSubscription;
        return this;
    }

    public Long getAllocatedTotalNasSizeSubscriptionDesired() {
        return allocatedTotalNasSizeSubscriptionDesired;
    }

    public LicenseAllocationInfo setAllocatedTotalNasSizeSubscriptionDesired(Long allocatedTotalNasSizeSubscriptionDesired) {
        this.allocatedTotalNasSizeSubscriptionDesired = allocatedTotalNasSizeSubscriptionDesired;
        return this;
    }

    public Integer getAllocatedForMonitoring() {
        return allocatedForMonitoring;
    }

    public LicenseAllocationInfo setAllocatedForMonitoring(Integer allocatedForMonitoring) {
        this.allocatedForMonitoring = allocatedForMonitoring;
        return this;
    }

    public Integer getAllocatedForMonitoringDesired() {
        return allocatedForMonitoringDesired;
    }

    public LicenseAllocationInfo setAllocatedForMonitoringDesired(Integer allocatedForMonitoringDesired) {
        this.allocatedForMonitoringDesired = allocatedForMonitoringDesired;
        return this;
    }

    /**
     * Compares each current value with its Desired partner through ObjectUtils.safeEquals and
     * short-circuits on the first pair that differs. With allocated 10, allocatedDesired 12 and
     * all other pairs equal, the first test already yields true. Once applyEditChanges has run,
     * allocated is 12 and the method returns false. allocatedMonitoredVms is not part of any
     * comparison.
     */
    public boolean hasChanges() {
        return !ObjectUtils.safeEquals(getAllocated(), getAllocatedDesired())
                || !ObjectUtils.safeEquals(getAllocatedForRtr(), getAllocatedForRtrDesired())
                || !ObjectUtils.safeEquals(getAllocatedForMonitoring(), getAllocatedForMonitoringDesired())
                || !ObjectUtils.safeEquals(getAllocatedProtectedVms(), getAllocatedProtectedVmsDesired())
                || !ObjectUtils.safeEquals(getAllocatedProtectedVmsForRtr(), getAllocatedProtectedVmsForRtrDesired())
                || !ObjectUtils.safeEquals(getAllocatedEc2Instances(), getAllocatedEc2InstancesDesired())
                || !ObjectUtils.safeEquals(getAllocatedPhysicalServers(), getAllocatedPhysicalServersDesired())
                || !ObjectUtils.safeEquals(
                getAllocatedPhysicalWorkstations(),
                getAllocatedPhysicalWorkstationsDesired()
        )
                || !ObjectUtils.safeEquals(getAllocatedOffice365Users(), getAllocatedOffice365UsersDesired())
                || !ObjectUtils.safeEquals(getAllocatedOracleDatabases(), getAllocatedOracleDatabasesDesired())
                || !ObjectUtils.safeEquals(getAllocatedTotalNasSize(), getAllocatedTotalNasSizeDesired())
                || !ObjectUtils.safeEquals(getAllocatedTotalNasSizeSubscription(), getAllocatedTotalNasSizeSubscriptionDesired());
    }

    /**
     * Promotes every pending value to its current field, so a following hasChanges sees twelve
     * equal pairs. From allocated 10 and allocatedDesired 12 this leaves both at 12. Desired
     * fields are not touched, so a later rollbackEditChanges restores nothing older.
     */
    public LicenseAllocationInfo applyEditChanges() {
        setAllocated(getAllocatedDesired());
        setAllocatedForRtr(getAllocatedForRtrDesired());
        setAllocatedForMonitoring(getAllocatedForMonitoringDesired());
        setAllocatedProtectedVms(getAllocatedProtectedVmsDesired());
        setAllocatedProtectedVmsForRtr(getAllocatedProtectedVmsForRtrDesired());
        setAllocatedEc2Instances(getAllocatedEc2InstancesDesired());
        setAllocatedPhysicalServers(getAllocatedPhysicalServersDesired());
        setAllocatedPhysicalWorkstations(getAllocatedPhysicalWorkstationsDesired());
        setAllocatedOffice365Users(getAllocatedOffice365UsersDesired());
        setAllocatedOracleDatabases(getAllocatedOracleDatabasesDesired());
        setAllocatedTotalNasSize(getAllocatedTotalNasSizeDesired());
        setAllocatedTotalNasSizeSubscription(getAllocatedTotalNasSizeSubscriptionDesired());
        setAllocatedMonitoredVms(getAllocatedMonitoredVms());
        return this;
    }

    /**
     * Discards pending values by copying each current field over its Desired partner. From
     * allocated 10 and allocatedDesired 12 this leaves both at 10. Current fields and
     * allocatedMonitoredVms are not changed.
     */
    public LicenseAllocationInfo rollbackEditChanges() {
        setAllocatedDesired(getAllocated());
        setAllocatedForRtrDesired(getAllocatedForRtr());
        setAllocatedForMonitoringDesired(getAllocatedForMonitoring());
        setAllocatedProtectedVmsDesired(getAllocatedProtectedVms());
        setAllocatedProtectedVmsForRtrDesired(getAllocatedProtectedVmsForRtr());
        setAllocatedEc2InstancesDesired(getAllocatedEc2Instances());
        setAllocatedPhysicalServersDesired(getAllocatedPhysicalServers());
        setAllocatedPhysicalWorkstationsDesired(getAllocatedPhysicalWorkstations());
        setAllocatedOffice365UsersDesired(getAllocatedOffice365Users());
        setAllocatedOracleDatabasesDesired(getAllocatedOracleDatabases());
        setAllocatedTotalNasSizeDesired(getAllocatedTotalNasSize());
        setAllocatedTotalNasSizeSubscriptionDesired(getAllocatedTotalNasSizeSubscription());
        return this;
    }
}
