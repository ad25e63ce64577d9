/*
 * Holds one persisted snapshot of a backup repository's space and content figures, with fluent
 * setters that return the instance so calls can be chained. Setters for capacity, free space,
 * allocated, consumed and the two ratios turn a null argument into zero; the rest store what they
 * are given. cloneInstance and updateItem both go through the private update, which copies every
 * field but id through those setters, so the null-to-zero rule also applies to copies. Two checks
 * test free space against a share of capacity or an absolute byte count.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.utils.NumberUtils;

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

/**
 * Field access means Hibernate fills fields directly when loading, so the setters' null-to-zero
 * rules apply only to values set from code, not to rows read from the table; READ_WRITE lets
 * instances live in Hibernate's second-level cache.
 */
@Entity
@Table(name = "BackupRepositoryStats")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackupRepositoryStats {

    /**
     * Assigned by the database identity column on insert, so a new instance has a null id until it
     * is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Capacity", nullable = false)
    private Long capacity;

    @Basic
    @Column(name = "FreeSpace", nullable = false)
    private Long freeSpace;

    @Basic
    @Column(name = "Allocated", nullable = false)
    private Long allocated;

    @Basic
    @Column(name = "Consumed", nullable = false)
    private Long consumed;

    @Basic
    @Column(name = "LogicalSize")
    private Long logicalSize;

    @Basic
    @Column(name = "DeduplicationRatio", nullable = false)
    private Integer deduplicationRatio;

    @Basic
    @Column(name = "CompressionRatio", nullable = false)
    private Integer compressionRatio;

    /**
     * Starts at 0 for a new instance, but setBackupCount stores null as given, so update can still
     * leave this null.
     */
    @Basic
    @Column(name = "BackupCount", nullable = false)
    private Long backupCount = 0L;

    @Basic
    @Column(name = "ObjectLockSupported", nullable = false)
    private Boolean objectLockSupported;

    @Column(name = "RepositoryTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime repositoryTime;

    @Column(name = "UpdatedRepositoryTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updatedRepositoryTime;

    @Basic
    @Column(name = "CorruptedSavepointCountBeforeSpaceReclaimRepair", nullable = true)
    private Long corruptedSavepointCountBeforeSpaceReclaimRepair;

    public Long getAllocated() {
        return allocated;
    }

    public BackupRepositoryStats setAllocated(Long allocated) {
        // The column is non-nullable, so null becomes 0; the int literal is widened to long and
        // boxed, e.g. setAllocated(null) leaves getAllocated() at 0L.
        this.allocated = (allocated == null) ? 0 : allocated;
        return this;
    }

    public Integer getDeduplicationRatio() {
        return deduplicationRatio;
    }

    public BackupRepositoryStats setDeduplicationRatio(Integer deduplicationRatio) {
        // Same null-to-zero rule for the Integer ratio columns, here and in setCompressionRatio.
        this.deduplicationRatio = (deduplicationRatio == null) ? 0 : deduplicationRatio;
        return this;
    }

    public Integer getCompressionRatio() {
        return compressionRatio;
    }

    public BackupRepositoryStats setCompressionRatio(Integer compressionRatio) {
        this.compressionRatio = (compressionRatio == null) ? 0 : compressionRatio;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCapacity() {
        return capacity;
    }

    public BackupRepositoryStats setCapacity(Long capacity) {
        this.capacity = (capacity == null) ? 0 : capacity;
        return this;
    }

    public Long getFreeSpace() {
        return freeSpace;
    }

    public BackupRepositoryStats setFreeSpace(Long freeSpace) {
        this.freeSpace = (freeSpace == null) ? 0 : freeSpace;
        return this;
    }

    public Long getBackupCount() {
        return backupCount;
    }

    public BackupRepositoryStats setBackupCount(Long backupCount) {
        // Unlike the size setters there is no null guard, so null passes through to a non-nullable
        // column.
        this.backupCount = backupCount;
        return this;
    }

    public Long getConsumed() {
        return consumed;
    }

    public BackupRepositoryStats setConsumed(Long consumed) {
        this.consumed = (consumed == null) ? 0 : consumed;
        return this;
    }

    public Long getLogicalSize() {
        return logicalSize;
    }

    public BackupRepositoryStats setLogicalSize(Long logicalSize) {
        // LogicalSize is a nullable column, so null is kept as "unknown".
        this.logicalSize = logicalSize;
        return this;
    }

    public Boolean getObjectLockSupported() {
        return objectLockSupported;
    }

    public BackupRepositoryStats setObjectLockSupported(Boolean objectLockSupported) {
        this.objectLockSupported = objectLockSupported;
        return this;
    }

    public DateTime getRepositoryTime() {
        return repositoryTime;
    }

    public BackupRepositoryStats setRepositoryTime(DateTime repositoryTime) {
        this.repositoryTime = repositoryTime;
        return this;
    }

    public DateTime getUpdatedRepositoryTime() {
        return updatedRepositoryTime;
    }

    public BackupRepositoryStats setUpdatedRepositoryTime(DateTime updatedRepositoryTime) {
        this.updatedRepositoryTime = updatedRepositoryTime;
        return this;
    }

    public Long getCorruptedSavepointCountBeforeSpaceReclaimRepair() {
        return corruptedSavepointCountBeforeSpaceReclaimRepair;
    }

    public BackupRepositoryStats setCorruptedSavepointCountBeforeSpaceReclaimRepair(Long corruptedSavepointCountBeforeSpaceReclaimRepair) {
        this.corruptedSavepointCountBeforeSpaceReclaimRepair = corruptedSavepointCountBeforeSpaceReclaimRepair;
        return this;
    }

    public boolean isFreeLowerPercent(int percent) {
        // Unknown free space, unknown capacity or zero capacity answers false, so
        // NumberUtils.percent is only reached with a non-zero capacity; e.g. capacity 0 with
        // freeSpace 0 still gives false.
        if (capacity == null || freeSpace == null || capacity == 0)
            return false;
        int freeSpacePercent = NumberUtils.percent(freeSpace, capacity);
        // Strict comparison: a computed share equal to percent is not reported as low.
        return freeSpacePercent < percent;
    }

    public boolean isFreeLowerAbs(long bytes) {
        // Strict comparison, e.g. freeSpace 500 with bytes 1000 gives true, with bytes 500 gives
        // false; unknown free space falls through to false.
        if (freeSpace != null)
            return freeSpace < bytes;
        return false;
    }

    public BackupRepositoryStats cloneInstance() {
        // The copy starts from a fresh instance, so its id stays null and persisting it would
        // insert a new row rather than touch this one.
        BackupRepositoryStats clone = new BackupRepositoryStats();
        clone.update(this);
        return clone;
    }

    public BackupRepositoryStats updateItem(BackupRepositoryStats newItem) {
        // Overwrites this instance's values from newItem while keeping its own id, then returns
        // this for chaining.
        update(newItem);
        return this;
    }

    private void update(BackupRepositoryStats newItem) {
        // Goes through the setters, so a null capacity, free space, allocated, consumed or ratio
        // on newItem arrives here as 0, while the remaining fields copy nulls as they are; newItem
        // itself must be non-null.
        setAllocated(newItem.getAllocated())
                .setBackupCount(newItem.getBackupCount())
                .setCapacity(newItem.getCapacity())
                .setCompressionRatio(newItem.getCompressionRatio())
                .setConsumed(newItem.getConsumed())
                .setLogicalSize(newItem.getLogicalSize())
                .setDeduplicationRatio(newItem.getDeduplicationRatio())
                .setObjectLockSupported(newItem.getObjectLockSupported())
                .setRepositoryTime(newItem.getRepositoryTime())
                .setUpdatedRepositoryTime(newItem.getUpdatedRepositoryTime())
                .setFreeSpace(newItem.getFreeSpace())
                .setCorruptedSavepointCountBeforeSpaceReclaimRepair(newItem.getCorruptedSavepointCountBeforeSpaceReclaimRepair());
    }
}
