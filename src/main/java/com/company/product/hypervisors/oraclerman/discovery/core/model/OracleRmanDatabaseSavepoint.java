/*
 * Persistent record of one RMAN backup savepoint of a database, many per database. It stores the
 * backup kind, status, device, level, SCN and times. Its uuid is derived from the name and SCN
 * rather than stored. It is full only when its level is 0. As a hierarchy leaf under its database,
 * it is always accessible with a fixed NORMAL condition that cannot be changed.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.HasCreateDate;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "OracleRmanDatabaseSavepoint")
@Table(name = "oraclerman_Databases_Savepoints")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OracleRmanDatabaseSavepoint implements Identifiable, IdentifiableUuid, Hierarchical, HasCreateDate {

    public enum BACKUP_TYPE {
        UNKNOWN, FULL, INCREMENTAL_DIFFERENTIAL, INCREMENTAL_CUMULATIVE
    }

    public enum STATUS {
        UNKNOWN, AVAILABLE
    }

    public enum DEVICE_TYPE {
        UNKNOWN, DISK, TAPE
    }

    /**
     * Matches the name of the added field, for code that queries or sorts by it.
     */
    public static final String FIELD_ADDED = "added";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "BackupType", nullable = false)
    private BACKUP_TYPE backupType;

    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Basic
    @Column(name = "DeviceType", nullable = false)
    private DEVICE_TYPE deviceType;

    /**
     * Owning side of OracleRmanDatabase.savepoints, which is mapped by this field. Setting it is
     * what links the row to its database.
     */
    @ManyToOne
    @JoinColumn(name = "OracleRmanDatabaseId", nullable = false)
    private OracleRmanDatabase database;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Key", nullable = false)
    private String key;

    /**
     * The only nullable numeric column. A null level makes isFullSavepoint false.
     */
    @Basic
    @Column(name = "Level", nullable = true)
    private Integer level;

    @Basic
    @Column(name = "Compressed", nullable = false)
    private Boolean compressed;

    @Basic
    @Column(name = "Scn", nullable = false)
    private Long scn;

    /**
     * Drives the newest-first ordering of the parent database's savepoint list and is also
     * returned as the creation date.
     */
    @Column(name = "ScnTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime scnTime;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public OracleRmanDatabaseSavepoint setId(Long id) {
        this.id = id;
        return this;
    }

    public BACKUP_TYPE getBackupType() {
        return backupType;
    }

    public OracleRmanDatabaseSavepoint setBackupType(BACKUP_TYPE backupType) {
        this.backupType = backupType;
        return this;
    }

    public STATUS getStatus() {
        return status;
    }

    public OracleRmanDatabaseSavepoint setStatus(STATUS status) {
        this.status = status;
        return this;
    }

    public DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    public OracleRmanDatabaseSavepoint setDeviceType(DEVICE_TYPE deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public OracleRmanDatabase getDatabase() {
        return database;
    }

    public OracleRmanDatabaseSavepoint setDatabase(OracleRmanDatabase database) {
        this.database = database;
        return this;
    }

    public OracleRmanDatabaseSavepoint setName(String name) {
        this.name = name;
        return this;
    }

    public String getKey() {
        return key;
    }

    public OracleRmanDatabaseSavepoint setKey(String key) {
        this.key = key;
        return this;
    }

    public Integer getLevel() {
        return level;
    }

    public OracleRmanDatabaseSavepoint setLevel(Integer level) {
        this.level = level;
        return this;
    }

    public Boolean getCompressed() {
        return compressed;
    }

    public OracleRmanDatabaseSavepoint setCompressed(Boolean compressed) {
        this.compressed = compressed;
        return this;
    }

    public Long getScn() {
        return scn;
    }

    public OracleRmanDatabaseSavepoint setScn(Long scn) {
        this.scn = scn;
        return this;
    }

    public DateTime getScnTime() {
        return scnTime;
    }

    public OracleRmanDatabaseSavepoint setScnTime(DateTime scnTime) {
        this.scnTime = scnTime;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public OracleRmanDatabaseSavepoint setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public OracleRmanDatabaseSavepoint setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public OracleRmanDatabaseSavepoint setSize(Long size) {
        this.size = size;
        return this;
    }

    /**
     * Only level 0 counts as full; backupType is not consulted. Integer.valueOf(0).equals returns
     * false for null or 1, so an incremental level 1 savepoint or one with no level is not full.
     */
    public boolean isFullSavepoint() {
        return Integer.valueOf(0).equals(getLevel());
    }

    @Override
    public Hierarchical getParent() {
        return database;
    }

    @Override
    public boolean isAccessible() {
        // Savepoints carry no state of their own: they are always accessible and always NORMAL.
        return true;
    }

    @Override
    public CONDITION getCondition() {
        return Hierarchical.CONDITION.NORMAL;
    }

    @Override
    public void setCondition(CONDITION condition) {
        // Throws FeatureNotSupportedException on every call, so generic code must not try to
        // change a savepoint's condition.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getUuid() {
        // Built on each call from name and SCN. Name bk1 with SCN 12345 gives bk1_12345. Two
        // savepoints with the same name and SCN share a uuid, and null parts appear as the text
        // null.
        return getName() + "_" + getScn();
    }

    @Override
    public DateTime getCreated() {
        // The creation date is the SCN time, not the added time when the row was recorded.
        return scnTime;
    }

}
