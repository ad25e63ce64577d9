package com.company.product.services.tape.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;

import org.joda.time.DateTime;

/**
 * A tape target a backup copy job can write to: a tape device (library or standalone drive) or a
 * media pool.
 */
public interface TargetTapeBackupStorage extends Hierarchical, Stateful, StorageType {

	/**
	 * Kind of the storage as shown to the user.
	 */
	String getTypeName();

	/**
	 * Name of the place the storage is kept at, or null when it has none.
	 */
	String getLocationName();

	DateTime getUpdated();

	/**
	 * A tape storage is reachable unless its state says it is inaccessible.
	 */
	@Override
	default boolean isAccessible() {
		return getState() != Stateful.STATE.INACCESSIBLE;
	}
}
