/*
 * Persists a tape device as one JPA entity whose subclasses share the TapeDevices table and are
 * told apart by the integer type column. Editable settings come in pairs. Edits go into the
 * desired half, areCriticalChanges compares the pairs, and then applyEditChanges or
 * rollbackEditChanges makes the two halves equal again. Capacity, free space and consumed space
 * are summed over the device's online cartridges. State, condition and online status are read from
 * the owned StateInfo row.
 */
package com.company.product.services.tape.device.core.model;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.List;
import java.util.Objects;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A tape device reached through a transporter: a standalone drive (type 0) or a library (type 1),
 * both rows of the TapeDevices table. Editable values are kept twice: the value in use and the
 * desired one, entered by the user and applied by {@link #applyEditChanges()} once the device has
 * been attached with it.
 */
@Entity
@Table(name = "TapeDevices")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = TapeDevice.TYPE_FIELD, discriminatorType = DiscriminatorType.INTEGER)
public abstract class TapeDevice implements TargetTapeBackupStorage, TapeCartridgeContainer, Storage {

	/**
	 * Names both the discriminator column and the read-only type field, so the two always map the
	 * same column.
	 */
	public static final String TYPE_FIELD = "type";
	/**
	 * Matches the name of the defaultMediaPool field.
	 */
	public static final String DEFAULT_MEDIA_POOL_FIELD = "defaultMediaPool";

	/**
	 * Stored by ordinal in the discriminator column: 0 standalone drive, 1 library.
	 */
	public enum TYPE {
		/**
		 * The order is stored, so moving or inserting a constant changes what existing rows decode
		 * to.
		 */
		TAPE_STANDALONE_DRIVE,
		TAPE_LIBRARY
	}

	/**
	 * Hardware compression of the data written to cartridges.
	 */
	public enum TAPE_COMPRESSION {
		DISABLED,
		ENABLED
	}

