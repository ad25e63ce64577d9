/*
 * Entity for a library's changer device, stored in TapeLibraryChangers with its path, device name,
 * address, serial number, uuid, owning library and desired flag. Unlike slots and drives, it does
 * not extend the shared container class and holds no cartridge or index. Its setters return the
 * changer itself for chaining, its name is its path, and equality rests on the id.
 */
package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.core.model.IdentifiableUuid;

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
import jakarta.persistence.Table;

import java.util.Objects;

@Entity
@Table(name = "TapeLibraryChangers")
@Access(AccessType.FIELD)
public class TapeLibraryChanger implements IdentifiableUuid {

	/**
	 * Attribute names for queries; LIBRARY_FIELD has the same text that TapeLibrary passes
	 * literally as mappedBy for its changers.
	 */
	public static String PATH_FIELD = "path";
	public static String LIBRARY_FIELD = "library";
	public static String DESIRED_FIELD = "desired";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "path", nullable = false)
	private String path;

	@Basic
	@Column(name = "DeviceName", nullable = false)
	private String deviceName;

	@Basic
	@Column(name = "Address", nullable = false)
	private String address;

	@Basic
	@Column(name = "SerialNumber", nullable = false)
	private String serialNumber;

	@Basic
	@Column(name = "Uuid")
	private String uuid;

	/**
	 * Eager fetch loads the owning library whenever a changer is loaded, whereas slots and drives
	 * fetch theirs lazily; the column is nullable, so a changer can exist unattached.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "TapeLibraryId", nullable = true)
	private TapeLibrary library;

	/**
	 * Starts as false on a new instance, since the column rejects null.
	 */
	@Basic
	@Column(name = "Desired", nullable = false)
	private Boolean desired = Boolean.FALSE;

	@Override
	public Long getId() {
		return id;
	}

	public TapeLibraryChanger setId(Long id) {
		this.id = id;
		return this;
	}

	public String getPath() {
		return path;
	}

	public TapeLibraryChanger setPath(String path) {
		this.path = path;
		return this;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public TapeLibraryChanger setDeviceName(String deviceName) {
		this.deviceName = deviceName;
		return this;
	}

	public String getAddress() {
		return address;
	}

	public TapeLibraryChanger setAddress(String address) {
		this.address = address;
		return this;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public TapeLibraryChanger setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
		return this;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public TapeLibraryChanger setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public TapeLibrary getLibrary() {
		return library;
	}

	public TapeLibraryChanger setLibrary(TapeLibrary library) {
		this.library = library;
		return this;
	}

	public Boolean getDesired() {
		return desired;
	}

	public TapeLibraryChanger setDesired(Boolean desired) {
		this.desired = desired;
		return this;
	}

	@Override
	public String getName() {
		// A null path gives "null".
		return String.valueOf(path);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Only an object of exactly the same runtime class can match, which is stricter than the
		// container's instance check; two changers with null ids are equal.
		if (o == null || getClass() != o.getClass()) return false;
		TapeLibraryChanger that = (TapeLibraryChanger) o;
		return Objects.equals(id, that.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}
}
