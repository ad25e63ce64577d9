/*
 * Library device entity that owns its slots, drives and changers through the library field on each
 * child; all three lists are lazy and are loaded only on access.
 */
package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.tape.device.core.model.TapeDevice;

import jakarta.persistence.CascadeType;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;

import java.util.List;

import org.hibernate.annotations.OrderBy;

@Entity
@DiscriminatorValue("1")
public class TapeLibrary extends TapeDevice {

	/**
	 * Because of mappedBy, the child's library field holds the join column, so a child added here
	 * must also point back with setLibrary; cascade ALL with orphanRemoval persists children along
	 * with the library and deletes one dropped from the list.
	 */
	@OneToMany(mappedBy = TapeLibrarySlot.LIBRARY_FIELD, cascade = CascadeType.ALL, fetch = FetchType.LAZY,
			orphanRemoval = true)
	@OrderBy(clause = TapeLibrarySlot.INDEX_FIELD + " ASC")
	private List<TapeLibrarySlot> slots;

	@OneToMany(mappedBy = TapeLibraryDrive.LIBRARY_FIELD, cascade = CascadeType.ALL, fetch = FetchType.LAZY,
			orphanRemoval = true)
	@OrderBy(clause = TapeLibraryDrive.INDEX_FIELD + "  ASC")
	private List<TapeLibraryDrive> drives;

	/**
	 * There is no ordering clause, so the order of changers is not fixed.
	 */
	@OneToMany(mappedBy = "library", cascade = CascadeType.ALL, fetch = FetchType.LAZY,
			orphanRemoval = true)
	private List<TapeLibraryChanger> changers;


	public List<TapeLibrarySlot> getSlots() {
		return slots;
	}

	public void setSlots(List<TapeLibrarySlot> slots) {
		this.slots = slots;
	}

	public List<TapeLibraryDrive> getDrives() {
		return drives;
	}

	public void setDrives(List<TapeLibraryDrive> drives) {
		this.drives = drives;
	}

	public List<TapeLibraryChanger> getChangers() {
		return changers;
	}

	public TapeLibrary setChangers(List<TapeLibraryChanger> changers) {
		this.changers = changers;
		return this;
	}
}
