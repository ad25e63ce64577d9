/*
 * JPA entity with one row per job, since jobId is unique, that tracks three licensing limits:
 * sockets, VMs and protected VMs. Each limit has a LIMIT_STATE and a nullable violation date,
 * which is stored as a millisecond long. Callers can fill or merge rows through chained setters or
 * copyFrom. reachedTerminalState and isInOffendingState turn the states into yes/no checks. The
 * second-level cache uses read-write concurrency.
 */
package com.company.product.services.licensing.jobStatus.model;

import com.company.product.services.core.model.Identifiable;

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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "LicensingJobStatuses")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class LicensingJobStatus implements Identifiable {
    public enum LIMIT_STATE {
        NORMAL,
        VIOLATED,
        VIOLATED_DISABLED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Unique, so each job has at most one status row.
     */
    @Basic
    @Column(name = "JobId", nullable = false, unique = true)
    private Long jobId;

    @Basic
    @Column(name = "SocketState", nullable = false)
    private LIMIT_STATE socketState;

    /**
     * Has no nullable=false, so it stays null while the socket limit has no recorded violation.
     */
    @Column(name = "socketViolationDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime socketViolationDate;

    @Basic
    @Column(name = "VmState", nullable = false)
    private LIMIT_STATE vmState;

    @Column(name = "vmViolationDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime vmViolationDate;

    @Basic
    @Column(name = "ProtectedVmState", nullable = false)
    private LIMIT_STATE protectedVmState;
    @Column(name = "ProtectedVmViolationDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime protectedVmViolationDate;

    /**
     * Copies every field except id, so the target keeps its own database identity; other must not
     * be null.
     */
    public void copyFrom(LicensingJobStatus other) {
        this.jobId = other.getJobId();
        this.socketState = other.getSocketState();
        this.socketViolationDate = other.getSocketViolationDate();
        this.vmState = other.getVmState();
        this.vmViolationDate = other.getVmViolationDate();
        this.protectedVmState = other.getProtectedVmState();
        this.protectedVmViolationDate = other.getProtectedVmViolationDate();
    }

    /**
     * True once any of the three limits is VIOLATED_DISABLED; this throws NullPointerException if
     * any state is still null, as on a freshly constructed instance.
     */
    public boolean reachedTerminalState() {
        return socketState.equals(LIMIT_STATE.VIOLATED_DISABLED)
                || protectedVmState.equals(LIMIT_STATE.VIOLATED_DISABLED)
                || vmState.equals(LIMIT_STATE.VIOLATED_DISABLED);
    }

    /**
     * Looks only at socket and VM states and ignores the protected-VM state; for example, socket
     * NORMAL with VM VIOLATED gives true, and both NORMAL with protected VM VIOLATED gives false.
     */
    public boolean isInOffendingState() {
        return !(socketState == LIMIT_STATE.NORMAL && vmState == LIMIT_STATE.NORMAL);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Before the row is persisted, id is null and this returns the text "null".
        return String.valueOf(id);
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getJobId() {
        return jobId;
    }

    public LicensingJobStatus setJobId(Long jobId) {
        this.jobId = jobId;
        return this;
    }

    public LIMIT_STATE getSocketState() {
        return socketState;
    }

    public LicensingJobStatus setSocketState(LIMIT_STATE socketState) {
        this.socketState = socketState;
        return this;
    }

    public DateTime getSocketViolationDate() {
        return socketViolationDate;
    }

    public LicensingJobStatus setSocketViolationDate(DateTime violationDate) {
        this.socketViolationDate = violationDate;
        return this;
    }

    public LIMIT_STATE getVmState() {
        return vmState;
    }

    public LicensingJobStatus setVmState(LIMIT_STATE vmState) {
        this.vmState = vmState;
        return this;
    }

    public DateTime getVmViolationDate() {
        return vmViolationDate;
    }

    /**
     * Unlike the other setters, this one returns void, so it cannot be used in a setter chain.
     */
    public void setVmViolationDate(DateTime vmViolationDate) {
        this.vmViolationDate = vmViolationDate;
    }

    public LIMIT_STATE getProtectedVmState() {
        return protectedVmState;
    }

    public LicensingJobStatus setProtectedVmState(LIMIT_STATE protectedVmState) {
        this.protectedVmState = protectedVmState;
        return this;
    }

    public DateTime getProtectedVmViolationDate() {
        return protectedVmViolationDate;
    }

    public LicensingJobStatus setProtectedVmViolationDate(DateTime protectedVmViolationDate) {
        this.protectedVmViolationDate = protectedVmViolationDate;
        return this;
    }

}
