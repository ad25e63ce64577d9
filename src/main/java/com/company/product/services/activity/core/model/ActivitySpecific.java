package com.company.product.services.activity.core.model;

import com.company.product.services.core.model.Identifiable;

/**
 * The type-specific record attached one-to-one to an {@link Activity} (job run, recovery, tape,
 * self backup, repository maintenance...), saved by the integration of the activity's type.
 */
public interface ActivitySpecific extends Identifiable {

	/**
	 * The UUID of the record, for the kinds that have one; null otherwise.
	 */
	default String getUuid() {
		return null;
	}
}
