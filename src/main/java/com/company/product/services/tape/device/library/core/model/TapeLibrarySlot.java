/*
 * Entity for a cartridge slot in a tape library; all slot subtypes share the TapeLibrarySlots
 * table and are told apart by the integer type column. The inherited index is stored in column
 * Slot, and rows are cached read-write in the second-level cache.
 */
package com.company.product.services.tape.device.library.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorType;
import jakarta.persistence.Entity;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "TapeLibrarySlots")
@Access(AccessType.FIELD)
@AttributeOverrides({
		@AttributeOverride(name = "index", column = @Column(name = "Slot")),
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = TapeLibrarySlot.TYPE_FIELD, discriminatorType = DiscriminatorType.INTEGER)
public class TapeLibrarySlot extends AbstractTapeLibraryCartridgeContainer<TapeLibrarySlot> {

	public static final String NORMAL_SLOT_TYPE_VALUE = "0";
	public static final String MAIL_SLOT_TYPE_VALUE = "1";
	public static final String TYPE_FIELD = "type";

	// Read-only mirror of the discriminator: Hibernate writes the column from the subclass's
	// discriminator value, so setType never reaches the database. Without @Enumerated the enum
	// maps by ordinal, so 0 reads as NORMAL_SLOT and 1 as MAIL_SLOT.
	@Basic
	@Column(name = TYPE_FIELD, nullable = false, insertable = false, updatable = false)
	private TYPE type;

	// The constant order must stay as it is, since ordinals 0 and 1 are what the column stores.
	public enum TYPE {
		NORMAL_SLOT, // NORMAL_SLOT_TYPE_VALUE
		MAIL_SLOT, // MAIL_SLOT_TYPE_VALUE
	}

	public TYPE getType() {
		return type;
	}

	public TapeLibrarySlot setType(TYPE type) {
		this.type = type;
		return this;
	}

	@Override
	public String toString() {
		return "TapeLibrarySlot{type=" + type + "} " + super.toString();
	}

}