	/**
	 * The database assigns the id on insert, so it stays null until the first save; equals and
	 * hashCode rely on it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	// Written by the discriminator, read-only here.
	@Basic
	@Column(name = TYPE_FIELD, nullable = false, insertable = false, updatable = false)
	private TYPE type;

	/**
	 * Both name columns are not null, so name and nameDesired must both be set before the first
	 * save.
	 */
	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "NameDesired", nullable = false)
	private String nameDesired;

	/**
	 * The deviceName, uuid, path and transporter pairs are the ones areCriticalChanges compares.
	 */
	@Basic
	@Column(name = "DeviceName")
	private String deviceName;

	@Basic
	@Column(name = "DeviceNameDesired")
	private String deviceNameDesired;

	@Basic
	@Column(name = "Uuid")
	private String uuid;

	@Basic
	@Column(name = "UuidDesired")
	private String uuidDesired;

	@Basic
	@Column(name = "Path")
	private String path;

	@Basic
	@Column(name = "PathDesired")
	private String pathDesired;

	/**
	 * These many-to-one links load eagerly, so loading a device also loads its transporters,
	 * locations and media pools.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "TransporterHostId", nullable = true)
	private TransporterHost assignedTransporter;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "TransporterHostDesiredId", nullable = true)
	private TransporterHost assignedTransporterDesired;

	/**
	 * Both compression values start as ENABLED, so a new device compresses unless the user changes
	 * it.
	 */
	@Basic
	@Column(name = "Compression", nullable = false)
	private TAPE_COMPRESSION compression = TAPE_COMPRESSION.ENABLED;

	@Basic
	@Column(name = "CompressionDesired", nullable = false)
	private TAPE_COMPRESSION compressionDesired = TAPE_COMPRESSION.ENABLED;

	/**
	 * Block size has no desired twin, so applyEditChanges and rollbackEditChanges leave it alone.
	 */
	@Basic
	@Column(name = "BlockSize", nullable = false)
	private int blockSize;

	/**
	 * getLocationName reads this in-use location, never locationDesired.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "TapeLocationId", nullable = true)
	private TapeLocation location;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "TapeLocationDesiredId", nullable = true)
	private TapeLocation locationDesired;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "DefaultOfflineLocationId", nullable = true)
	private TapeLocation defaultOfflineLocation;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "DefaultOfflineLocationDesiredId", nullable = true)
	private TapeLocation defaultOfflineLocationDesired;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "DefaultMediaPoolId", nullable = true)
	private TapeMediaPool defaultMediaPool;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "DefaultMediaPoolDesiredId", nullable = true)
	private TapeMediaPool defaultMediaPoolDesired;

	/**
	 * The state row belongs to the device: saved and removed with it.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@JoinColumn(name = "StateInfoId", nullable = false)
	private StateInfo stateInfo;

	/**
	 * Cartridges last seen in this device.
	 */
	@OneToMany(mappedBy = TapeCartridge.DEVICE_FIELD, fetch = FetchType.LAZY)
	private List<TapeCartridge> cartridges;

	/**
	 * Added is not null, so it must be set before the first save; both dates are mapped through
	 * the named custom Hibernate type.
	 */
	@Column(name = "Added", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	// ==========================================================================================

	/**
	 * Copies every desired value onto the value in use.
	 */
	public void applyEditChanges() {
		// Each assignment copies a reference, so afterwards the in-use and desired fields point to
		// the same objects and areCriticalChanges returns false.
		name = nameDesired;
		deviceName = deviceNameDesired;
		uuid = uuidDesired;
		path = pathDesired;
		assignedTransporter = assignedTransporterDesired;
		compression = compressionDesired;
		location = locationDesired;
		defaultOfflineLocation = defaultOfflineLocationDesired;
		defaultMediaPool = defaultMediaPoolDesired;
	}

	/**
	 * Sets the desired values back to the values in use, dropping a pending edit.
	 */
	public void rollbackEditChanges() {
		// Mirror of applyEditChanges: after it the pending edit is lost, and areCriticalChanges
		// also returns false.
		nameDesired = name;
		deviceNameDesired = deviceName;
		uuidDesired = uuid;
		pathDesired = path;
		assignedTransporterDesired = assignedTransporter;
		compressionDesired = compression;
		locationDesired = location;
		defaultOfflineLocationDesired = defaultOfflineLocation;
		defaultMediaPoolDesired = defaultMediaPool;
	}

	/**
	 * Changes that need the device to be attached again: another transporter, device identity or
	 * path.
	 */
	public boolean areCriticalChanges() {
		// Ask this before applyEditChanges, since afterwards every pair matches. Example: if only
		// nameDesired or compressionDesired differ, the result is false; a pathDesired that
		// differs from path gives true. Changes to name, compression, locations or media pool
		// never count here.
		return !Objects.equals(assignedTransporter, assignedTransporterDesired)
				|| !Objects.equals(uuid, uuidDesired)
				|| !Objects.equals(path, pathDesired)
				|| !Objects.equals(deviceName, deviceNameDesired);
	}

	// ==========================================================================================

	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Setters return this so calls can be chained.
	 */
	public TapeDevice setId(Long id) {
		this.id = id;
		return this;
	}

	/**
	 * The stored type; before the first save it is derived from the class.
	 */
	public TYPE getType() {
		// A new instance of a class that implements Drive reports a standalone drive; any other
		// subclass reports a library.
		if (type == null) {
			return (this instanceof Drive) ? TYPE.TAPE_STANDALONE_DRIVE : TYPE.TAPE_LIBRARY;
		}
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	public TapeDevice setName(String name) {
		this.name = name;
		return this;
	}

	public String getNameDesired() {
		return nameDesired;
	}

	public TapeDevice setNameDesired(String nameDesired) {
		this.nameDesired = nameDesired;
		return this;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public TapeDevice setDeviceName(String deviceName) {
		this.deviceName = deviceName;
		return this;
	}

	public String getDeviceNameDesired() {
		return deviceNameDesired;
	}

	public TapeDevice setDeviceNameDesired(String deviceNameDesired) {
		this.deviceNameDesired = deviceNameDesired;
		return this;
	}

	public String getUuid() {
		return uuid;
	}

	public TapeDevice setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public String getUuidDesired() {
		return uuidDesired;
	}

	public TapeDevice setUuidDesired(String uuidDesired) {
		this.uuidDesired = uuidDesired;
		return this;
	}

	public String getPath() {
		return path;
	}

	public TapeDevice setPath(String path) {
		this.path = path;
		return this;
	}

	public String getPathDesired() {
		return pathDesired;
	}

	public TapeDevice setPathDesired(String pathDesired) {
		this.pathDesired = pathDesired;
		return this;
	}

	public TransporterHost getAssignedTransporter() {
		return assignedTransporter;
	}

	public TapeDevice setAssignedTransporter(TransporterHost assignedTransporter) {
		this.assignedTransporter = assignedTransporter;
		return this;
	}

	public TransporterHost getAssignedTransporterDesired() {
		return assignedTransporterDesired;
	}

	public TapeDevice setAssignedTransporterDesired(TransporterHost assignedTransporterDesired) {
		this.assignedTransporterDesired = assignedTransporterDesired;
		return this;
	}

	/**
	 * Hardware compression in use.
	 */
	public TAPE_COMPRESSION getTapeCompression() {
		// Kept apart from getCompression, which gives the Storage view of this same value.
		return compression;
	}

	public TapeDevice setTapeCompression(TAPE_COMPRESSION compression) {
		this.compression = compression;
		return this;
	}

	public TAPE_COMPRESSION getCompressionDesired() {
		return compressionDesired;
	}

	public TapeDevice setCompressionDesired(TAPE_COMPRESSION compressionDesired) {
		this.compressionDesired = compressionDesired;
		return this;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public TapeDevice setBlockSize(int blockSize) {
		this.blockSize = blockSize;
		return this;
	}

	public TapeLocation getLocation() {
		return location;
	}

	public TapeDevice setLocation(TapeLocation location) {
		this.location = location;
		return this;
	}

	public TapeLocation getLocationDesired() {
		return locationDesired;
	}

	public TapeDevice setLocationDesired(TapeLocation locationDesired) {
		this.locationDesired = locationDesired;
		return this;
	}

	public TapeLocation getDefaultOfflineLocation() {
		return defaultOfflineLocation;
	}

	public TapeDevice setDefaultOfflineLocation(TapeLocation defaultOfflineLocation) {
		this.defaultOfflineLocation = defaultOfflineLocation;
		return this;
	}

	public TapeLocation getDefaultOfflineLocationDesired() {
		return defaultOfflineLocationDesired;
	}

	public TapeDevice setDefaultOfflineLocationDesired(TapeLocation defaultOfflineLocationDesired) {
		this.defaultOfflineLocationDesired = defaultOfflineLocationDesired;
		return this;
	}

	public TapeMediaPool getDefaultMediaPool() {
		return defaultMediaPool;
	}

	public TapeDevice setDefaultMediaPool(TapeMediaPool defaultMediaPool) {
		this.defaultMediaPool = defaultMediaPool;
		return this;
	}

	public TapeMediaPool getDefaultMediaPoolDesired() {
		return defaultMediaPoolDesired;
	}

	public TapeDevice setDefaultMediaPoolDesired(TapeMediaPool defaultMediaPoolDesired) {
		this.defaultMediaPoolDesired = defaultMediaPoolDesired;
		return this;
	}

	public StateInfo getStateInfo() {
		return stateInfo;
	}

	public TapeDevice setStateInfo(StateInfo stateInfo) {
		this.stateInfo = stateInfo;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public TapeDevice setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	@Override
	public DateTime getUpdated() {
		return updated;
	}

	public TapeDevice setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

	// ==========================================================================================

	/**
	 * A device is a top item of the inventory.
	 */
	@Override
	public Hierarchical getParent() {
		// With no parent, a device never sits under another inventory item.
		return null;
	}

	/**
	 * Follows the state: an inaccessible device is inaccessible, any other one normal.
	 */
	@Override
	public Hierarchical.CONDITION getCondition() {
		// Because getState gives OK when stateInfo is null, a device with no state row is NORMAL.
		return getState() == Stateful.STATE.INACCESSIBLE ? Hierarchical.CONDITION.INACCESSIBLE
				: Hierarchical.CONDITION.NORMAL;
	}

	/**
	 * The condition follows the state info and cannot be set apart from it.
	 */
	@Override
	public void setCondition(Hierarchical.CONDITION condition) {
		// Every call throws, so code that sets a condition on any Hierarchical fails on tape
		// devices.
		throw new FeatureNotSupportedException();
	}

	@Override
	public Stateful.STATE getState() {
		// A device without a state row reads as OK; otherwise the row's state is returned as it
		// is, null included.
		return stateInfo == null ? Stateful.STATE.OK : stateInfo.getState();
	}

	@Override
	public String getTypeName() {
		// Goes by getType, so an unsaved device also gets its type name from its class.
		return (getType() == TYPE.TAPE_LIBRARY ? ResourceConstants.TYPE.TAPE_LIBRARY
				: ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE).getTypeName();
	}

	@Override
	public String getLocationName() {
		return location == null ? null : location.getName();
	}

	/**
	 * As a storage: the drive's hardware compression (its own algorithm, shown as FAST).
	 */
	@Override
	public Storage.COMPRESSION getCompression() {
		// A null compression reads as DISABLED, since only ENABLED maps to FAST.
		return TAPE_COMPRESSION.ENABLED == compression ? Storage.COMPRESSION.FAST : Storage.COMPRESSION.DISABLED;
	}

	/**
	 * Tape devices do not deduplicate.
	 */
	@Override
	public Boolean getDeduplication() {
		return Boolean.FALSE;
	}

	/**
	 * The drive does not report how well it compresses; 0 means unknown.
	 */
	@Override
	public int getCompressionRatio() {
		return 0;
	}

	@Override
	public int getDeduplicationRatio() {
		return 0;
	}

	/**
	 * Online while attached.
	 */
	@Override
	public boolean isOnline() {
		// Only an attached value of Boolean.TRUE counts; null, false or a missing state row means
		// offline.
		return stateInfo != null && Boolean.TRUE.equals(stateInfo.getAttached());
	}

	/**
	 * Capacity of the cartridges in the device.
	 */
	@Override
	public long getCapacity() {
		// Example: online cartridges with capacities of 100 and null, plus an offline one of 50,
		// give a total of 100.
		long total = 0;
		for (TapeCartridge cartridge : onlineCartridges()) {
			total += cartridge.getCapacity() == null ? 0 : cartridge.getCapacity();
		}
		return total;
	}

	/**
	 * Free space left on the cartridges in the device.
	 */
	@Override
	public long getFreeSpace() {
		// Same rule as capacity: a missing free space counts as 0, and offline cartridges are
		// skipped.
		long total = 0;
		for (TapeCartridge cartridge : onlineCartridges()) {
			total += cartridge.getFreeSpace() == null ? 0 : cartridge.getFreeSpace();
		}
		return total;
	}

	/**
	 * Space written on the cartridges in the device.
	 */
	@Override
	public long getAllocated() {
		// Reports the same sum as getConsumed.
		return getConsumed();
	}

	@Override
	public long getConsumed() {
		long total = 0;
		for (TapeCartridge cartridge : onlineCartridges()) {
			// Adds the getUsedSpace of each online cartridge as returned.
			total += cartridge.getUsedSpace();
		}
		return total;
	}

	private List<TapeCartridge> onlineCartridges() {
		// Builds a new list on each call, so the sums never change the mapped collection. A null
		// collection, as on a device built in memory, gives an empty list. Iterating the lazily
		// mapped cartridges loads them, which needs the collection already loaded or an open
		// persistence session.
		List<TapeCartridge> result = new java.util.ArrayList<>();
		if (cartridges != null) {
			for (TapeCartridge cartridge : cartridges) {
				if (cartridge.isOnline()) {
					result.add(cartridge);
				}
			}
		}
		return result;
	}

	/**
	 * Equal when of the same class with the same id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Compares exact classes, so a library and a drive with the same id are never equal.
		if (o == null || getClass() != o.getClass()) return false;
		TapeDevice that = (TapeDevice) o;
		return Objects.equals(id, that.id);
	}

	@Override
	public int hashCode() {
		// Hashes the id alone so that it agrees with equals.
		return Objects.hash(id);
	}

	/**
	 * Id and name only, for log lines.
	 */
	public String toShortString() {
		// Uses the runtime class name, so log lines show which subclass the device is.
		return getClass().getSimpleName() + "{id=" + id + ", name='" + name + "'}";
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" +
				"id=" + id +
				", name='" + name + '\'' +
				", deviceName='" + deviceName + '\'' +
				", uuid='" + uuid + '\'' +
				", path='" + path + '\'' +
				", compression=" + compression +
				", blockSize=" + blockSize +
				", stateInfo=" + stateInfo +
				'}';
	}
}
