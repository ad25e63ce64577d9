/*
 * Persists one EC2 instance as a JPA entity in table aws_Ec2Instances and presents it through the
 * hypervisor-neutral VirtualMachine contract. Scalar columns hold the discovered addresses, sizes,
 * type and state. Lazy many-to-one links tie the instance to its Region, AvailabilityZone and
 * Subnet, and one-to-many lists hold its volumes, network interfaces and savepoints. Views such as
 * power state, capacity, networks and address lists are recomputed on each call from these fields.
 * The region is the parent in the hierarchy, and both accessibility and the discovery item are
 * resolved through it, so it must be set before those calls.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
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
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "aws_Ec2Instances")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Ec2Instance implements VirtualMachine, DiscoveryItemAware<AwsDiscoveryItem> {

	/**
	 * The values match the entity's field names, such as instanceId, not the capitalized database
	 * column names such as InstanceId.
	 */
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_NAME_TAG = "nameTag";
	public static final String COLUMN_INSTANCE_ID = "instanceId";
	public static final String COLUMN_REGION = "region";
	public static final String COLUMN_SUBNET = "subnet";
	public static final String COLUMN_STATE = "state";

	/**
	 * Each constant carries an external string. SHUTTING_DOWN maps to "SHUTTING-DOWN" with a
	 * hyphen, so it is the only constant whose name() differs from getValue() and toString().
	 */
	public enum STATE {
		PENDING("PENDING"),
		RUNNING("RUNNING"),
		SHUTTING_DOWN("SHUTTING-DOWN"),
		TERMINATED("TERMINATED"),
		STOPPING("STOPPING"),
		STOPPED("STOPPED");

		private String value;

		STATE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return value;
		}

		/**
		 * Upper-cases the input before comparing, so "shutting-down" resolves to SHUTTING_DOWN,
		 * but "shutting_down" and any unknown text return null. A null argument throws
		 * NullPointerException at toUpperCase.
		 */
		public static STATE getByValue(String value) {
			value = value.toUpperCase();
			for (STATE val : values()) {
				if (val.getValue().equals(value)) return val;
			}
			return null;
		}

		public boolean isPending() {
			return this == STATE.PENDING;
		}
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Uuid", nullable = false)
	private String uuid;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "NameTag", nullable = true)
	private String nameTag;

	@Basic
	@Column(name = "InstanceId", nullable = false)
	private String instanceId; // Instance ID

	/**
	 * Must not be null for isAccessible, which calls isNormal on it before checking the parent.
	 */
	@Basic
	@Column(name = "Condition", nullable = false)
	private Hierarchical.CONDITION condition;

	@Basic
	@Column(name = "State", nullable = false)
	private STATE state; // Instance State

	/**
	 * Stored as given; getCapacityKb sums the volume capacities and never reads this field.
	 */
	@Basic
	@Column(name = "Size", nullable = false)
	private Long size; // Total VM hard disk size

	@Basic
	@Column(name = "MemorySize", nullable = false)
	private Long memorySize; // Total VM RAM size

	@Basic
	@Column(name = "CoreCount", nullable = false)
	private Integer coreCount;

	/**
	 * Required parent in the hierarchy. getParent, isAccessible and getDiscoveryItem all go
	 * through it, and reading it loads the lazy proxy.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "RegionId", nullable = false)
	private Region region;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Basic
	@Column(name = "PublicIp", nullable = true)
	private String publicIp; //Instance public IP address

	@Basic
	@Column(name = "PublicDns", nullable = true)
	private String publicDns; //Instance public DNS name

	@Basic
	@Column(name = "PrivateIp", nullable = true)
	private String privateIp;  //Instance private IP address

	@Basic
	@Column(name = "PrivateDns", nullable = true)
	private String privateDns; //Instance private DNS name

	@Basic
	@Column(name = "InstanceType", nullable = false)
	private String instanceType;

	@Basic
	@Column(name = "VirtualizationType", nullable = false)
	private String virtualizationType;

	@Basic
	@Column(name = "Platform", nullable = true)
	private String platform;

	@Basic
	@Column(name = "MarketplaceId", nullable = true)
	private String marketplaceId;

	@Basic
	@Column(name = "KeyPairName", nullable = true)
	private String keyPairName;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "AvailabilityZoneId", nullable = true)
	private AvailabilityZone availabilityZone;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "SubnetId", nullable = true)
	private Subnet subnet;

	/**
	 * Has no initializer, so it stays null until a setter runs or Hibernate loads it.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "aws_Ec2InstanceSecurityGroups", joinColumns = @JoinColumn(name = "Id"))
	private List<SecurityGroup> securityGroups;

	/**
	 * Inverse side, mapped by Volume.ec2Instance, so adding to this list alone does not persist
	 * the link. Removing the instance cascades the delete to its volumes, and loaded rows are
	 * ordered by device.
	 */
	@OneToMany(mappedBy = "ec2Instance", cascade = CascadeType.REMOVE, fetch = FetchType.LAZY)
	@OrderBy(clause = "device")
	private List<Volume> volumes = new ArrayList<>(1);

	/**
	 * Inverse side, like volumes: the NetworkInterface.ec2Instance field owns the link, deletes
	 * cascade, and rows load ordered by name.
	 */
	@OneToMany(mappedBy = "ec2Instance", cascade = CascadeType.REMOVE, fetch = FetchType.LAZY)
	@OrderBy(clause = "name")
	private List<NetworkInterface> networkInterfaces = new ArrayList<>(1);

	/**
	 * Unidirectional, with the Ec2InstanceId column on the savepoint table. With cascade ALL and
	 * orphanRemoval, dropping a savepoint from this list deletes its row. The created ASC order is
	 * what lets the last element count as the newest.
	 */
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "Ec2InstanceId", nullable = true)
	@OrderBy(clause = "created ASC")
	private List<Savepoint> savepoints;

	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "aws_Ec2InstanceTags", joinColumns = @JoinColumn(name = "Id"))
	private List<Tag> tags;

	/**
	 * Element collection in table aws_IpAddress. It is stored exactly as passed to setIpAddresses
	 * and returned by getIpAddresses, separate from the set that collectIpAddresses builds.
	 */
	@ElementCollection
	@CollectionTable(name = "aws_IpAddress", joinColumns = @JoinColumn(name = "Ec2InstanceId"))
	@Column(name = "IpAddress")
	private List<String> ipAddress;

	@Override
	public Long getId() {
		return id;
	}

	public Ec2Instance setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public Ec2Instance setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public Ec2Instance setName(String name) {
		this.name = name;
		return this;
	}

	public String getNameTag() {
		return nameTag;
	}

	public Ec2Instance setNameTag(String nameTag) {
		this.nameTag = nameTag;
		return this;
	}

	public String getInstanceId() {
		return this.instanceId;
	}

	public Ec2Instance setInstanceId(String instanceId) {
		this.instanceId = instanceId;
		return this;
	}

	public Region getRegion() {
		return this.region;
	}

	public Ec2Instance setRegion(Region region) {
		this.region = region;
		return this;
	}

	public STATE getState() {
		return this.state;
	}

	public Ec2Instance setState(STATE state) {
		this.state = state;
		return this;
	}
	
	public Long getSize() {
		return this.size;
	}

	public Ec2Instance setSize(Long size) {
		this.size = size;
		return this;
	}

	public Long getMemorySize() {
		return memorySize;
	}

	public Ec2Instance setMemorySize(Long memorySize) {
		this.memorySize = memorySize;
		return this;
	}

	public Integer getCoreCount() {
		return coreCount;
	}

	public Ec2Instance setCoreCount(Integer coreCount) {
		this.coreCount = coreCount;
		return this;
	}

	@Override
	public DateTime getAdded() {
		return this.added;
	}
	
	public Ec2Instance setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	@Override
	public DateTime getUpdated() {
		return this.updated;
	}

	@Override
	public Ec2Instance setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

	public String getPublicIp() {
		return this.publicIp;
	}

	public Ec2Instance setPublicIp(String publicIp) {
		this.publicIp = publicIp;
		return this;
	}

	public String getPublicDns() {
		return this.publicDns;
	}

	public Ec2Instance setPublicDns(String publicDns) {
		this.publicDns = publicDns;
		return this;
	}

	public String getPrivateIp() {
		return this.privateIp;
	}

	public Ec2Instance setPrivateIp(String privateIp) {
		this.privateIp = privateIp;
		return this;
	}

	public String getPrivateDns() {
		return this.privateDns;
	}

	public Ec2Instance setPrivateDns(String privateDns) {
		this.privateDns = privateDns;
		return this;
	}

	public String getInstanceType() {
		return this.instanceType;
	}

	public Ec2Instance setInstanceType(String instanceType) {
		this.instanceType = instanceType;
		return this;
	}

	public String getVirtualizationType() {
		return this.virtualizationType;
	}

	public Ec2Instance setVirtualizationType(String virtualizationType) {
		this.virtualizationType = virtualizationType;
		return this;
	}

	public String getPlatform() {
		return this.platform;
	}

	public Ec2Instance setPlatform(String platform) {
		this.platform = platform;
		return this;
	}

	public String getMarketplaceId() {
		return this.marketplaceId;
	}

	public Ec2Instance setMarketplaceId(String marketplaceId) {
		this.marketplaceId = marketplaceId;
		return this;
	}

	/**
	 * Checks only for null, so an empty string still counts as present.
	 */
	public Boolean hasMarketplaceId() {
		return this.marketplaceId != null;
	}

	public String getKeyPairName() {
		return this.keyPairName;
	}

	public Ec2Instance setKeyPairName(String keyPairName) {
		this.keyPairName = keyPairName;
		return this;
	}

	public AvailabilityZone getAvailabilityZone() {
		return this.availabilityZone;
	}

	public Ec2Instance setAvailabilityZone(AvailabilityZone availabilityZone) {
		this.availabilityZone = availabilityZone;
		return this;
	}

	/**
	 * Resolved through the subnet; an instance with no subnet reports no VPC.
	 */
	public Vpc getVpc() {
		return subnet == null ? null : subnet.getVpc();
	}

	public Subnet getSubnet() {
		return subnet;
	}

	public Ec2Instance setSubnet(Subnet subnet) {
		this.subnet = subnet;
		return this;
	}

	public List<SecurityGroup> getSecurityGroups() {
		return securityGroups;
	}

	public Ec2Instance setSecurityGroups(List<SecurityGroup> securityGroups) {
		this.securityGroups = securityGroups;
		return this;
	}

	public List<Volume> getVolumes() {
		return volumes;
	}

	public Ec2Instance setVolumes(List<Volume> volumes) {
		this.volumes = volumes;
		return this;
	}

	public List<NetworkInterface> getNetworkInterfaces() {
		return networkInterfaces;
	}

	public Ec2Instance setNetworkInterfaces(List<NetworkInterface> networkInterfaces) {
		this.networkInterfaces = networkInterfaces;
		return this;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public Ec2Instance setTags(List<Tag> tags) {
		this.tags = tags;
		return this;
	}

	public Ec2Instance setIpAddresses(List<String> ipAddresses) {
		this.ipAddress = ipAddresses;
		return this;
	}
	
	@Override
	public CommonConstants.HvType getHvType() {
		return CommonConstants.HvType.AWS;
	}

	/**
	 * No host object is modeled for EC2, so callers always get null.
	 */
	@Override
	public VirtualHost getHost() {
		return null;
	}

	@Override
	public List<? extends VmVirtualDisk> getVirtualDisks() {
		return getVolumes();
	}

	/**
	 * Returns null, whereas getVirtualNics and getStorages return empty lists; callers must
	 * null-check here.
	 */
	@Override
	public List<? extends com.company.product.services.hypervisor.interfaces.Volume> getVirtualVolumes() {
		return null;
	}

	/**
	 * Empty even when networkInterfaces holds entries, because those are not exposed as
	 * VmVirtualNic.
	 */
	@Override
	public List<? extends VmVirtualNic> getVirtualNics() {
		return Collections.emptyList();
	}

	/**
	 * Builds a one-element set identifying this instance by uuid, name and inventory id.
	 * String.valueOf turns a null uuid into the text "null" rather than failing.
	 */
	@Override
	public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
		return CollectionUtils.set(new LicensedUnitIdentifier[]{new LicensedUnitIdentifier(
			CommonConstants.HvType.AWS,
			AwsConstants.TYPE.AWS_EC2INSTANCE.name(),
			String.valueOf(uuid),
			getName(),
			InventoryTypeService.toVid(this)
		)});
	}

	/**
	 * The EC2 instance id, not the uuid, is the identifier handed to plugins.
	 */
	@Override
	public String getPluginIdentifier() {
		return getInstanceId();
	}

	@Override
	public List<Savepoint> getSavepoints() {
		return savepoints;
	}

	public void setSavepoints(List<Savepoint> savepoints) {
		this.savepoints = savepoints;
	}

	/**
	 * Takes the last element, which is the newest because the list loads ordered by created
	 * ascending. With savepoints created at t1, t2 and t3, this returns t3's uuid. A null or empty
	 * list gives null.
	 */
	@Override
	public String getLastSavepointUuid() {
		return savepoints == null || savepoints.size() == 0 ? null : savepoints.get(savepoints.size() - 1).getUuid();
	}

	@Override
	public Savepoint getLastSavepoint() {
		return savepoints == null || savepoints.size() == 0 ? null : savepoints.get(savepoints.size() - 1);
	}

	@Override
	public Hierarchical getParent() {
		return region;
	}

	/**
	 * Both this condition and every ancestor up the Region chain must be accessible. A null
	 * condition or region throws NullPointerException.
	 */
	@Override
	public boolean isAccessible() {
		return condition.isNormal() && getParent().isAccessible();
	}

	@Override
	public Hierarchical.CONDITION getCondition() {
		return condition;
	}

	@Override
	public void setCondition(Hierarchical.CONDITION condition) {
		this.condition = condition;
	}

	/**
	 * Sums volume capacities into a primitive long, so a null list yields 0. For example, volumes
	 * of 1048576 KB and 2097152 KB give 3145728.
	 */
	@Override
	public Long getCapacityKb() {
		long sizeInKb = 0;
		if (volumes != null) {
			for (Volume volume : volumes) {
				sizeInKb += volume.getCapacityInKb();
			}
		}
		return sizeInKb;
	}

	/**
	 * Allocation is not measured; the NO_DATA marker is always returned.
	 */
	@Override
	public Long getAllocatedKb() {
		return (long) CommonConstants.NO_DATA;
	}

	/**
	 * Only RUNNING counts as ON; PENDING, the transitional states and TERMINATED all report OFF. A
	 * null state makes the switch throw NullPointerException. The default branch is reached only
	 * by a constant added to STATE later.
	 */
	@Override
	public VmSummaryProvider.POWER_STATE getPowerState() {
		VmSummaryProvider.POWER_STATE powerState;

		switch (state) {
			case PENDING:
			case SHUTTING_DOWN:
			case TERMINATED:
			case STOPPING:
			case STOPPED:
				powerState = VmSummaryProvider.POWER_STATE.OFF;
				break;
			case RUNNING:
				powerState = VmSummaryProvider.POWER_STATE.ON;
				break;
			default:
				throw new FeatureNotSupportedException();
		}

		return powerState;
	}

	@Override
	public Collection<String> getStorages() {
		return Collections.emptyList();
	}

	/**
	 * With a VPC, lists the VPC name and then the subnet name; getSubnet is non-null there because
	 * getVpc derives from it. Without a VPC, only the availability zone name is listed, and a null
	 * zone throws.
	 */
	@Override
	public Collection<String> getNetworks() {
		List<String> networks = new ArrayList<>();

		if (getVpc() != null) {
			networks.add(getVpc().getName());
			networks.add(getSubnet().getName());
		} else {
			networks.add(getAvailabilityZone().getName());
		}

		return networks;
	}

	@Override
	public String getSubType() {
		return null;
	}

	/**
	 * Replication is not supported for EC2 instances; both accessors always throw.
	 */
	@Override
	public REPLICATION_STATE getReplicationState() {
		throw new FeatureNotSupportedException();
	}

	@Override
	public void setReplicationState(REPLICATION_STATE replicationState) {
		throw new FeatureNotSupportedException();
	}

	/**
	 * Returns the first non-empty value in priority order: public IP, public DNS, private IP, then
	 * private DNS.
	 */
	public String getHostNameOrIp() {
		return CommonUtils.firstNonEmpty(
				getPublicIp(),
				getPublicDns(),
				getPrivateIp(),
				getPrivateDns()
		);
	}

	/**
	 * The LinkedHashSet keeps insertion order and drops duplicates. An address that is both
	 * privateIp and an interface address appears once, in its earlier position. Unlike
	 * getHostNameOrIp, privateDns is not included.
	 */
	public List<String> getHostNameOrIps() {
		Set<String> hostNameOrIps = new LinkedHashSet<>(3);

		if (!StringUtils.isEmpty(publicIp)) {
			hostNameOrIps.add(publicIp);
		}

		if (!StringUtils.isEmpty(publicDns)) {
			hostNameOrIps.add(publicDns);
		}

		if (!StringUtils.isEmpty(privateIp)) {
			hostNameOrIps.add(privateIp);
		}

		if (networkInterfaces != null) {
			for (NetworkInterface networkInterface : networkInterfaces) {
				hostNameOrIps.addAll(networkInterface.getPrivateIpAddresses());
			}
		}

		return new ArrayList<>(hostNameOrIps);
	}

	/**
	 * Same order and de-duplication as getHostNameOrIps, but without DNS names, so only public,
	 * private and interface IP addresses are collected.
	 */
	public List<String> collectIpAddresses() {
		Set<String> ipAddresses = new LinkedHashSet<>(3);

		if (!StringUtils.isEmpty(publicIp)) {
			ipAddresses.add(publicIp);
		}

		if (!StringUtils.isEmpty(privateIp)) {
			ipAddresses.add(privateIp);
		}

		if (networkInterfaces != null) {
			for (NetworkInterface networkInterface : networkInterfaces) {
				ipAddresses.addAll(networkInterface.getPrivateIpAddresses());
			}
		}

		return new ArrayList<>(ipAddresses);
	}

	/**
	 * Takes the list as a parameter, so it can check a candidate list as well as the loaded one.
	 * Boolean.TRUE.equals treats a null isRoot as false, and the loop stops at the first root
	 * volume.
	 */
	public boolean hasRootDisk(List<Volume> volumes) {
		boolean hasRootDisk = false;

		if (volumes != null) {
			for (Volume volume : volumes) {
				if (Boolean.TRUE.equals(volume.getIsRoot())) {
					hasRootDisk = true;
					break;
				}
			}
		}

		return hasRootDisk;
	}

	/**
	 * Matches only the exact lowercase "windows"; "Windows", null and every other platform give
	 * UNKNOWN.
	 */
	@Override
	public OS_TYPE getOsType() {
		if (platform != null && platform.equals("windows")) {
			return OS_TYPE.WINDOWS;
		} else {
			return OS_TYPE.UNKNOWN;
		}
	}

	@Override
	public boolean isWindowsPlatform() {
		return getOsType().equals(OS_TYPE.WINDOWS);
	}

	/**
	 * Compares from the constant side, so a null state returns false instead of throwing as
	 * getPowerState does.
	 */
	public boolean isRunning() {
		return STATE.RUNNING.equals(state);
	}

	@Override
	public AwsDiscoveryItem getDiscoveryItem() {
		return getRegion().getDiscoveryItem();
	}

	@Override
	public boolean hasRootDisk() {
		return hasRootDisk(volumes);
	}

	@Override
	public boolean supportsRootDisk() {
		return true;
	}

	@Override
	public List<String> getIpAddresses() {
		return ipAddress;
	}

	@Override
	public boolean isReplica() {
		return false;
	}

	/**
	 * Goes through getPowerState, so a null state throws here rather than returning false.
	 */
	@Override
	public boolean isPoweredOn() {
		return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
	}

	@Override
	public boolean supportsCbt() {
		return false;
	}

	@Override
	public Boolean getCbtEnabled() {
		return false;
	}

	/**
	 * Matches on name equality alone, and a savepoint with a null name never matches.
	 */
	@Override
	public boolean isSourceItemCandidate(Savepoint savepoint) {
		return savepoint.getName() != null && savepoint.getName().equals(getName());
	}

	/**
	 * Prints only scalar fields and touches no associations, so logging it does not load lazy
	 * relations.
	 */
	@Override
	public String toString() {
		return "Ec2Instance{" +
				"name='" + name + '\'' +
				", uuid='" + uuid + '\'' +
				", state='" + state + '\'' +
				", instanceType='" + instanceType + '\'' +
				", virtualizationType='" + virtualizationType + '\'' +
				", platform='" + platform + '\'' +
				'}';
	}

}
