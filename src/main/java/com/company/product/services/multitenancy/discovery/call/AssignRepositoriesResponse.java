/*
 * Reports the repository items whose assignment to a tenant failed, split into new items and items
 * being unassigned, with setters that return this for chaining.
 */
package com.company.product.services.multitenancy.discovery.call;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class AssignRepositoriesResponse {

	private List<String> failedNewItems;
	private List<String> failedUnassignedItems;

	public List<String> getFailedNewItems() {
		return failedNewItems;
	}

	public AssignRepositoriesResponse setFailedNewItems(final List<String> failedNewItems) {
		this.failedNewItems = failedNewItems;
		return this;
	}

	public List<String> getFailedUnassignedItems() {
		return failedUnassignedItems;
	}

	public AssignRepositoriesResponse setFailedUnassignedItems(final List<String> failedUnassignedItems) {
		this.failedUnassignedItems = failedUnassignedItems;
		return this;
	}
	
	/**
	 * True when either list holds at least one item; a list left null counts as empty, so a fresh
	 * response reports no error.
	 */
	public boolean hasError() {
		return CollectionUtils.isNotEmpty(getFailedNewItems()) || CollectionUtils.isNotEmpty(getFailedUnassignedItems());
	}
}
