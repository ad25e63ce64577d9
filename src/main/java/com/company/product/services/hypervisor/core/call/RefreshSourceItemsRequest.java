/*
 * Carries the inputs of a source-item refresh: the items, a stop listener and the owning job.
 * Lombok generates getters and chained setters that return this, and the only constructor takes
 * all three values in declared order.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.job.management.core.model.Job;

import java.util.Collection;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter(AccessLevel.NONE)
@AllArgsConstructor
@Accessors(chain = true)
public class RefreshSourceItemsRequest {
	/**
	 * Source items
	 */
	@Setter
	private Collection<SourceItem> sourceItems;
	/**
	 * Stop listener
	 */
	@Setter
	private StopListener stopListener;
	/**
	 * Job
	 */
	@Setter
	private Job job;
}
