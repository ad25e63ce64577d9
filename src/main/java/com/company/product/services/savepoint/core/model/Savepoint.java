package com.company.product.services.savepoint.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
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
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A recovery point (savepoint) of a backup object, or of an inventory item that keeps its own
 * savepoints (AMI, EC2 instance, vApp, Nutanix/Proxmox VM). The owner is recorded in one of the
 * *SavepointId / *Id columns; for backups in a repository it is backupObjectSavepointId. Savepoints
 * of a federated repository also record the member that physically holds them (actualRepositoryId).
 * Enums are stored by ordinal, so new constants go at the end.
 */
@Entity
@Table(name = "Savepoints")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Savepoint implements IdentifiableUuid, Hierarchical {

    public static final String FIELD_ID = "id";
    public static final String FIELD_UUID = "uuid";
    public static final String FIELD_BACKUP_OBJECT_SAVEPOINT_ID = "backupObjectSavepointId";
    public static final String FIELD_ACTUAL_REPOSITORY_ID = "actualRepositoryId";
    public static final String FIELD_CREATED = "created";

    public enum TYPE {
        FULL,
        INCREMENTAL
    }

    /**
     * Result of the last integrity check (VERIFIED: the last verification found it healthy).
     * FEDERATED_REDUNDANT marks a copy left on a federated
     * member after the backup was migrated to another member; it is not a recovery point.
     * DUPLICATED: the repository holds the recovery point twice; ORPHANED: its backup chain is
     * broken (a point it depends on is gone); MIGRATE_PENDING: it waits to be moved to another
     * federated member. None of these can be recovered from. Stored by ordinal: new states go last.
     */
    public enum CHECK_STATE {
        NEUTRAL,
        VERIFIED,
        CORRUPTED,
        NOT_FOUND,
        FEDERATED_REDUNDANT,
        DUPLICATED,
        ORPHANED,
        MIGRATE_PENDING;

        private static final List<CHECK_STATE> FEDERATED_REPOSITORY_INVALID_STATES =
                Collections.unmodifiableList(Collections.singletonList(FEDERATED_REDUNDANT));

        public static List<CHECK_STATE> getFederatedRepositoryInvalidStates() {
            return FEDERATED_REPOSITORY_INVALID_STATES;
        }

        public boolean isFederatedRedundantSavepoint() {
            return this == FEDERATED_REDUNDANT;
        }
    }

    /**
     * REMOVED marks a savepoint whose removal was requested but whose data has not been destroyed
     * yet (pending removal).
     */
    public enum REMOVAL_STATE {
        NEUTRAL,
        REMOVED
    }

    /**
     * Stored by ordinal: 0 = use job retention, 1 = keep forever, 2 = protect until the expiration
     * date.
     */
    public enum PROTECTED_POLICY {
        USE_JOB_RETENTION,
        KEEP_FOREVER,
        PROTECT_UNTIL
    }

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
    @Column(name = "Description", nullable = true, columnDefinition = "TEXT")
    private String description;

    @Basic
    @Column(name = "Type", nullable = true)
    private TYPE type;

    @Basic
    @Column(name = "PreviousUuid", nullable = true)
    private String previousUuid;

    @Basic
    @Column(name = "OriginalId", nullable = true)
    private String originalId;

    @Basic
    @Column(name = "InternalSavepointIdentifier", nullable = true)
    private String internalSavepointIdentifier;

    @Column(name = "Created")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    @Column(name = "Checked")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime checked;

    @Basic
    @Column(name = "CheckState", nullable = true)
    private CHECK_STATE checkState;

    @Basic
    @Column(name = "RemovalState", nullable = true)
    private REMOVAL_STATE removalState;

    @Basic
    @Column(name = "ProtectedPolicy", nullable = true)
    private PROTECTED_POLICY protectedPolicy;

    @Basic
    @Column(name = "UseJobRetention", nullable = true)
    private Boolean useJobRetention;

    @Column(name = "ExpirationDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime expirationDate;

    /**
     * End of the immutability (object lock) period of the savepoint's data, if the repository keeps
     * it immutable.
     */
    @Column(name = "ImmutableExpired")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime immutableExpired;

    @Basic
    @Column(name = "ScheduleName", nullable = true)
    private String scheduleName;

    /**
     * Space taken by this savepoint in the repository, in bytes.
     */
    @Basic
    @Column(name = "Consumed", nullable = true)
    private Long consumed;

    /**
     * Logical size of the backed up source, in bytes.
     */
    @Basic
    @Column(name = "FullSize", nullable = true)
    private Long fullSize;

    @Basic
    @Column(name = "HwVersion", nullable = true)
    private Long hwVersion;

    @Basic
    @Column(name = "HwUuid", nullable = true)
    private String hwUuid;

    @Basic
    @Column(name = "Metadata", nullable = true, columnDefinition = "TEXT")
    private String metadata;

    @Basic
    @Column(name = "Statistics", nullable = true, columnDefinition = "TEXT")
    private String statistics;

    @Basic
    @Column(name = "BackupObjectSavepointId", nullable = true)
    private Long backupObjectSavepointId;

    @Basic
    @Column(name = "ActualRepositoryId", nullable = true)
    private Long actualRepositoryId;

    @Basic
    @Column(name = "FederatedRepositoryId", nullable = true)
    private Long federatedRepositoryId;

    @Basic
    @Column(name = "AmiId", nullable = true)
    private Long amiId;

    @Basic
    @Column(name = "Ec2InstanceId", nullable = true)
    private Long ec2InstanceId;

    @Basic
    @Column(name = "VmwareVmSavepointId", nullable = true)
    private Long vmwareVmSavepointId;

    @Basic
    @Column(name = "VcloudVmSavepointId", nullable = true)
    private Long vcloudVmSavepointId;

    @Basic
    @Column(name = "VcloudVappSavepointId", nullable = true)
    private Long vcloudVappSavepointId;

    @Basic
    @Column(name = "HypervVmSavepointId", nullable = true)
    private Long hypervVmSavepointId;

    @Basic
    @Column(name = "NutanixVmSavepointId", nullable = true)
    private Long nutanixVmSavepointId;

    @Basic
    @Column(name = "ProxmoxVmSavepointId", nullable = true)
    private Long proxmoxVmSavepointId;

    @Basic
    @Column(name = "PhysicalMachineSavepointId", nullable = true)
    private Long physicalMachineSavepointId;

    @OneToMany(mappedBy = "savepoint", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id ASC")
    private List<Disk> virtualDisks = new ArrayList<>();

    @OneToMany(mappedBy = "savepoint", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id ASC")
    private List<Nic> virtualNics = new ArrayList<>();

    @OneToMany(mappedBy = TapeBackup.FIELD_SAVEPOINT, fetch = FetchType.LAZY)
    @OrderBy("id ASC")
    private List<TapeBackup> tapeBackups = new ArrayList<>();

    /**
     * The encryption options row refers to the savepoint by its id (SavepointEncryptionOptions
     * .savepointId); this reference is kept for the current unit of work only.
     */
    @Transient
    private SavepointEncryptionOptions savepointEncryptionOptions;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isFullSavepoint() {
        return type == TYPE.FULL;
    }

    public boolean isCorrupted() {
        return checkState == CHECK_STATE.CORRUPTED;
    }

    public boolean isNotFound() {
        return checkState == CHECK_STATE.NOT_FOUND;
    }

    public boolean isPendingRemoval() {
        return removalState == REMOVAL_STATE.REMOVED;
    }

    /**
     * Usable for recovery: found, not corrupted, not a federated leftover and not pending removal.
     */
    public boolean isAvailable() {
        return !isPendingRemoval() && (checkState == null || checkState == CHECK_STATE.NEUTRAL
                || checkState == CHECK_STATE.VERIFIED);
    }

    public boolean isFederatedRepositorySavepoint() {
        return federatedRepositoryId != null;
    }

    /**
     * A savepoint without an explicit policy follows the job retention, as does one whose policy is
     * USE_JOB_RETENTION.
     */
    public boolean followsJobRetention() {
        return protectedPolicy == null || protectedPolicy == PROTECTED_POLICY.USE_JOB_RETENTION;
    }

    /**
     * Expired when it has an expiration date that is not after the reference time and it is not
     * kept forever.
     */
    public boolean isSavepointExpired(DateTime reference) {
        if (protectedPolicy == PROTECTED_POLICY.KEEP_FOREVER || expirationDate == null || reference == null) {
            return false;
        }
        return !expirationDate.isAfter(reference);
    }

    /**
     * Protected when kept forever, or protected until a date still after the reference time.
     */
    public boolean isSavepointProtected(DateTime reference) {
        if (protectedPolicy == PROTECTED_POLICY.KEEP_FOREVER) {
            return true;
        }
        if (protectedPolicy == PROTECTED_POLICY.PROTECT_UNTIL) {
            return expirationDate == null || reference == null || expirationDate.isAfter(reference);
        }
        return false;
    }

    public boolean hasRootDisk() {
        if (virtualDisks != null) {
            for (Disk disk : virtualDisks) {
                if (Boolean.TRUE.equals(disk.getIsRoot())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tape parts of this savepoint that form its last complete chain on tape, in written order: the
     * parts from the one after the previous last part up to the latest last part. A savepoint on a
     * single cartridge gives that one tape backup.
     */
    public LinkedList<TapeBackup> getLinkedTapeBackups() {
        LinkedList<TapeBackup> result = new LinkedList<>();
        if (tapeBackups == null || tapeBackups.isEmpty()) {
            return result;
        }
        int end = -1;
        for (int i = tapeBackups.size() - 1; i >= 0; i--) {
            if (tapeBackups.get(i).isLastPartial()) {
                end = i;
                break;
            }
        }
        if (end < 0) {
            return result;
        }
        result.addFirst(tapeBackups.get(end));
        if (tapeBackups.get(end).isFullyPart()) {
            return result;
        }
        for (int i = end - 1; i >= 0; i--) {
            TapeBackup part = tapeBackups.get(i);
            if (part.isLastPartial()) {
                break;
            }
            result.addFirst(part);
        }
        return result;
    }

    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return checkState != CHECK_STATE.NOT_FOUND;
    }

    @Override
    public CONDITION getCondition() {
        return checkState == CHECK_STATE.NOT_FOUND ? CONDITION.NOT_FOUND : CONDITION.NORMAL;
    }

    @Override
    public void setCondition(CONDITION condition) {
        if (condition == CONDITION.NOT_FOUND) {
            this.checkState = CHECK_STATE.NOT_FOUND;
        } else if (checkState == CHECK_STATE.NOT_FOUND) {
            this.checkState = CHECK_STATE.NEUTRAL;
        }
    }

    public String toShortString() {
        return "Savepoint{id=" + id + ", uuid='" + uuid + "', created=" + created + ", type=" + type + '}';
    }

    /**
     * Compact form for retention logs: identity, time, type and the state that decides removal.
     */
    public String toString2() {
        return "{id=" + id + ", uuid=" + uuid + ", name=" + name + ", created=" + created + ", type=" + type
                + ", checkState=" + checkState + ", removalState=" + removalState
                + ", protectedPolicy=" + protectedPolicy + ", expirationDate=" + expirationDate
                + ", immutableExpired=" + immutableExpired + ", boId=" + backupObjectSavepointId
                + ", actualRepositoryId=" + actualRepositoryId + '}';
    }

    @Override
    public String toString() {
        return "Savepoint{" +
                "id=" + id +
                ", uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", created=" + created +
                ", checkState=" + checkState +
                ", removalState=" + removalState +
                ", protectedPolicy=" + protectedPolicy +
                ", expirationDate=" + expirationDate +
                ", backupObjectSavepointId=" + backupObjectSavepointId +
                ", actualRepositoryId=" + actualRepositoryId +
                ", federatedRepositoryId=" + federatedRepositoryId +
                '}';
    }
}
