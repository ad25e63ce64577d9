package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;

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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * This class describes Amazon Machine Image
 */
@Entity
@Table(name = "aws_Ami")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Ami implements Identifiable, HasSavepoints, Hierarchical, VirtualMachine,
        DiscoveryItemAware<AwsDiscoveryItem>
{
    /**
     * Public so the column mapping below and code that refers to the column by name share one
     * spelling.
     */
    public static final String REPLICA_UUID_COLUMN = "replicaUuid";

    /**
     * Ami ID
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Ami UUID
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /**
     * Ami AMI_ID
     */
    @Basic
    @Column(name = "AmiId", nullable = false)
    private String amiId;

    /**
     * VM name
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * virtualization type
     */
    @Basic
    @Column(name = "VirtualizationType", nullable = false)
    private String virtualizationType;

    /**
     * uuid of the replica app
     */
    @Basic
    @Column(name = REPLICA_UUID_COLUMN, nullable = false)
    private String replicaUuid;

    /**
     * instance id this AMI has been built using
     */
    @Basic
    @Column(name = "OriginInstanceId", nullable = true)
    private String originInstanceId;

    /**
     * region where AMI resides
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RegionId", nullable = false)
    private Region region;

    /**
     * application condition
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * date/time when application was added to database
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * date/time when application info was updated in database
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * save points associated with this AMI
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "AmiId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    /**
     * replication state
     */
    @Basic
    @Column(name = "ReplicationState", nullable = true)
    private REPLICATION_STATE replicationState;

    /**
     * Original info entity
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "OriginalInfoId", nullable = true)
    private OriginalInfo originalInfo;

    /**
     * virtual machine which holds all replicated disks for this instance
     * this property could be empty
     */
    @Basic
    @Column(name = "FailoverTargetVid", nullable = true)
    private String failoverTargetVid;

    /**
     * AMI size
     */
    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;


    /**
     * Null until the entity is inserted; IDENTITY generation assigns it on insert.
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * set AMI id and return this instance
     * @param id number
     * @return current object
     */
    public Ami setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * set AMI uuid and return this instance
     * @param uuid string
     * @return current object
     */
    public Ami setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * @return AMI AMI_ID
     */
    public String getAmiId() {
        return amiId;
    }

    /**
     * set AMI AMI_ID and return this instance
     * @param amiId string
     * @return current object
     */
    public Ami setAmiId(String amiId) {
        this.amiId = amiId;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * set AMI name and return this instance
     * @param name string
     * @return current object
     */
    public Ami setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * @return virtualization type
     */
    public String getVirtualizationType() {
        return virtualizationType;
    }

    /**
     * set virtualization type and return this instance
     * @param virtualizationType string
     * @return current object
     */
    public Ami setVirtualizationType(String virtualizationType) {
        this.virtualizationType = virtualizationType;
        return this;
    }

    /**
     * @return uuid of the replica application
     */
    public String getReplicaUuid() {
        return replicaUuid;
    }

    /**
     * set uuid of the replica application from uuid string  and return this instance
     * @param replicaUuid string
     * @return current object
     */
    public Ami setReplicaUuid(String replicaUuid) {
        this.replicaUuid = replicaUuid;
        return this;
    }

    /**
     * @return instance id this image has been built
     */
    public String getOriginInstanceId() {
        return originInstanceId;
    }

    /**
     * set origin instance id from string and return this instance
     * @param originInstanceId string
     * @return current object
     */
    public Ami setOriginInstanceId(String originInstanceId) {
        this.originInstanceId = originInstanceId;
        return this;
    }

    /**
     * @return region where AMI resides
     */
    public Region getRegion() {
        return region;
    }

    /**
     * set region where AMI resides
     * @param region AWS server region
     * @return current object
     */
    public Ami setRegion(Region region) {
        this.region = region;
        return this;
    }

    /**
     * @return date/time when application was added to database
     */
    @Override
    public DateTime getAdded() {
        return added;
    }

    /**
     * set date/time when application was added to database and return this instance
     * @param added date and time
     * @return current object
     */
    public Ami setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    /**
     * @return date/time when application info was updated in database
     */
    @Override
    public DateTime getUpdated() {
        return updated;
    }

    /**
     * Always UNKNOWN, so the OS type never marks this AMI as Windows.
     */
    @Override
    public OS_TYPE getOsType() {
        return OS_TYPE.UNKNOWN;
    }

    @Override
    public boolean isWindowsPlatform() {
        return false;
    }

    /**
     * set date/time when application info was updated in database and return this instance
     * @param updated date and time
     * @return current object
     */
    @Override
    public Ami setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public List<Savepoint> getSavepoints() {
        return savepoints;
    }

    /**
     * set savepoints list from savepoints vector and return this instance
     * @param savepoints list of savepoint instances
     * @return current object
     */
    public Ami setSavepoints(List<Savepoint> savepoints) {
        // Cascade ALL with orphan removal means savepoints dropped from this list are deleted on
        // flush. Hibernate may reject a replaced collection on a managed instance.
        this.savepoints = savepoints;
        return this;
    }

    /**
     * Savepoints are ordered by created ascending, so the last element is the newest. Returns null
     * for a null or empty list. Touching the lazy list outside a session can fail.
     */
    @Override
    public String getLastSavepointUuid() {
        return (savepoints == null || savepoints.size() == 0)
                ?
                null
                :
                savepoints.get(savepoints.size() - 1).getUuid();
    }

    /**
     * Same ordering rule: returns the newest savepoint, or null when there is none.
     */
    @Override
    public Savepoint getLastSavepoint() {
        return (savepoints == null || savepoints.size() == 0)
                ?
                null
                :
                savepoints.get(savepoints.size() - 1);
    }

    /**
     * Walks from newest to oldest and returns the uuid of the most recent savepoint that has a
     * root disk. Returns null if no savepoint has one.
     */
    @Override
    public String getLastSavepointHasRootDiskUuid() {
        if (savepoints != null && savepoints.size() > 0) {
            for (int i = savepoints.size() - 1; i >= 0; i --) {
                final Savepoint savepoint = savepoints.get(i);
                if (savepoint.hasRootDisk()) {
                    return savepoint.getUuid();
                }
            }
        }

        return null;
    }

    /**
     * Same backward walk as above, returning the savepoint itself, or null.
     */
    @Override
    public Savepoint getLastSavepointHasRootDisk() {
        if (savepoints != null && savepoints.size() > 0) {
            for (int i = savepoints.size() - 1; i >= 0; i --) {
                final Savepoint savepoint = savepoints.get(i);
                if (savepoint.hasRootDisk()) {
                    return savepoint;
                }
            }
        }

        return null;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.AWS;
    }

    @Override
    public VirtualHost getHost() {
        return null;
    }

    @Override
    public List<? extends VmVirtualDisk> getVirtualDisks() {
        return Collections.emptyList();
    }

    /**
     * Returns null, unlike the empty collections of the neighbouring getters, so callers must
     * handle null.
     */
    @Override
    public List<? extends com.company.product.services.hypervisor.interfaces.Volume> getVirtualVolumes() {
        return null;
    }

    @Override
    public List<? extends VmVirtualNic> getVirtualNics() {
        return Collections.emptyList();
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        return Collections.emptySet();
    }

    /**
     * The plugin identifier is the AWS AMI id, not the uuid or the database id.
     */
    @Override
    public String getPluginIdentifier() {
        return getAmiId();
    }

    /**
     * Only the newest savepoint counts; with no savepoint the result is 0. For example, disks of
     * 1048576 KB and 524288 KB give 1572864.
     */
    @Override
    public Long getCapacityKb() {
        long size = 0;

        // sum of the disk capacities of the last savepoint
        final Savepoint sp = getLastSavepoint();
        if (sp != null) {
            for (final Disk disk:sp.getVirtualDisks()) {
                size += disk.getCapacityInKb();
            }
        }

        return size;
    }

    @Override
    public Long getAllocatedKb() {
        // Allocated size is never known here and is always reported as NO_DATA.
        return (long) CommonConstants.NO_DATA;
    }

    @Override
    public VmSummaryProvider.POWER_STATE getPowerState() {
        return VmSummaryProvider.POWER_STATE.UNKNOWN;
    }

    @Override
    public Collection<String> getStorages() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getNetworks() {
        return Collections.emptyList();
    }

    @Override
    public String getSubType() {
        return null;
    }

    @Override
    public Hierarchical getParent() {
        return region;
    }

    /**
     * Requires both condition and region to be set. An unsaved instance with either null throws
     * NullPointerException. The AMI is accessible only if its own condition is normal and its
     * region is accessible.
     */
    @Override
    public boolean isAccessible() {
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Resolved through the region, so the region must be set. Calling this may load the lazy
     * region.
     */
    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        return getRegion().getDiscoveryItem();
    }

    /**
     * True if any savepoint has a root disk, not just the newest one. A null list gives false.
     */
    @Override
    public boolean hasRootDisk() {
        boolean hasRootDisk = false;

        if (savepoints != null) {
            for (final Savepoint savepoint:savepoints) {
                if (savepoint.hasRootDisk()) {
                    hasRootDisk = true;
                    break;
                }
            }
        }

        return hasRootDisk;
    }

    @Override
    public boolean supportsRootDisk() {
        return true;
    }

    @Override
    public List<String> getIpAddresses() {
        return Collections.emptyList();
    }

    /**
     * @return replication state
     */
    @Override
    public REPLICATION_STATE getReplicationState() {
        // The column is nullable; a stored null is reported as UNKNOWN, so this getter never
        // returns null even though the setter accepts null.
        if (replicationState == null) {
            return REPLICATION_STATE.UNKNOWN;
        }

        return replicationState;
    }

    /**
     * set replication state
     * @param replicationState replication state
     */
    @Override
    public void setReplicationState(REPLICATION_STATE replicationState) {
        this.replicationState = replicationState;
    }

    /**
     * @return Original info entity
     */
    public OriginalInfo getOriginalInfo() {
        return originalInfo;
    }

    /**
     * set pre-restore vm info object
     * @param originalInfo object
     * @return current object
     */
    public Ami setOriginalInfo(OriginalInfo originalInfo) {
        this.originalInfo = originalInfo;
        return this;
    }

    /**
     * @return virtual machine which holds all replicated disks for this instance
     * this property could be empty
     */
    public String getFailoverTargetVid() {
        return failoverTargetVid;
    }

    /**
     * set virtual machine which holds all replicated disks for this instance
     * this property could be empty
     * @param failoverTargetVid string
     */
    public void setFailoverTargetVid(String failoverTargetVid) {
        this.failoverTargetVid = failoverTargetVid;
    }

    /**
     * An AMI is always treated as a replica.
     */
    @Override
    public boolean isReplica() {
        return true;
    }

    /**
     * @return AMI size
     */
    public Long getSize() {
        return size;
    }

    /**
     * set AMI size and return this instance
     * @param size AMI size
     * @return current object
     */
    public Ami setSize(Long size) {
        this.size = size;
        return this;
    }

    /**
     * The power state is always UNKNOWN, so this always returns false.
     */
    @Override
    public boolean isPoweredOn() {
        return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
    }

    @Override
    public boolean supportsCbt() {
        return false;
    }

    /**
     * Returns Boolean false, never null, matching supportsCbt.
     */
    @Override
    public Boolean getCbtEnabled() {
        return false;
    }

    /**
     * Uses only plain columns, so printing never triggers loading of the lazy region or
     * savepoints.
     */
    @Override
    public String toString() {
        return  "Ami{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", amiId='" + amiId + '\'' +
                '}';
    }

}
