/*
 * Entity for a drive inside a tape library, stored in TapeLibraryDrives, adding device identity
 * fields (path, device name, address, serial number, uuid) to the inherited container mapping. The
 * inherited index is stored in column PathIndex, and rows are kept in the second-level cache with
 * read-write concurrency. Equality and hash combine the inherited id with the path.
 */
package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.device.core.model.Drive;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Objects;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "TapeLibraryDrives")
@Access(AccessType.FIELD)
@AttributeOverrides({
		@AttributeOverride(name = "index", column = @Column(name = "PathIndex")),
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TapeLibraryDrive extends AbstractTapeLibraryCartridgeContainer<TapeLibraryDrive>
		implements Drive {

	public static final String PATH_FIELD = "path";

	// The column name reuses PATH_FIELD, so the constant is both the attribute name and the column
	// name.
	@Basic
	@Column(name = PATH_FIELD, nullable = false)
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

	public String getPath() {
		return path;
	}

	public TapeLibraryDrive setPath(String path) {
		this.path = path;
		return this;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public TapeLibraryDrive setDeviceName(String deviceName) {
		this.deviceName = deviceName;
		return this;
	}

	public String getAddress() {
		return address;
	}

	public TapeLibraryDrive setAddress(String address) {
		this.address = address;
		return this;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public TapeLibraryDrive setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
		return this;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public TapeLibraryDrive setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	@Override
	public String toString() {
		// Prefixes the inherited text: path p, id 3 and index 0 give TapeLibraryDrive{path='p'}
		// {id=3, index=0}.
		return "TapeLibraryDrive{path='" + path + "'} " + super.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof TapeLibraryDrive)) return false;
		// The inherited check compares ids, so a match needs both the same id and the same path.
		if (!super.equals(o)) return false;
		TapeLibraryDrive that = (TapeLibraryDrive) o;
		return Objects.equals(path, that.path);
	}

	@Override
	public int hashCode() {
		// The hash mixes the id-based inherited hash with the path, so objects that are equal here
		// hash alike.
		return Objects.hash(super.hashCode(), path);
	}

}
