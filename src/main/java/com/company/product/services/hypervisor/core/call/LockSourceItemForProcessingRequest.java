package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Lock item for processing request
 */
@Getter
@Setter(AccessLevel.NONE)
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class LockSourceItemForProcessingRequest {
	/**
	 * Lock owner
	 */
	@Setter
	private LockOwner lockOwner;
	/**
	 * Lock reason
	 */
	@Setter
	private LockingConstants.LOCK_REASON lockReason;
	/**
	 * Source object
	 */
	@Setter
	private Identifiable sourceObject;
	/**
	 * is exclusive lock
	 */
	@Setter
	private boolean exclusive;
	/**
	 * bind lock to thread or not
	 */
	@Setter
	private boolean bindToThread;
}
