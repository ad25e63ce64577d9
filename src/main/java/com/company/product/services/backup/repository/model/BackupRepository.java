/*
 * Persists a backup repository as a JPA entity and answers storage, state and immutability
 * questions about it. Most editable settings are held twice, as a current field and a Desired
 * field. Edits are staged in the Desired fields, and areCriticalChanges and isLocationChanged
 * compare the two sides. applyEditChanges promotes Desired to current, rollbackEditChanges copies
 * current back over Desired, and each also forwards to maintenanceInfo. Size and ratio figures
 * come from the attached stats row and fall back to zero without it, while state, pending-change
 * and federation checks read the stateInfo row. Object-lock support is derived from the TYPE, the
 * data storage type, the flag on the matching bucket or container, and the stats row.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;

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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means Hibernate reads and writes the fields directly, so the hand-written getters
 * below affect only Java callers, not persistence. Lombok generates the remaining getters and
 * setters. chain = true makes each setter return this, which the long setter chains in
 * applyEditChanges, rollbackEditChanges and update depend on. Rows are kept in the Hibernate
 * second-level cache with READ_WRITE concurrency.
 */
@Entity
@Table(name = "BackupRepositories")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class BackupRepository implements Storage, Hierarchical, StorageType, BackupObjectStorage, CanAssignToTenant {

	/**
	 * Property names as strings, each equal to a field name of this class, for use wherever a
	 * property must be named by string. TENANT_UUID_FIELD is a dotted path through the tenant
	 * association, and USER_NAME names the username field.
	 */
	public static final String TRANSPORTER_HOST_DESIRED_FIELD = "transporterHostDesired";
	public static final String TRANSPORTER_HOST_FIELD = "transporterHost";
	public static final String UUID_FIELD = "uuid";
	public static final String ID_FIELD = "id";
	public static final String DATA_STORAGE_TYPE_FIELD= "dataStorageType";
	public static final String TYPE_FIELD= "type";
	public static final String PATH_FIELD ="path";
	public static final String PATH_DESIRED_FIELD ="pathDesired";
	public static final String MASTER_TENANT_VID_FIELD = "masterTenantVid";
	public static final String TENANT_FIELD = "tenant";
	public static final String TENANT_UUID_FIELD = "tenant.uuid";
	public static final String USER_NAME = "username";
	public static final String FEDERATED_REPOSITORY_ID_FIELD = "federatedRepositoryId";

	/**
	 * Generated by the database identity column, so it stays null on a new instance, including one
	 * made by cloneInstance, until the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * Nullable; isNew treats null or an empty string here as a repository not yet created, and
	 * update copies it from the source.
	 */
	@Basic
	@Column(name ="uuid", nullable = true)
	private String uuid;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	/**
	 * Every field ending in Desired holds a staged edit that applyEditChanges makes current and
	 * rollbackEditChanges resets to the current value.
	 */
	@Basic
	@Column(name = "NameDesired", nullable = false)
	private String nameDesired;

	@Basic
	@Column(name = "dataStorageType", nullable = false)
	private DATA_STORAGE_TYPE dataStorageType;

	@Basic
	@Column(name = "type", nullable = false)
	private TYPE type;

	@Basic
	@Column(name = "TypeDesired", nullable = false)
	private TYPE typeDesired;

	/**
	 * Separate from type: isFederatedRepository checks TYPE.FEDERATED in type, not this field.
	 * Within this class only update writes it; it is never staged or applied.
	 */
	@Basic
	@Column(name = "RepositoryType", nullable = false)
	private REPOSITORY_TYPE repositoryType;

	@Basic
	@Column(name = "path", nullable = false)
	private String path;

	@Basic
	@Column(name = "pathDesired", nullable = false)
	private String pathDesired;

	@Basic
	@Column(name = "username", nullable = true)
	private String username;

	@Basic
	@Column(name = "UsernameDesired", nullable = true)
	private String usernameDesired;

	@Basic
	@Column(name = "Password", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String password;

	@Basic
	@Column(name = "PasswordDesired", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String passwordDesired;

	@Basic
	@Column(name = "AdvancedMountOptions", nullable = true)
	private String advancedMountOptions;

	@Basic
	@Column(name = "AdvancedMountOptionsDesired", nullable = true)
	private String advancedMountOptionsDesired;

	/**
	 * Loaded eagerly. A difference from transporterHostDesired counts both as a critical change
	 * and as a location change.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "RemoteNodeId", nullable = true)
	private TransporterHost transporterHost;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "RemoteNodeDesiredId", nullable = true)
	private TransporterHost transporterHostDesired;

	@Basic
	@Column(name = "Compression", nullable = false)
	private COMPRESSION compression;

	@Basic
	@Column(name = "Deduplication", nullable = false)
	private Boolean deduplication;

	@Basic
	@Column(name = "Encryption", nullable = false)
	private Boolean encryption;

	@Basic
	@Column(name = "EncryptionPassword", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String encryptionPassword;

	/**
	 * The columnDefinition DDL caps the text at 1024 characters and gives it an empty-string
	 * default when the schema is generated from this mapping.
	 */
	@Basic
	@Column(name = "Description", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
	private String description;

	@Basic
	@Column(name = "DescriptionDesired", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
	private String descriptionDesired;

	@Basic
	@Column(name = "PreventModification", nullable = false)
	private Boolean preventModification;

	/**
	 * Optional stats row, cascaded and loaded eagerly. Every size and ratio getter returns 0 when
	 * it is null, except getLogicalSize, which returns null. The object-lock checks treat a null
	 * row as unsupported.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "BackupRepositoryStatsId", nullable = true)
	private BackupRepositoryStats stats;

	/**
	 * Required state row. getState, isOnline and the pending-change checks dereference it without
	 * a null check, so it must be set before they are called.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "StateInfoId", nullable = false)
	private StateInfo stateInfo;

	/**
	 * Cascaded maintenance settings. applyEditChanges and rollbackEditChanges call into it
	 * unconditionally, so it must be non-null when either runs.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "BackupRepositoryMaintenanceInfoId", nullable = true)
	private BackupRepositoryMaintenanceInfo maintenanceInfo;

	/**
	 * toString prints autoSize through volumeType only when type or typeDesired is AMAZON_EBS.
	 */
	@Basic
	@Column(name = "AutoSize", nullable = true)
	private Boolean autoSize;

	@Basic
	@Column(name = "AutoSizeDesired", nullable = true)
	private Boolean autoSizeDesired;

	@Basic
	@Column(name = "StorageSize", nullable = true)
	private Long storageSize;

	@Basic
	@Column(name = "StorageSizeDesired", nullable = true)
	private Long storageSizeDesired;

	@Basic
	@Column(name = "MinStorageSize", nullable = true)
	private Long minStorageSize;

	@Basic
	@Column(name = "MinStorageSizeDesired", nullable = true)
	private Long minStorageSizeDesired;

	/**
	 * chunkSize and volumeType have no Desired counterpart and change only through update or their
	 * own setters.
	 */
	@Basic
	@Column(name = "ChunkSize", nullable = true)
	private Long chunkSize;

	@Basic
	@Column(name = "VolumeType", nullable = true)
	private String volumeType;

	/**
	 * Only one bucket family is read for a given type: bucket for AMAZON_S3, wasabiBucket for
	 * WASABI, backblazeBucket for BACKBLAZE and s3CompatibleBucket for S3_COMPATIBLE, as chosen by
	 * getBucketName and the object-lock check. update and cloneInstance leave all of them
	 * untouched.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "BucketId", nullable = true)
	private Bucket bucket;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "BucketIdDesired", nullable = true)
	private Bucket bucketDesired;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "WasabiBucketId", nullable = true)
	private WasabiBucket wasabiBucket;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "WasabiBucketIdDesired", nullable = true)
	private WasabiBucket wasabiBucketDesired;

	/**
	 * isAzureBlobImmutableObjectLockSupported reads the object-lock flag of this container.
	 * toString prints it with msTenantId only when the current type is AZURE_BLOB.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "ContainerId", nullable = true)
	private AzureBlobContainer container;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "ContainerIdDesired", nullable = true)
	private AzureBlobContainer containerDesired;

	@Basic
    @Column(name = "MsTenantId", nullable = true)
	private String msTenantId;

	@Basic
    @Column(name = "MsTenantIdDesired", nullable = true)
	private String msTenantIdDesired;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "BackblazeBucketId", nullable = true)
	private BackblazeBucket backblazeBucket;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "BackblazeBucketIdDesired", nullable = true)
	private BackblazeBucket backblazeBucketDesired;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "S3CompatibleBucketId", nullable = true)
	private S3CompatibleBucket s3CompatibleBucket;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "S3CompatibleBucketIdDesired", nullable = true)
	private S3CompatibleBucket s3CompatibleBucketDesired;

	/**
	 * These S3 transfer settings have no Desired counterpart. update copies them, while
	 * applyEditChanges and rollbackEditChanges leave them alone.
	 */
	@Basic
	@Column(name = "S3UploadChunkSizeInMb", nullable = true)
	private Integer s3UploadChunkSizeInMb;

	@Basic
	@Column(name = "S3DownloadChunkSizeInKb", nullable = true)
	private Integer s3DownloadChunkSizeInKb;

	@Basic
	@Column(name = "S3UseCaCertificate", nullable = true)
	private Boolean s3UseCaCertificate;

	@Basic
	@Column(name = "s3MinRetryDelayInSecond", nullable = true)
	private Integer s3MinRetryDelayInSecond;

	@Basic
	@Column(name = "s3MaxRetryCount", nullable = true)
	private Integer s3MaxRetryCount;

	@Basic
	@Column(name = "DeviceType", nullable = true)
	private DEVICE_TYPE deviceType;

	/**
	 * Compared in areCriticalChanges. For deduplication appliances, TYPE.supportsLocalObjectLock
	 * also requires it to be true.
	 */
	@Basic
	@Column(name = "backupImmutabilitySupport", nullable = true)
	private Boolean backupImmutabilitySupport;

	@Basic
	@Column(name = "backupImmutabilitySupportDesired", nullable = true)
	private Boolean backupImmutabilitySupportDesired;

	@Basic
	@Column(name = "DeviceTypeDesired", nullable = true)
	private DEVICE_TYPE deviceTypeDesired;

	@Basic
	@Column(name = "ConnectionType", nullable = true)
	private CONNECTION_TYPE connectionType;

	@Basic
	@Column(name = "ConnectionTypeDesired", nullable = true)
	private CONNECTION_TYPE connectionTypeDesired;

	@Basic
	@Column(name = "ServerName", nullable = true)
	private String serverName;

	@Basic
	@Column(name = "ServerNameDesired", nullable = true)
	private String serverNameDesired;

	@Basic
	@Column(name = "CofcIdentifier", nullable = true)
	private String cofcIdentifier;

	@Basic
	@Column(name = "CofcIdentifierDesired", nullable = true)
	private String cofcIdentifierDesired;

	@Basic
	@Column(name = "CatalystStoreName", nullable = true)
	private String catalystStoreName;

	@Basic
	@Column(name = "CatalystStoreNameDesired", nullable = true)
	private String catalystStoreNameDesired;

	@Basic
	@Column(name = "RunUnderElevatedPrivileges", nullable = false)
	private Boolean runUnderElevatedPrivileges;

	@Basic
	@Column(name = "RunUnderElevatedPrivilegesDesired", nullable = false)
	private Boolean runUnderElevatedPrivilegesDesired;

	/**
	 * cloneInstance sets added to the current time, and update does not copy it, unlike updated
	 * and viewed.
	 */
	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Column(name = "Viewed")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime viewed;

	/**
	 * Lazily loaded through the TenantRepositoryReferences join table rather than a column on this
	 * table; update and cloneInstance do not copy it.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinTable(name = "TenantRepositoryReferences",
			joinColumns = @JoinColumn(name = "BackupRepositoryId", referencedColumnName = "Id"),
			inverseJoinColumns = @JoinColumn(name = "TenantId", referencedColumnName = "Id"))
	private Tenant tenant;

	/**
	 * A non-null value marks the repository as allocated for isAllocatedRepository; cloneInstance
	 * sets it from its argument.
	 */
	@Basic
	@Column(name = "MasterTenantVid")
	private String masterTenantVid;

	@Basic
	@Column(name = "EnforceExplicitFileSystemSync", nullable = false)
	private Boolean enforceExplicitFileSystemSync;

	@Basic
	@Column(name = "enforceExplicitFileSystemSyncDesired", nullable = false)
	private Boolean enforceExplicitFileSystemSyncDesired;

	/**
	 * A value above zero marks membership of a federated repository, while null or zero means not
	 * a member. resetFederatedRepositoryMemberState clears it to null.
	 */
	@Basic
	@Column(name = "FederatedRepositoryId")
	private Long federatedRepositoryId;

	/**
	 * isAzurePageBlobRepository treats a null value here as PAGE_BLOB.
	 */
	@Basic
	@Column(name = "AzureBlobType")
	private AZURE_BLOB_TYPE azureBlobType;

	@Basic
	@Column(name = "AzureBlobTypeDesired")
	private AZURE_BLOB_TYPE azureBlobTypeDesired;

	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Example: a uuid of null or "" gives true, and any other text gives false. A clone copies the
	 * source uuid, so it reports the same as its source.
	 */
	public boolean isNew() {
		return uuid == null || uuid.isEmpty();
	}

	/**
	 * String.valueOf turns a null dataStorageType into the text "null" instead of throwing;
	 * getLocationName does the same for type.
	 */
	@Override
	public String getTypeName() {
		return String.valueOf(dataStorageType);
	}

	@Override
	public String getLocationName() {
		return String.valueOf(type);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public COMPRESSION getCompression() {
		return compression;
	}

	@Override
	public Boolean getDeduplication() {
		return deduplication;
	}

	/**
	 * Delegates to stateInfo, so a missing stateInfo row throws NullPointerException here.
	 */
	@Override
	public Stateful.STATE getState() {
		return stateInfo.getState();
	}

	@Override
	public DateTime getUpdated() {
		return updated;
	}

	/**
	 * Returns 0 when no stats row exists; otherwise the stored ratio is narrowed with intValue().
	 * getDeduplicationRatio follows the same pattern.
	 */
	@Override
	public int getCompressionRatio() {
		return getStats() == null ? 0 : getStats().getCompressionRatio().intValue();
	}

	@Override
	public int getDeduplicationRatio() {
		return getStats() == null ? 0 : getStats().getDeduplicationRatio().intValue();
	}

	/**
	 * Unlike the other size getters, this keeps null when stats is absent, which callers can tell
	 * apart from a real zero.
	 */
	public Long getLogicalSize() {
		return getStats() == null ? null : getStats().getLogicalSize();
	}

	/**
	 * Returns null, making every repository a root of the Hierarchical tree.
	 */
	@Override
	public Hierarchical getParent() {
		return null;
	}

	/**
	 * The null check on stateInfo comes first, so the other calls are reached only when it is set.
	 * Example: state ok with no pending changes gives true. State ok with an edit still pending,
	 * or a null stateInfo, gives false.
	 */
	@Override
	public boolean isAccessible() {
		return (stateInfo != null) && stateInfo.getState().isOk() && !stateInfo.getChangeStatus().hasChanges();
	}

	/**
	 * The condition is derived from isAccessible, not stored, and setCondition refuses to set it.
	 */
	@Override
	public CONDITION getCondition() {
		return isAccessible() ? CONDITION.NORMAL : CONDITION.INACCESSIBLE;
	}

	/**
	 * Always throws FeatureNotSupportedException; the condition cannot be written on this type.
	 */
	@Override
	public void setCondition(CONDITION condition) {
		throw new FeatureNotSupportedException();
	}

	/**
	 * Unboxes the attached flag of stateInfo, so both stateInfo and the flag must be non-null.
	 */
	@Override
	public boolean isOnline() {
		return this.getStateInfo().getAttached();
	}

	/**
	 * Example: with stats null this returns 0; with stats present the value is narrowed to long.
	 * getConsumedSpace and getConsumed return the same stats value under two names.
	 */
	@Override
	public long getFreeSpace() {
		return stats != null ? stats.getFreeSpace().longValue() : 0;
	}

	public long getConsumedSpace() {
		return stats != null ? stats.getConsumed().longValue() : 0;
	}

	@Override
	public long getAllocated() {
		return stats != null ? stats.getAllocated().longValue() : 0;
	}

	@Override
	public long getConsumed() {
		return stats != null ? stats.getConsumed().longValue() : 0;
	}

	@Override
	public long getCapacity() {
		return stats == null ? 0 : stats.getCapacity().longValue();
	}

	/**
	 * Example: AZURE_BLOB or any S3-compatible type gives false, and LOCAL or SHARE gives true. A
	 * null type is not a cloud type, so it also gives true.
	 */
	@Override
	public boolean hasCapacity() {
		return !TYPE.isCloudRepository(getType());
	}

	public boolean isIncrementalWithFullBackup() {
		return DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS == getDataStorageType();
	}

	public boolean isSaasRepository() {
		return DATA_STORAGE_TYPE.SAAS_REPOSITORY == getDataStorageType();
	}

	public boolean isFederatedRepository() {
		return TYPE.FEDERATED == getType();
	}

	/**
	 * Example: a federatedRepositoryId of 7 gives true, while null, 0 or any negative value gives
	 * false.
	 */
	public boolean isFederatedRepositoryMember() {
		return getFederatedRepositoryId() != null && getFederatedRepositoryId() > 0;
	}

	public boolean isNotFederatedRepositoryMember() {
		return  !isFederatedRepositoryMember();
	}

	/**
	 * Only LOCAL, SHARE and NFS_SHARE repositories can join a federated repository.
	 */
	private boolean isSupportFederatedRepositoryType() {
		TYPE repositoryType = getType();
		return repositoryType == TYPE.LOCAL || repositoryType == TYPE.SHARE || repositoryType == TYPE.NFS_SHARE;
	}

	/**
	 * Example: a LOCAL repository with INCREMENTAL_WITH_FULL_BACKUPS and no pending create, import
	 * or import approval gives true. The same repository while its create is pending gives false.
	 */
	public boolean isSupportFederatedRepository() {
		return isSupportFederatedRepositoryType() && isIncrementalWithFullBackup() && !isNotReadyForUse();
	}

	/**
	 * A repository is not ready while its creation or import is pending or an import still awaits
	 * approval; each check goes through stateInfo.
	 */
	public boolean isNotReadyForUse() {
		return  isCreateOrImportPending() || isImportApprovalPending();
	}

	public boolean isCreateOrImportPending() {
		return  isCreatePending() || isImportPending();
	}

	public boolean isCreatePending() {
		return getStateInfo().getChangeStatus().createIsPending();
	}

	public boolean isImportPending() {
		return getStateInfo().getChangeStatus().importIsPending();
	}

	public boolean isChangePending() {
		return getStateInfo().getChangeStatus().changeIsPending();
	}

	/**
	 * Boolean.TRUE.equals treats a null approval flag as not pending instead of failing on
	 * unboxing.
	 */
	public boolean isImportApprovalPending() {
		return Boolean.TRUE.equals(getStateInfo().getImportApprovalPending());
	}

	/**
	 * Copies each staged Desired value onto its current field, then has maintenanceInfo do the
	 * same. Fields with no Desired side, such as compression, encryption, chunkSize and the S3
	 * transfer settings, are left as they are. The setter order does not matter, because each
	 * getter reads a Desired field that no setter here changes. Returns this for chaining.
	 */
	public BackupRepository applyEditChanges() {
		setName(getNameDesired())
				.setType(getTypeDesired())
				.setTransporterHost(getTransporterHostDesired())
				.setUsername(getUsernameDesired())
				.setPassword(getPasswordDesired())
				.setAdvancedMountOptions(getAdvancedMountOptionsDesired())
				.setDescription(getDescriptionDesired())
				.setPath(getPathDesired())
				.setDeviceType(getDeviceTypeDesired())
				.setConnectionType(getConnectionTypeDesired())
				.setServerName(getServerNameDesired())
				.setCofcIdentifier(getCofcIdentifierDesired())
				.setCatalystStoreName(getCatalystStoreNameDesired())
				.setAutoSize(getAutoSizeDesired())
				.setStorageSize(getStorageSizeDesired())
				.setMinStorageSize(getMinStorageSizeDesired())
				.setBucket(getBucketDesired())
				.setWasabiBucket(getWasabiBucketDesired())
				.setBackblazeBucket(getBackblazeBucketDesired())
				.setS3CompatibleBucket(getS3CompatibleBucketDesired())
				.setEnforceExplicitFileSystemSync(getEnforceExplicitFileSystemSyncDesired())
				.setRunUnderElevatedPrivileges(getRunUnderElevatedPrivilegesDesired())
				.setBackupImmutabilitySupport(getBackupImmutabilitySupportDesired())
				.setContainer(getContainerDesired())
				.setMsTenantId(getMsTenantIdDesired())
				.setAzureBlobType(getAzureBlobTypeDesired());

		// Dereferenced without a check, so maintenanceInfo must be non-null.
		maintenanceInfo.applyEditChanges();
		return this;
	}
		
	/**
	 * ObjectUtils.notEqual compares null-safely, and two nulls count as equal. Only type, path,
	 * credentials, mount options, transporter host, the size settings, file-system sync, elevated
	 * privileges and immutability support count. Name, description, device and connection
	 * settings, buckets and the container do not. Example: pathDesired "/data2" against path
	 * "/data" gives true, while a difference in nameDesired alone gives false.
	 */
	public boolean areCriticalChanges() {
		return ObjectUtils.notEqual(getType(), getTypeDesired())
				|| ObjectUtils.notEqual(getPath(), getPathDesired())
				|| ObjectUtils.notEqual(getUsername(), getUsernameDesired())
				|| ObjectUtils.notEqual(getPassword(), getPasswordDesired())
				|| ObjectUtils.notEqual(getAdvancedMountOptions(), getAdvancedMountOptionsDesired())
				|| ObjectUtils.notEqual(getTransporterHost(), getTransporterHostDesired())
				|| ObjectUtils.notEqual(getAutoSize(), getAutoSizeDesired())
				|| ObjectUtils.notEqual(getStorageSize(), getStorageSizeDesired())
				|| ObjectUtils.notEqual(getMinStorageSize(), getMinStorageSizeDesired())
				|| ObjectUtils.notEqual(getEnforceExplicitFileSystemSync(), getEnforceExplicitFileSystemSyncDesired())
				|| ObjectUtils.notEqual(getRunUnderElevatedPrivileges(), getRunUnderElevatedPrivilegesDesired())
				|| ObjectUtils.notEqual(getBackupImmutabilitySupport(), getBackupImmutabilitySupportDesired());
	}
	
	/**
	 * True when path or transporter host differs between the current and Desired sides, compared
	 * null-safely. Both also count in areCriticalChanges.
	 */
	public boolean isLocationChanged() {
		return ObjectUtils.notEqual(getPath(), getPathDesired())
		|| ObjectUtils.notEqual(getTransporterHost(), getTransporterHostDesired());
	}

	/**
	 * The inverse of applyEditChanges over the same fields: it copies each current value back over
	 * its Desired field, discarding staged edits, then has maintenanceInfo reset the same way.
	 */
	public BackupRepository rollbackEditChanges() {
		setNameDesired(getName())
				.setDescriptionDesired(getDescription())
				.setTypeDesired(getType())
				.setPathDesired(getPath())
				.setDeviceTypeDesired(getDeviceType())
				.setAzureBlobTypeDesired(getAzureBlobType())
				.setConnectionTypeDesired(getConnectionType())
				.setServerNameDesired(getServerName())
				.setCofcIdentifierDesired(getCofcIdentifier())
				.setCatalystStoreNameDesired(getCatalystStoreName())
				.setUsernameDesired(getUsername())
				.setPasswordDesired(getPassword())
				.setAdvancedMountOptionsDesired(getAdvancedMountOptions())
				.setTransporterHostDesired(getTransporterHost())
				.setAutoSizeDesired(getAutoSize())
				.setStorageSizeDesired(getStorageSize())
				.setMinStorageSizeDesired(getMinStorageSize())
				.setBucketDesired(getBucket())
				.setWasabiBucketDesired(getWasabiBucket())
				.setBackblazeBucketDesired(getBackblazeBucket())
				.setContainerDesired(getContainer())
				.setMsTenantIdDesired(getMsTenantId())
				.setS3CompatibleBucketDesired(getS3CompatibleBucket())
				.setEnforceExplicitFileSystemSyncDesired(getEnforceExplicitFileSystemSync())
				.setRunUnderElevatedPrivilegesDesired(getRunUnderElevatedPrivileges())
				.setBackupImmutabilitySupportDesired(getBackupImmutabilitySupport());
		maintenanceInfo.rollbackEditChanges();
		return this;
	}

	/**
	 * Does not check that type is DEDUPLICATION_APPLIANCE, unlike TYPE.isDellEmc. Example:
	 * deviceType HPE with advancedMountOptions "x,DDBOOST" gives true, because the options are
	 * lower-cased before the substring check. DELL_EMC gives true whatever the options say, and
	 * null options with a null deviceType give false.
	 */
	public boolean isDellEmcDevice() {
		boolean hasSetDdboostInOptions = (advancedMountOptions != null) && advancedMountOptions.toLowerCase().contains("ddboost");
		boolean isDellEmcDeviceType = deviceType != null && deviceType == DEVICE_TYPE.DELL_EMC;
		return isDellEmcDeviceType || hasSetDdboostInOptions;
	}

	/**
	 * Example: LOCAL with INCREMENTAL_WITH_FULL_BACKUPS gives true, while LOCAL with
	 * FOREVER_INCREMENTAL gives false. Per TYPE.supportsLocalObjectLock, a deduplication appliance
	 * also needs backupImmutabilitySupport to be true.
	 */
	public boolean canSupportLocalImmutableObjectLock() {
		return TYPE.supportsLocalObjectLock(this)
				&& DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS == getDataStorageType();
	}

	/**
	 * True if any one of the five storage-specific checks holds. Each is limited to its own types,
	 * so only the check matching the current type can succeed.
	 */
	public boolean isImmutableObjectLockSupported() {
		return isS3CompatibleImmutableObjectLockSupported() || isLocalImmutableObjectLockSupported()
				|| isAzureBlobImmutableObjectLockSupported()  || isDeduplicatedApplianceImmutableObjectLockSupported()
				|| isFederatedImmutableObjectLockSupported();
	}

	/**
	 * Only type and device are tested here. A DEDUPLICATION_APPLIANCE with NEC_HYDRASTOR or
	 * DELL_EMC qualifies; HPE or no device does not.
	 */
	private boolean isDeduplicatedApplianceImmutableObjectLockSupported() {
		return TYPE.isDeduplicationAppliance(getType(), getDeviceType());
	}

	/**
	 * Example: type WASABI with a wasabiBucket whose object-lock flag is set gives true. The same
	 * type with no wasabiBucket gives false.
	 */
	public boolean isS3CompatibleImmutableObjectLockSupported() {
		return TYPE.isS3Compatible(getType()) && isObjectLockSupportedByS3CompatibleBucket();
	}

	public boolean isAzureBlobImmutableObjectLockSupported() {
		return TYPE.supportAzureBlobObjectLock(getType()) && isObjectLockSupportedByAzureBlob();
	}

	/**
	 * A missing container means no support.
	 */
	private boolean isObjectLockSupportedByAzureBlob() {
		return getContainer() != null && getContainer().getSupportObjectLock();
	}

	/**
	 * LOCAL and AMAZON_EBS repositories need INCREMENTAL_WITH_FULL_BACKUPS as well as the
	 * object-lock flag on the stats row.
	 */
	public boolean isLocalImmutableObjectLockSupported() {
		return (isLocalIncrementalWithFullBackupRepository() || isAmazonEbsIncrementalWithFullBackupRepository()) && isObjectLockSupportedByRepository();
	}

	/**
	 * Federated repositories rely on the object-lock flag of the stats row alone.
	 */
	public boolean isFederatedImmutableObjectLockSupported() {
		return getType() == TYPE.FEDERATED && isObjectLockSupportedByRepository();
	}

	/**
	 * A missing stats row means no support.
	 */
	private boolean isObjectLockSupportedByRepository() {
		return getStats() != null && getStats().getObjectLockSupported();
	}

	/**
	 * Picks the bucket field that matches the S3-compatible type and reads its object-lock flag. A
	 * missing bucket, or any other type, gives false.
	 */
	private boolean isObjectLockSupportedByS3CompatibleBucket() {
		TYPE type = getType();
		if (type == TYPE.AMAZON_S3) {
			return getBucket() != null && getBucket().getSupportObjectLock();
		} else if (type == TYPE.WASABI) {
			return getWasabiBucket() != null && getWasabiBucket().getSupportObjectLock();
		} else if (type == TYPE.BACKBLAZE) {
			return getBackblazeBucket() != null && getBackblazeBucket().getSupportObjectLock();
		} else if (type == TYPE.S3_COMPATIBLE) {
			return getS3CompatibleBucket() != null && getS3CompatibleBucket().getSupportObjectLock();
		}
		return false;
	}

	private boolean isLocalIncrementalWithFullBackupRepository() {
		return getType() == TYPE.LOCAL && isIncrementalWithFullBackup();
	}

	private boolean isAmazonEbsIncrementalWithFullBackupRepository() {
		return getType() == TYPE.AMAZON_EBS && isIncrementalWithFullBackup();
	}

	/**
	 * Builds a new, unsaved repository owned by masterTenantVid and stamped with the current time,
	 * then copies the scalar settings of this one through update. The copy has no id, stats,
	 * stateInfo, maintenanceInfo, tenant, transporter hosts, buckets or container. Those must be
	 * attached before it is persisted or passed to methods that read them.
	 */
	@Override
	public BackupRepository cloneInstance(String masterTenantVid) {
		BackupRepository br = new BackupRepository()
				.setMasterTenantVid(masterTenantVid)
				.setAdded(DatetimeUtils.getCurrentDatetime());
		br.update(this);
		return br;
	}

	/**
	 * Casts to BackupRepository, so any other Identifiable fails with ClassCastException. Copies
	 * through the same update that cloneInstance uses and returns this.
	 */
	@Override
	public Identifiable updateItem(Identifiable newItem) {
		update((BackupRepository) newItem);
		return this;
	}

	/**
	 * Copies scalar and enum fields on both the current and Desired sides, including uuid, updated
	 * and viewed. It leaves out id, added, masterTenantVid, the associations and the stats, state
	 * and maintenance rows, so the target keeps its own identity and links.
	 */
	private void update(BackupRepository br) {
		setAdvancedMountOptions(br.getAdvancedMountOptions())
				.setAdvancedMountOptionsDesired(br.getAdvancedMountOptionsDesired())
				.setAutoSize(br.getAutoSize())
				.setAutoSizeDesired(br.getAutoSizeDesired())
				.setEnforceExplicitFileSystemSync(br.getEnforceExplicitFileSystemSync())
				.setEnforceExplicitFileSystemSyncDesired(br.getEnforceExplicitFileSystemSyncDesired())
				.setCatalystStoreName(br.getCatalystStoreName())
				.setCatalystStoreNameDesired(br.getCatalystStoreNameDesired())
				.setChunkSize(br.getChunkSize())
				.setCofcIdentifier(br.getCofcIdentifier())
				.setCofcIdentifierDesired(br.getCofcIdentifierDesired())
				.setCompression(br.getCompression())
				.setConnectionType(br.getConnectionType())
				.setConnectionTypeDesired(br.getConnectionTypeDesired())
				.setDataStorageType(br.getDataStorageType())
				.setDeduplication(br.getDeduplication())
				.setDeviceType(br.getDeviceType())
				.setDeviceTypeDesired(br.getDeviceTypeDesired())
				.setDescription(br.getDescription())
				.setDescriptionDesired(br.getDescriptionDesired())
				.setEncryption(br.getEncryption())
				.setEncryptionPassword(br.getEncryptionPassword())
				.setMinStorageSize(br.getMinStorageSize())
				.setMinStorageSizeDesired(br.getMinStorageSizeDesired())
				.setName(br.getName())
				.setNameDesired(br.getNameDesired())
				.setPath(br.getPath())
				.setPathDesired(br.getPathDesired())
				.setPassword(br.getPassword())
				.setPasswordDesired(br.getPasswordDesired())
				.setPreventModification(br.getPreventModification())
				.setServerName(br.getServerName())
				.setServerNameDesired(br.getServerNameDesired())
				.setStorageSize(br.getStorageSize())
				.setStorageSizeDesired(br.getStorageSizeDesired())
				.setType(br.getType())
				.setTypeDesired(br.getTypeDesired())
				.setUsername(br.getUsername())
				.setUsernameDesired(br.getUsernameDesired())
				.setUuid(br.getUuid())
				.setUpdated(br.getUpdated())
				.setVolumeType(br.getVolumeType())
				.setViewed(br.getViewed())
				.setRunUnderElevatedPrivileges(br.getRunUnderElevatedPrivileges())
				.setRunUnderElevatedPrivilegesDesired(br.getRunUnderElevatedPrivilegesDesired())
				.setBackupImmutabilitySupport(br.getBackupImmutabilitySupport())
				.setBackupImmutabilitySupportDesired(br.getBackupImmutabilitySupportDesired())
				.setRepositoryType(br.getRepositoryType())
				.setFederatedRepositoryId(br.getFederatedRepositoryId())
				.setAzureBlobType(br.getAzureBlobType())
				.setAzureBlobTypeDesired(br.getAzureBlobTypeDesired())
				.setMsTenantId(br.getMsTenantId())
				.setMsTenantIdDesired(br.getMsTenantIdDesired())
				.setS3UploadChunkSizeInMb(br.getS3UploadChunkSizeInMb())
				.setS3DownloadChunkSizeInKb(br.getS3DownloadChunkSizeInKb())
				.setS3UseCaCertificate(br.getS3UseCaCertificate())
				.setS3MinRetryDelayInSecond(br.getS3MinRetryDelayInSecond())
				.setS3MaxRetryCount(br.getS3MaxRetryCount());
	}

	/**
	 * Builds a multi-line dump with the password fields masked. The EBS sizing, Azure, bucket and
	 * deduplication-appliance sections appear only for the types they belong to.
	 */
	@Override
	public String toString() {

		// Example: type LOCAL with typeDesired WASABI still prints the bucket lines, so a staged
		// move to a bucket type is visible.
		final boolean hasBucket = TYPE.isS3Compatible(type) || TYPE.isS3Compatible(typeDesired);
		String strBucket = ",\n bucket=";
		String strBucketDesired = ",\n bucketDesired=";

		// The first non-null one of bucket, wasabiBucket, backblazeBucket and s3CompatibleBucket
		// is printed. If all are null, the label is printed with nothing after it. The Desired
		// side follows the same order.
		if (bucket != null) {
			strBucket = strBucket + bucket;
		} else if (wasabiBucket != null) {
			strBucket = strBucket + wasabiBucket;
		} else if (backblazeBucket != null) {
			strBucket = strBucket + backblazeBucket;
		} else if (s3CompatibleBucket != null) {
			strBucket = strBucket + s3CompatibleBucket;
		}

		if (bucketDesired != null) {
			strBucketDesired = strBucketDesired + bucketDesired;
		} else if (wasabiBucketDesired != null) {
			strBucketDesired = strBucketDesired +  wasabiBucketDesired;
		} else if (backblazeBucketDesired != null) {
			strBucketDesired = strBucketDesired + backblazeBucketDesired;
		} else if (s3CompatibleBucketDesired != null) {
			strBucketDesired = strBucketDesired + s3CompatibleBucketDesired;
		}

		// Example: a null password prints [<null string>], "" prints [<empty string>], and any
		// other value prints [*****]; passwordDesired and encryptionPassword are shown the same
		// way. The Azure section tests only the current type, while the EBS and appliance sections
		// also accept typeDesired.
		return "BackupRepository{\n" +
				" id='" + id + '\'' + ",\n" +
				" uuid='" + uuid + '\'' + ",\n" +
				" name=" + name + ",\n" +
				" dataStorageType=" + dataStorageType + ",\n" +
				" type=" + type + ",\n" +
				" typeDesired=" + typeDesired + ",\n" +
				" path='" + path + '\'' + ",\n" +
				" pathDesired='" + pathDesired + '\'' + ",\n" +
				" username='" + username + '\'' + ",\n" +
				" usernameDesired='" + usernameDesired + '\'' + ",\n" +
				" password=[" + (password == null ? "<null string>" : password.isEmpty() ? "<empty string>" : "*****") + "],\n" +
				" passwordDesired=[" + (passwordDesired == null ? "<null string>" : passwordDesired.isEmpty() ? "<empty string>" : "*****") + "],\n" +
				" advancedMountOptions='" + advancedMountOptions + '\'' + ",\n" +
				" advancedMountOptionsDesired='" + advancedMountOptionsDesired + '\'' + ",\n" +
				" compression=" + compression + ",\n" +
				" deduplication=" + deduplication + ",\n" +
				" encryption=" + encryption + ",\n" +
				" encryptionPassword=[" + (encryptionPassword == null ? "<null string>" : encryptionPassword.isEmpty() ? "<empty string>" : "*****") + "],\n" +
				" transporter=" + transporterHost + ",\n" +
				" transporterDesired=" + transporterHostDesired + ",\n" +
				" enforceExplicitFileSystemSync=" + enforceExplicitFileSystemSync + ",\n" +
				" enforceExplicitFileSystemSyncDesired=" + enforceExplicitFileSystemSyncDesired + ",\n" +
				" runUnderElevatedPrivileges=" + runUnderElevatedPrivileges + ",\n" +
				" runUnderElevatedPrivilegesDesired=" + runUnderElevatedPrivilegesDesired + ",\n" +
				" backupImmutabilitySupport=" + backupImmutabilitySupport + ",\n" +
				" backupImmutabilitySupportDesired=" + backupImmutabilitySupportDesired +
				(type != TYPE.AMAZON_EBS && typeDesired != TYPE.AMAZON_EBS ? "" :
						",\n autoSize=" + autoSize +
						",\n autoSizeDesired=" + autoSizeDesired +
						",\n storageSize=" + storageSize +
						",\n storageSizeDesired=" + storageSizeDesired +
						",\n minStorageSize=" + minStorageSize +
						",\n minStorageSizeDesired=" + minStorageSizeDesired +
						",\n chunkSize=" + chunkSize +
						",\n volumeType=" + volumeType
				) +
				( type != TYPE.AZURE_BLOB ? "" :
						",\n msTenantId=" + msTenantId +
						",\n msTenantIdDesired=" + msTenantIdDesired +
						",\n azureBlobContainer=" + container +
						",\n azureBlobContainerDesired=" + containerDesired
				) +
				(hasBucket ? strBucket + strBucketDesired : "") +
				(type != TYPE.DEDUPLICATION_APPLIANCE && typeDesired != TYPE.DEDUPLICATION_APPLIANCE ? "" :
						",\n deviceType=" + deviceType +
						",\n deviceTypeDesired=" + deviceTypeDesired +
						",\n connectionType=" + connectionType +
						",\n connectionTypeDesired=" + connectionTypeDesired +
						",\n serverName=" + serverName +
						",\n serverNameDesired=" + serverNameDesired +
						",\n cofcIdentifier=" + cofcIdentifier +
						",\n cofcIdentifierDesired=" + cofcIdentifierDesired +
						",\n catalystStoreName=" + catalystStoreName +
						",\n catalystStoreNameDesired=" + catalystStoreNameDesired
				) +
				",\n federatedRepositoryId=" + federatedRepositoryId +
				'}';
	}

	/**
	 * Returns the name of the bucket that matches the type, or null for any type that is not
	 * S3-compatible. The matching bucket must be set, because a null one throws
	 * NullPointerException.
	 */
	public String getBucketName() {
		final TYPE type = getType();

		if (type == TYPE.AMAZON_S3) {
			return getBucket().getName();
		} else if (type == TYPE.WASABI) {
			return getWasabiBucket().getName();
		} else if (type == TYPE.BACKBLAZE) {
			return getBackblazeBucket().getName();
		} else if (type == TYPE.S3_COMPATIBLE) {
			return getS3CompatibleBucket().getName();
		}

		return null;
	}

	/**
	 * Only BACKBLAZE and S3_COMPATIBLE carry a pinned key, read through the bucket's discovery
	 * item. AMAZON_S3, WASABI and every other type give null. For those two types, the bucket and
	 * its discovery item must be present.
	 */
	public String getPinnedKey() {
		final TYPE type = getType();

		if (type == TYPE.BACKBLAZE) {
			return getBackblazeBucket().getDiscoveryItem().getPinnedKey();
		} else if (type == TYPE.S3_COMPATIBLE) {
			return getS3CompatibleBucket().getDiscoveryItem().getPinnedKey();
		}
		return null;
	}

	/**
	 * Only BACKBLAZE and S3_COMPATIBLE buckets are asked. Every other type, including AMAZON_S3
	 * and WASABI, counts as accessible.
	 */
	public boolean isAccessibleBucket() {
		final TYPE type = getType();

		if (type == TYPE.BACKBLAZE) {
			return getBackblazeBucket().isAccessible();
		} else if (type == TYPE.S3_COMPATIBLE) {
			return getS3CompatibleBucket().isAccessible();
		}
		return true;
	}

	/**
	 * Example: a federatedRepositoryId of 3 with federated state LOCKED gives true. The same state
	 * with a null federatedRepositoryId gives false, as does a null stateInfo.
	 */
	public boolean isFederatedRepositoryMemberLocked() {
		return stateInfo != null && isFederatedRepositoryMember()
				&& StateInfo.FEDERATED_REPOSITORY_STATE.LOCKED.equals(stateInfo.getFederatedRepositoryState());
	}

	/**
	 * Detaches the repository from its federation: it clears the id and records state NONE with
	 * reason USER on stateInfo, which must be non-null.
	 */
	public void resetFederatedRepositoryMemberState() {
		setFederatedRepositoryId(null);
		getStateInfo().setFederatedRepositoryState(StateInfo.FEDERATED_REPOSITORY_STATE.NONE)
				.setFederatedRepositoryStateReason(StateInfo.FEDERATED_REPOSITORY_STATE_REASON.USER);
	}

	/**
	 * Example: AZURE_BLOB with azureBlobType null or PAGE_BLOB gives true, while BLOCK_BLOB gives
	 * false, and any other type gives false.
	 */
	public boolean isAzurePageBlobRepository() {
		return getType() == TYPE.AZURE_BLOB && (getAzureBlobType() == null || getAzureBlobType().equals(AZURE_BLOB_TYPE.PAGE_BLOB));
	}

	/**
	 * Based only on whether masterTenantVid is non-null.
	 */
	public boolean isAllocatedRepository() {
		return getMasterTenantVid() != null;
	}

	/**
	 * INCREMENTAL_WITH_FULL_BACKUPS gates both federation support and local object lock.
	 */
	public enum DATA_STORAGE_TYPE {
		FOREVER_INCREMENTAL,
		INCREMENTAL_WITH_FULL_BACKUPS,
		SAAS_REPOSITORY
	}

	/**
	 * The static predicates below group these constants, and the instance methods call them rather
	 * than repeating constant lists.
	 */
	public enum TYPE {
		SHARE,
		LOCAL,
		NFS_SHARE,
		AMAZON_EBS,
		AMAZON_S3,
		SAAS,
		DEDUPLICATION_APPLIANCE,
		WASABI,
		AZURE_BLOB,
		BACKBLAZE,
		S3_COMPATIBLE,
		FEDERATED;

		/**
		 * Holds the same four constants that isS3Compatible tests, so the two must be kept in
		 * step.
		 */
		private static final TYPE[] S3_COMPATIBLE_TYPE = new TYPE[] { AMAZON_S3, WASABI, BACKBLAZE, S3_COMPATIBLE };

		public static TYPE [] getS3Compatible() {
			return S3_COMPATIBLE_TYPE;
		}

		public static boolean isS3Compatible(TYPE type) {
			return  type == AMAZON_S3 || type == WASABI || type == BACKBLAZE || type == S3_COMPATIBLE;
		}

		/**
		 * Both type and device must match: DEDUPLICATION_APPLIANCE with NEC_HYDRASTOR or DELL_EMC.
		 * HPE or a null device gives false.
		 */
		public static boolean isDeduplicationAppliance(final TYPE type, final DEVICE_TYPE deviceType) {
			return type == DEDUPLICATION_APPLIANCE && (deviceType == DEVICE_TYPE.NEC_HYDRASTOR || deviceType == DEVICE_TYPE.DELL_EMC);
		}

		public static boolean isDellEmc(TYPE type, DEVICE_TYPE deviceType) {
			return type == DEDUPLICATION_APPLIANCE && deviceType == DEVICE_TYPE.DELL_EMC;
		}

		/**
		 * Cloud means S3-compatible or AZURE_BLOB; hasCapacity returns the negation.
		 */
		public static boolean isCloudRepository(TYPE type) {
			return isS3Compatible(type) || type == AZURE_BLOB;
		}

		public static boolean supportsS3ObjectLock(TYPE type) {
			return  type == AMAZON_S3;
		}

		/**
		 * LOCAL and AMAZON_EBS always qualify, and a deduplication appliance qualifies only when
		 * backupImmutabilitySupport is true. The && short-circuits, so that Boolean is unboxed
		 * only for qualifying appliances, where a null value would throw.
		 */
		public static boolean supportsLocalObjectLock(BackupRepository br) {
			final TYPE type = br.getType();
			return type == LOCAL || type == AMAZON_EBS || (isDeduplicationAppliance(type, br.getDeviceType()) && br.getBackupImmutabilitySupport());
		}

		public static boolean supportAzureBlobObjectLock(TYPE type) {
			return type == AZURE_BLOB;
		}

		public static boolean isSaasRepository(TYPE type) {
			return type == SAAS;
		}
	}

	public enum DEVICE_TYPE {
		DELL_EMC,
		HPE,
		NEC_HYDRASTOR
	}

	public enum CONNECTION_TYPE {
		FIBRE_CHANNEL,
		IP
	}

	/**
	 * Stored in repositoryType. FEDERATED here is separate from TYPE.FEDERATED, which is what
	 * isFederatedRepository tests.
	 */
	public enum REPOSITORY_TYPE {
		NORMAL,
		FEDERATED
	}

	public enum AZURE_BLOB_TYPE {
		BLOCK_BLOB,
		PAGE_BLOB
	}
}
