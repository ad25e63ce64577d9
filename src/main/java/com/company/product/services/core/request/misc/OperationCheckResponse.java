package com.company.product.services.core.request.misc;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * Whether an operation (remove, edit, maintenance...) may go ahead, and if not, the items that
 * block it and the job that owns the checked item.
 */
@Getter
@ToString
public class OperationCheckResponse {

	private final List<Identifiable> blockingItems;
	@N
	private final Job owningJob;
	private final boolean canProceed;
	/**
	 * The item the check was made for, when the caller records it.
	 */
	@N
	private Identifiable checkedItem;

	public OperationCheckResponse(@N Collection<? extends Identifiable> blockingItems, @N Job owningJob, boolean canProceed) {
		this.blockingItems = blockingItems == null ? new ArrayList<>() : new ArrayList<>(blockingItems);
		this.owningJob = owningJob;
		this.canProceed = canProceed;
	}

	public OperationCheckResponse setCheckedItem(@N Identifiable checkedItem) {
		this.checkedItem = checkedItem;
		return this;
	}

}
