/*
 * Shared JPA mapping for a library position that can hold one cartridge, inherited by the slot and
 * drive entities. It maps the generated id, the position index, the owning library, the inserted
 * cartridge and the desired flag, while each subclass supplies its own table and index column.
 * Setters other than setInsertedCartridge return the subclass type T so calls can be chained, and
 * equality rests on the id alone.
 */
package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToOne;

import java.util.Objects;

@MappedSuperclass
public abstract class AbstractTapeLibraryCartridgeContainer<T
		extends AbstractTapeLibraryCartridgeContainer>
		implements TapeLibraryCartridgeContainer {

	/**
	 * Attribute names kept as constants so queries and mappings, such as TapeLibrary's mappedBy
	 * and ordering, can refer to them; INSERTED_CARTRIDGE_ID_FIELD is a dotted path into the
	 * cartridge.
	 */
	public static final String ID_FIELD = "id";
	public static final String UUID_FIELD = "uuid";
	public static final String INSERTED_CARTRIDGE_FIELD = "insertedCartridge";
	public static final String INSERTED_CARTRIDGE_ID_FIELD = "insertedCartridge.id";
	public static final String LIBRARY_FIELD = "library";
	public static final String INDEX_FIELD = "index";
	public static final String DESIRED_FIELD = "desired";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	private Integer index;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TapeLibraryId", nullable = true)
	private TapeLibrary library;

	/**
	 * The unique join column lets a cartridge be referenced by at most one row of each subclass
	 * table.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TapeCartridgeId", nullable = true, unique = true)
	private TapeCartridge insertedCartridge;

	@Basic
	@Column(name = "Desired", nullable = false)
	private Boolean desired = Boolean.FALSE;

	@Override
	public Long getId() {
		return id;
	}

	public T setId(Long id) {
		this.id = id;
		return (T) this;
	}

	@Override
	public String getName() {
		// The name is the index as text: index 5 gives "5", and a null index gives "null".
		return String.valueOf(index);
	}

	@Override
	public Integer getIndex() {
		return index;
	}

	public T setIndex(Integer index) {
		this.index = index;
		return (T) this;
	}

	@Override
	public TapeLibrary getLibrary() {
		return library;
	}

	public T setLibrary(TapeLibrary library) {
		this.library = library;
		return (T) this;
	}

	public TapeCartridge getInsertedCartridge() {
		return insertedCartridge;
	}

	@Override
	public void setInsertedCartridge(TapeCartridge insertedCartridge) {
		this.insertedCartridge = insertedCartridge;
	}

	public Boolean getDesired() {
		return desired;
	}

	public T setDesired(Boolean desired) {
		this.desired = desired;
		return (T) this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AbstractTapeLibraryCartridgeContainer)) return false;
		// Accepts o when either object's class is an instance of the other's, so a subclass
		// instance can still match, and then compares ids; two instances that both have a null id
		// count as equal.
		if (!getClass().isInstance(o) && !o.getClass().isInstance(this)) return false;
		AbstractTapeLibraryCartridgeContainer that = (AbstractTapeLibraryCartridgeContainer) o;
		return Objects.equals(id, that.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}

	@Override
	public String toString() {
		return "{id=" + id + ", index=" + index + '}';
	}
}
