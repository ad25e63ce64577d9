/*
 * Persists one tape cartridge as a JPA entity in the TapeCartridges table, read and written
 * through its fields and kept in Hibernate's read-write second-level cache. Five nested enums give
 * its status, contents, access type, use and health. Eager many-to-one links point to its device,
 * media pool and location, while the library slot and drive links are the lazy inverse side, owned
 * by the slot or drive. Setters return the instance so calls can chain, and isOnline and
 * getUsedSpace derive values from the stored fields. Equality rests on the generated id alone,
 * with a hash that stays fixed across persisting.
 */
package com.company.product.services.tape.cartridge.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.Objects;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A tape cartridge known to the product. It is in a device (a standalone drive, or a drive or slot
 * of a library) while online, and kept at a location while offline.
 */
@Entity
@Table(name = "TapeCartridges")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TapeCartridge implements Identifiable, com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage {

	/**
	 * These are the names of the mapped Java fields, not of columns, so they must match the field
	 * names exactly; renaming device, mediaPool, barcode or uuid means updating these too.
	 */
	public static final String DEVICE_FIELD = "device";
	public static final String MEDIA_POOL_FIELD = "mediaPool";
	public static final String BARCODE_FIELD = "barcode";
	public static final String UUID_FIELD = "uuid";

	/**
	 * Where the cartridge is, or what the product does with it.
	 */
	public enum TAPE_CARTRIDGE_STATUS {
		ONLINE,
		OFFLINE,
		MOVING,
		SCANNING,
		READING,
		WRITING,
		ERASING,
		CLEANING;

		@Override
		public String toString() {
			// Gives the name with only its first letter upper case, e.g. MOVING becomes "Moving".
			// A constant name is never empty, so charAt(0) always exists.
			String s = name().toLowerCase();
			return Character.toUpperCase(s.charAt(0)) + s.substring(1);
		}
	}

	/**
	 * What the cartridge holds, as the device reported it.
	 */
	public enum TAPE_CARTRIDGE_CONTENTS {
		EMPTY,
		SUPPORTED,
		ALIEN,
		UNKNOWN
	}

	/**
	 * Access of the cartridge: read/write, read only, write once, or a cleaning cartridge.
	 */
	public enum TAPE_CARTRIDGE_TYPE {
		RW,
		RO,
		WORM,
		READ_ONLY,
		CLEANING
	}

	/**
	 * Use of the cartridge by the product.
	 */
	public enum TAPE_CARTRIDGE_STATE {
		NEW,
		AVAILABLE,
		BACKUP,
		BACKUP_OLD,
		FULL,
		ALIEN_DATA,
		UNKNOWN
	}

	/**
	 * Health of the cartridge after the last operation on it.
	 */
	public enum TAPE_CARTRIDGE_STATE_INFO {
		OK,
		WARNING,
		ERROR,
		INACCESSIBLE
	}

	/**
	 * Null until the row is inserted, since the database assigns it; equals depends on that.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Name")
	private String name;

	@Basic
	@Column(name = "Label")
	private String label;

	@Basic
	@Column(name = "Barcode")
	private String barcode;

	@Basic
	@Column(name = "Uuid")
	private String uuid;

	@Basic
	@Column(name = "PreviousUuid")
	private String previousUuid;

	@Basic
	@Column(name = "Type")
	private TAPE_CARTRIDGE_TYPE type;

	@Basic
	@Column(name = "Contents")
	private TAPE_CARTRIDGE_CONTENTS contents;

	@Basic
	@Column(name = "State")
	private TAPE_CARTRIDGE_STATE state;

	@Basic
	@Column(name = "StateInfo")
	private TAPE_CARTRIDGE_STATE_INFO stateInfo;

	/**
	 * A new cartridge counts as ONLINE until a status is set.
	 */
	@Basic
	@Column(name = "Status", nullable = false)
	private TAPE_CARTRIDGE_STATUS status = TAPE_CARTRIDGE_STATUS.ONLINE;

	/**
	 * Capacity and free space may be null when unknown; getUsedSpace reports 0 used when either is
	 * null.
	 */
	@Basic
	@Column(name = "Capacity")
	private Long capacity;

	@Basic
	@Column(name = "FreeSpace")
	private Long freeSpace;

	@Basic
	@Column(name = "BlockSize")
	private Integer blockSize;

	/**
	 * Set by the user: the backups on the cartridge may be overwritten.
	 */
	@Basic
	@Column(name = "MarkedAsFree", nullable = false)
	private Boolean markedAsFree = Boolean.FALSE;

	/**
	 * Vid of the drive or slot the cartridge was last seen in.
	 */
	@Basic
	@Column(name = "PreviousContainerVid")
	private String previousContainerVid;

	/**
	 * The join column is nullable, so this may be null; callers such as the DTO converter
	 * null-check it before use.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "TapeDeviceId", nullable = true)
	private TapeDevice device;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "TapeMediaPoolId", nullable = true)
	private TapeMediaPool mediaPool;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "TapeLocationId", nullable = true)
	private TapeLocation location;

	/**
	 * The library slot holding the cartridge (owned by the slot).
	 */
	@OneToOne(mappedBy = "insertedCartridge", fetch = FetchType.LAZY)
	private TapeLibrarySlot librarySlot;

	/**
	 * The library drive holding the cartridge (owned by the drive).
	 */
	@OneToOne(mappedBy = "insertedCartridge", fetch = FetchType.LAZY)
	private TapeLibraryDrive libraryDrive;

	/**
	 * The four timestamps are mapped through the same custom Hibernate type instead of a standard
	 * JPA temporal mapping, and any of them may be null.
	 */
	@Column(name = "LastWritten")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime lastWritten;

	@Column(name = "OverwritableAfter")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime overwritableAfter;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	// ==========================================================================================

	public boolean isCleaningCartridge() {
		// The constant comes first, so a null type yields false instead of throwing.
		return TAPE_CARTRIDGE_TYPE.CLEANING == type;
	}

	public boolean isOnline() {
		// Only OFFLINE counts as offline: MOVING, READING, CLEANING and the other values, and a
		// null status, all count as online.
		return TAPE_CARTRIDGE_STATUS.OFFLINE != status;
	}

	/**
	 * Used space: capacity less free space, 0 when either is unknown.
	 */
	public Long getUsedSpace() {
		// Returns 0 rather than null, so the DTO always gets a number.
		if (capacity == null || freeSpace == null) {
			return 0L;
		}
		// Clamped at 0 when the reported free space exceeds capacity: capacity 100 and free 30
		// give 70, while capacity 100 and free 120 give 0.
		return Math.max(0L, capacity - freeSpace);
	}

	// ==========================================================================================

	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Like every setter here, this assigns without checks and returns this for chaining.
	 */
	public TapeCartridge setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public TapeCartridge setName(String name) {
		this.name = name;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public TapeCartridge setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getBarcode() {
		return barcode;
	}

	public TapeCartridge setBarcode(String barcode) {
		this.barcode = barcode;
		return this;
	}

	public String getUuid() {
		return uuid;
	}

	public TapeCartridge setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public String getPreviousUuid() {
		return previousUuid;
	}

	public TapeCartridge setPreviousUuid(String previousUuid) {
		this.previousUuid = previousUuid;
		return this;
	}

	public TAPE_CARTRIDGE_TYPE getType() {
		return type;
	}

	public TapeCartridge setType(TAPE_CARTRIDGE_TYPE type) {
		this.type = type;
		return this;
	}

	public TAPE_CARTRIDGE_CONTENTS getContents() {
		return contents;
	}

	public TapeCartridge setContents(TAPE_CARTRIDGE_CONTENTS contents) {
		this.contents = contents;
		return this;
	}

	public TAPE_CARTRIDGE_STATE getState() {
		return state;
	}

	public TapeCartridge setState(TAPE_CARTRIDGE_STATE state) {
		this.state = state;
		return this;
	}

	public TAPE_CARTRIDGE_STATE_INFO getStateInfo() {
		return stateInfo;
	}

	public TapeCartridge setStateInfo(TAPE_CARTRIDGE_STATE_INFO stateInfo) {
		this.stateInfo = stateInfo;
		return this;
	}

	public TAPE_CARTRIDGE_STATUS getStatus() {
		return status;
	}

	public TapeCartridge setStatus(TAPE_CARTRIDGE_STATUS status) {
		this.status = status;
		return this;
	}

	public Long getCapacity() {
		return capacity;
	}

	public TapeCartridge setCapacity(Long capacity) {
		this.capacity = capacity;
		return this;
	}

	public Long getFreeSpace() {
		return freeSpace;
	}

	public TapeCartridge setFreeSpace(Long freeSpace) {
		this.freeSpace = freeSpace;
		return this;
	}

	/**
	 * Block size the cartridge was initialized with.
	 */
	public Integer getBlockSize() {
		return blockSize;
	}

	public TapeCartridge setBlockSize(Integer blockSize) {
		this.blockSize = blockSize;
		return this;
	}

	public boolean isMarkedAsFree() {
		// Null-safe: a null flag, which the setter accepts, reads as false.
		return Boolean.TRUE.equals(markedAsFree);
	}

	public TapeCartridge setMarkedAsFree(Boolean markedAsFree) {
		this.markedAsFree = markedAsFree;
		return this;
	}

	public String getPreviousContainerVid() {
		return previousContainerVid;
	}

	public TapeCartridge setPreviousContainerVid(String previousContainerVid) {
		this.previousContainerVid = previousContainerVid;
		return this;
	}

	public TapeDevice getDevice() {
		return device;
	}

	public TapeCartridge setDevice(TapeDevice device) {
		this.device = device;
		return this;
	}

	public TapeMediaPool getMediaPool() {
		return mediaPool;
	}

	public TapeCartridge setMediaPool(TapeMediaPool mediaPool) {
		this.mediaPool = mediaPool;
		return this;
	}

	public TapeLocation getLocation() {
		return location;
	}

	public TapeCartridge setLocation(TapeLocation location) {
		this.location = location;
		return this;
	}

	public TapeLibrarySlot getLibrarySlot() {
		return librarySlot;
	}

	/**
	 * Only the in-memory link changes. The slot's insertedCartridge owns the relation, so
	 * persisting needs the slot side set as well.
	 */
	public TapeCartridge setLibrarySlot(TapeLibrarySlot librarySlot) {
		this.librarySlot = librarySlot;
		return this;
	}

	public TapeLibraryDrive getLibraryDrive() {
		return libraryDrive;
	}

	/**
	 * As with the slot, the drive's insertedCartridge is what gets stored.
	 */
	public TapeCartridge setLibraryDrive(TapeLibraryDrive libraryDrive) {
		this.libraryDrive = libraryDrive;
		return this;
	}

	public DateTime getLastWritten() {
		return lastWritten;
	}

	public TapeCartridge setLastWritten(DateTime lastWritten) {
		this.lastWritten = lastWritten;
		return this;
	}

	public DateTime getOverwritableAfter() {
		return overwritableAfter;
	}

	public TapeCartridge setOverwritableAfter(DateTime overwritableAfter) {
		this.overwritableAfter = overwritableAfter;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public TapeCartridge setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public TapeCartridge setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

	// ==========================================================================================

	/**
	 * Id, name and barcode only, for log lines.
	 */
	public String toShortString() {
		// Reads only fields of this row, so no association is loaded.
		return "TapeCartridge{id=" + id + ", name='" + name + "', barcode='" + barcode + "'}";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Compares with getClass, so only objects of exactly this class can be equal.
		if (o == null || getClass() != o.getClass()) return false;
		TapeCartridge that = (TapeCartridge) o;
		// Two unsaved cartridges (id null) are never equal, even with the same barcode; an unsaved
		// one equals only itself, through the identity check above.
		return id != null && Objects.equals(id, that.id);
	}

	@Override
	public int hashCode() {
		// Returns the same value for every cartridge, so the hash does not change when the id is
		// assigned on insert. A cartridge put in a HashSet before saving can still be found after.
		return getClass().hashCode();
	}

	@Override
	public String toString() {
		// Leaves out the device, pool, location, slot, drive and timestamps, so printing never
		// loads the lazy slot or drive links.
		return "TapeCartridge{" +
				"id=" + id +
				", name='" + name + '\'' +
				", barcode='" + barcode + '\'' +
				", uuid='" + uuid + '\'' +
				", previousUuid='" + previousUuid + '\'' +
				", type=" + type +
				", contents=" + contents +
				", state=" + state +
				", stateInfo=" + stateInfo +
				", status=" + status +
				", capacity=" + capacity +
				", freeSpace=" + freeSpace +
				", blockSize=" + blockSize +
				", markedAsFree=" + markedAsFree +
				", previousContainerVid='" + previousContainerVid + '\'' +
				'}';
	}
}
