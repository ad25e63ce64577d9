/*
 * Persists one backup of a source item together with its repository, ordered savepoint chain,
 * counters and federated members, and adds null-safe accessors over its nullable columns. The
 * repository is mapped twice on the same column: as a writable eager association and as a
 * read-only id. setRepository keeps both in step, and getBackupRepositoryId falls back to the
 * association when the id is still unset. Child uuids live in one comma-joined text column and are
 * split into a fresh list on every read. Savepoints load oldest first, which getLastSavepoint
 * relies on by scanning from the end, and the tape helpers walk every savepoint's tape backups.
 */
package com.company.product.services.backup.object.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.model.TapeBackup;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A backup in a repository: the chain of savepoints of one source item (VM, vApp, mailbox, the
 * program itself...). Savepoints point back through their BackupObjectSavepointId column. A
 * backup in a federated repository lists the members that hold its savepoints. Enums are stored by
 * ordinal, so new constants go at the end.
 */
@Entity
@Table(name = "BackupObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class BackupObject implements Identifiable, Hierarchical, HasSavepoints {

    /**
     * Java field names of this entity, matching the declarations below.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_UUID = "uuid";
    public static final String FIELD_REPOSITORY = "repository";
    public static final String FIELD_HV_TYPE = "hvType";
    public static final String FIELD_SOURCE_TYPE = "sourceType";
    public static final String FIELD_JOB_UUID = "jobUuid";

    /**
     * Joins and splits childBackupObjectUuids, so a uuid that itself contained a comma would come
     * back as two entries.
     */
    private static final String UUID_SEPARATOR = ",";

    /**
     * What the backup holds. The plugin side has a constant of the same name for each one.
     */
    public enum SOURCE_TYPE {
        VM_BACKUP,
        SELF_BACKUP,
        OUTLOOK,
        OUTLOOK_OTHER,
        OUTLOOK_USER,
        ONE_DRIVE,
        SHARE_POINT,
        SHARE_POINT_GROUP,
        SHARE_POINT_PERSONAL,
        O365_GROUP,
        O365_TEAMS,
        VCLOUD_VAPP,
        VCLOUD_VM,
        FILE_LEVEL
    }

    /**
     * Why savepoints of a backup are removed; passed down to the plugin removal call and logged.
     */
    public enum REMOVE_ACTION {
        MANUALLY,
        BULK_REMOVE,
        OLD_SAVEPOINT,
        SCHEDULE_RETENTION,
        REMOVE_JOB,
        REMOVE_LAST_SAVEPOINT,
        REMOVE_PENDING_REMOVAL,
        VAPP_CLEAN_UP,
        REAL_TIME_REPLICATION_CLEAN_UP
    }

    /**
     * Generated by the database on insert, so it is null until the entity has been persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    @Basic
    @Column(name = "HvType", nullable = true)
    private CommonConstants.HvType hvType;

    @Basic
    @Column(name = "SourceType", nullable = true)
    private SOURCE_TYPE sourceType;

    /**
     * The writable mapping of BackupRepositoryId; backupRepositoryId below only reads the same
     * column.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "BackupRepositoryId", nullable = true)
    private BackupRepository repository;

    /**
     * Read-only view of the repository column, for queries and lookups that need only the id.
     */
    @Basic
    @Column(name = "BackupRepositoryId", nullable = true, insertable = false, updatable = false)
    private Long backupRepositoryId;

    @Basic
    @Column(name = "JobUuid", nullable = true)
    private String jobUuid;

    @Basic
    @Column(name = "JobName", nullable = true)
    private String jobName;

    @Basic
    @Column(name = "IsVmTemplate", nullable = true)
    private Boolean isVmTemplate;

    @Basic
    @Column(name = "IsChild", nullable = true)
    private Boolean isChild;

    /**
     * Uuids of the child backups (e.g. the VMs of a vApp backup), comma separated.
     */
    @Basic
    @Column(name = "ChildBackupObjectUuids", nullable = true, columnDefinition = "TEXT")
    private String childBackupObjectUuids;

    /**
     * A null column counts as NORMAL in getCondition and isAccessible.
     */
    @Basic
    @Column(name = "Condition", nullable = true)
    private CONDITION condition;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Every new backup gets an empty stats row, saved and deleted with it through the ALL cascade.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "BackupObjectStatsId", nullable = true)
    private BackupObjectStats stats = new BackupObjectStats();

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = true)
    private StateInfo stateInfo;

    /**
     * Savepoints carry the foreign key themselves. Taking one out of this list deletes its row on
     * flush because of orphanRemoval.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "BackupObjectSavepointId", nullable = true)
    @OrderBy("created ASC")
    private List<Savepoint> savepoints = new ArrayList<>();

    /**
     * There is no cascade here, so the listed repositories must already be persisted; only the
     * link rows are written.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "BackupObjectFederatedRepositoryMembers",
            joinColumns = @JoinColumn(name = "BackupObjectId", referencedColumnName = "Id"),
            inverseJoinColumns = @JoinColumn(name = "BackupRepositoryId", referencedColumnName = "Id"))
    private List<BackupRepository> federatedRepositoryMembers = new ArrayList<>();

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Also copies the id into the read-only field so lookups see it before a reload. If the
     * repository is not saved yet, its id is null and stays null here.
     */
    public BackupObject setRepository(BackupRepository repository) {
        this.repository = repository;
        this.backupRepositoryId = repository == null ? null : repository.getId();
        return this;
    }

    /**
     * Covers a repository whose id was null when it was set and was assigned later on persist. For
     * example, repository.getId() returns 5 while backupRepositoryId is still null, so 5 is
     * returned.
     */
    public Long getBackupRepositoryId() {
        if (backupRepositoryId == null && repository != null) {
            return repository.getId();
        }
        return backupRepositoryId;
    }

    /**
     * A null column reads as false.
     */
    public boolean isVmTemplate() {
        return Boolean.TRUE.equals(isVmTemplate);
    }

    /**
     * A null column reads as false.
     */
    public boolean isChild() {
        return Boolean.TRUE.equals(isChild);
    }

    /**
     * A null or empty list clears the column to null, and null or empty entries are dropped. For
     * example, ["a", null, "", "b"] is stored as "a,b". A list of only blank entries stores "",
     * which getChildBackupObjectUuidList also reads as no children.
     */
    public BackupObject setChildBackupObjectUuids(List<String> uuids) {
        this.childBackupObjectUuids = uuids == null || uuids.isEmpty() ? null
                : uuids.stream().filter(u -> u != null && !u.isEmpty()).collect(Collectors.joining(UUID_SEPARATOR));
        return this;
    }

    /**
     * The child uuids as a list; empty, never null, when the backup has no children.
     */
    public List<String> getChildBackupObjectUuidList() {
        // The returned list is a new copy, so changing it does not change the entity; pass it back
        // through setChildBackupObjectUuids to store it.
        if (childBackupObjectUuids == null || childBackupObjectUuids.isEmpty()) {
            return new ArrayList<>();
        }
        // For example, "a,b" becomes [a, b]; String.split drops trailing empty pieces, so "a,b,"
        // gives the same result.
        return new ArrayList<>(Arrays.asList(childBackupObjectUuids.split(UUID_SEPARATOR)));
    }

    /**
     * Hands back the live mapped list, so adding to it attaches savepoints that the cascade will
     * persist.
     */
    public List<Savepoint> getSavepoints() {
        if (savepoints == null) {
            savepoints = new ArrayList<>();
        }
        return savepoints;
    }

    public List<BackupRepository> getFederatedRepositoryMembers() {
        if (federatedRepositoryMembers == null) {
            federatedRepositoryMembers = new ArrayList<>();
        }
        return federatedRepositoryMembers;
    }

    public BackupObjectStats getStats() {
        if (stats == null) {
            stats = new BackupObjectStats();
        }
        return stats;
    }

    /**
     * The newest savepoint that is a recovery point, skipping copies left on federated members.
     */
    public Savepoint getLastSavepoint() {
        List<Savepoint> list = getSavepoints();
        // Scans from the end because the list is ordered by creation time ascending, so the first
        // match is the newest.
        for (int i = list.size() - 1; i >= 0; i--) {
            Savepoint sp = list.get(i);
            // A savepoint with no check state counts as a real recovery point. When every
            // savepoint is a federated redundant copy, or the list is empty, the method returns
            // null.
            if (sp.getCheckState() == null || !sp.getCheckState().isFederatedRedundantSavepoint()) {
                return sp;
            }
        }
        return null;
    }

    public String getLastSavepointUuid() {
        Savepoint sp = getLastSavepoint();
        return sp == null ? null : sp.getUuid();
    }

    /**
     * Only backups of AWS instances record which disk is the root disk.
     */
    public boolean supportsRootDisk() {
        return hvType == CommonConstants.HvType.AWS;
    }

    public boolean hasRootDisk() {
        // Only the newest real savepoint decides, so older savepoints with a root disk do not
        // count.
        Savepoint sp = getLastSavepoint();
        return sp != null && sp.hasRootDisk();
    }

    /**
     * Bytes written to tape for all savepoints of this backup.
     */
    public Long getTotalTapeSavepointConsumedSize() {
        // Savepoints without tape backups and tape backups with a null size are skipped. With none
        // at all, the result is 0, not null.
        long total = 0;
        for (Savepoint sp : getSavepoints()) {
            if (sp.getTapeBackups() == null) {
                continue;
            }
            for (TapeBackup tb : sp.getTapeBackups()) {
                if (tb.getConsumedSize() != null) {
                    total += tb.getConsumedSize();
                }
            }
        }
        return total;
    }

    /**
     * True when a tape part of this backup on the given cartridge can still be read.
     */
    public boolean isAccessibleBoInTape(Identifiable cartridge) {
        if (cartridge == null) {
            return false;
        }
        for (Savepoint sp : getSavepoints()) {
            if (sp.getTapeBackups() == null) {
                continue;
            }
            for (TapeBackup tb : sp.getTapeBackups()) {
                // Requires a non-null cartridge id equal to the tape backup's cartridge id, and
                // that tape part must not be marked inaccessible. One matching part is enough.
                if (tb.getTapeCartridge() != null && cartridge.getId() != null
                        && cartridge.getId().equals(tb.getTapeCartridge().getId()) && !tb.isInaccessible()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Hierarchical getParent() {
        // The repository is the parent in the hierarchy; it is null when the backup has no
        // repository.
        return repository;
    }

    @Override
    public boolean isAccessible() {
        // Any condition other than NORMAL, when set, makes the backup inaccessible.
        return condition == null || condition == CONDITION.NORMAL;
    }

    @Override
    public CONDITION getCondition() {
        // Reports null as NORMAL without writing NORMAL back to the column.
        return condition == null ? CONDITION.NORMAL : condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        // Storing null is allowed and reads back as NORMAL.
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Uses getBackupRepositoryId so the id shows before a reload; it does not touch the lazy
        // collections, so printing loads nothing.
        return "BackupObject{id=" + id + ", uuid='" + uuid + "', name='" + name + "', hvType=" + hvType
                + ", sourceType=" + sourceType + ", repositoryId=" + getBackupRepositoryId() + '}';
    }
}
