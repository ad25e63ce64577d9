/*
 * Records that an item recovery session could not be opened, with the operation it belonged to,
 * the failure text and, for a repeated recovery, the activity it repeats. The constructor fills
 * four final fields and then sets the title and description keys through the inherited setters.
 * The getters only read back the stored values.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Opening the item recovery session {@code sessionUuid} for a recovery failed; when the recovery repeats an activity, {@code originalRecoveryActivityId} names it.
 */
@EventObject(
		uuid = "3786093DD06A458387B533B504520CE7",
		id = "rts.recovery.failed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.ERROR
		})
public class CommonRecoveryFailedEvent extends AbstractEvent {

	private final String sessionUuid;
	private final String operationUuid;
	private final String statusDesc;
	// Boxed Long so it can stay null when the recovery is not a repeat of an earlier activity.
	private final Long originalRecoveryActivityId;

	public CommonRecoveryFailedEvent(String sessionUuid, String operationUuid, String statusDesc, Long originalRecoveryActivityId) {
		this.sessionUuid = sessionUuid;
		this.operationUuid = operationUuid;
		this.statusDesc = statusDesc;
		this.originalRecoveryActivityId = originalRecoveryActivityId;
		setL7Title("event.rts.recovery.failed.title");
		// A null statusDesc becomes "" only as the description argument. The field keeps the null,
		// so getStatusDesc still returns null.
		setL7Description("event.rts.recovery.failed.text", statusDesc == null ? "" : statusDesc);
	}

	public String getSessionUuid() {
		return sessionUuid;
	}

	public String getOperationUuid() {
		return operationUuid;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

	public Long getOriginalRecoveryActivityId() {
		return originalRecoveryActivityId;
	}
}
