/*
 * Holds the outcome of discovering a tenant: a result code, the space required, a reason text, and
 * flags for assignment problems and database creation. All of these are set through setters that
 * return this.
 */
package com.company.product.services.multitenancy.discovery.call;

public class DiscoverResponse {

	public enum TENANT_DISCOVER_RESULT {OK, LOW_SPACE, LOW_LICENSES, NO_TENANT_DATA, CANNOT_CREATE_DB, ASSIGNED_ERROR, OTHER_ERROR};
	
	private TENANT_DISCOVER_RESULT result;
	/**
	 * Stays zero until set.
	 */
	private long requiredSpace = 0;
	private String reason;
	private boolean hasProblemAssigning;

	private boolean databaseCreated;

	/**
	 * True only when the result is OK; a result that was never set gives false.
	 */
	public boolean isOk() {
		return TENANT_DISCOVER_RESULT.OK.equals(result);
	}

	public String getReason() {
		return reason;
	}

	public DiscoverResponse setReason(String reason) {
		this.reason = reason;
		return this;
	}

	public TENANT_DISCOVER_RESULT getResult() {
		return result;
	}

	public DiscoverResponse setResult(TENANT_DISCOVER_RESULT result) {
		this.result = result;
		return this;
	}

	public long getRequiredSpace() {
		return requiredSpace;
	}

	public DiscoverResponse setRequiredSpace(long requiredSpace) {
		this.requiredSpace = requiredSpace;
		return this;
	}

	public boolean isHasProblemAssigning() {
		return hasProblemAssigning;
	}

	public DiscoverResponse setHasProblemAssigning(final boolean hasProblemAssigning) {
		this.hasProblemAssigning = hasProblemAssigning;
		return this;
	}

	public boolean isDatabaseCreated() {
		return databaseCreated;
	}

	public DiscoverResponse setDatabaseCreated(final boolean databaseCreated) {
		this.databaseCreated = databaseCreated;
		return this;
	}
}
