/*
 * Mutable holder for one backup repository's summary, filled by DefaultJobSummaryIntegration in a
 * single chained call. Every setter returns this, which is what makes that chaining possible. The
 * size fields are Long and stay null until set, while the flags and ratios are primitives that
 * default to false or 0. Boolean getters use the get prefix rather than is.
 */
package com.company.product.services.job.summary.facade.integration.dto;

import com.company.product.api.constants.ApiConstants;

public class BackupRepositorySummaryDto {
	/**
	 * Filled from the repository's capacity rather than from a field named size.
	 */
	private Long size;
	private Long free;
	private Long allocated;
	/**
	 * Filled from the repository's consumed space.
	 */
	private Long consumed;
	private boolean attached;
	private boolean deduplication;
	/**
	 * Converted from the repository's own compression value to the API enum through
	 * DtoHelperService.
	 */
	private ApiConstants.COMPRESSION compression;
	/**
	 * Both ratios are primitive ints, so an unset ratio reads as 0 rather than null.
	 */
	private int deduplicationRatio;
	private int compressionRatio;
	private Long logicalSize;
	private String transporterName;
	/**
	 * Filled from the repository's desired path.
	 */
	private String path;
	/**
	 * dataStorageType and type hold the toString() text of the repository's values, not the values
	 * themselves.
	 */
	private String dataStorageType;
	private String type;
	/**
	 * Copied straight from the repository's bucket name.
	 */
	private String bucket;
	/**
	 * storageAccount and storageContainer are null when the repository has no container.
	 */
	private String storageAccount;
	private String storageContainer;


	public Long getSize() {
		return size;
	}

	public BackupRepositorySummaryDto setSize(Long size) {
		this.size = size;
		return this;
	}

	public Long getFree() {
		return free;
	}

	public BackupRepositorySummaryDto setFree(Long free) {
		this.free = free;
		return this;
	}

	public Long getAllocated() {
		return allocated;
	}

	public BackupRepositorySummaryDto setAllocated(Long allocated) {
		this.allocated = allocated;
		return this;
	}

	public Long getConsumed() {
		return consumed;
	}

	public BackupRepositorySummaryDto setConsumed(Long consumed) {
		this.consumed = consumed;
		return this;
	}

	public boolean getDeduplication() {
		return deduplication;
	}

	public BackupRepositorySummaryDto setDeduplication(boolean deduplication) {
		this.deduplication = deduplication;
		return this;
	}

	public ApiConstants.COMPRESSION getCompression() {
		return compression;
	}

	public BackupRepositorySummaryDto setCompression(ApiConstants.COMPRESSION compression) {
		this.compression = compression;
		return this;
	}

	public int getDeduplicationRatio() {
		return deduplicationRatio;
	}

	public BackupRepositorySummaryDto setDeduplicationRatio(int deduplicationRatio) {
		this.deduplicationRatio = deduplicationRatio;
		return this;
	}

	public int getCompressionRatio() {
		return compressionRatio;
	}

	public BackupRepositorySummaryDto setCompressionRatio(int compressionRatio) {
		this.compressionRatio = compressionRatio;
		return this;
	}

	public Long getLogicalSize() {
		return logicalSize;
	}

	public BackupRepositorySummaryDto setLogicalSize(Long logicalSize) {
		this.logicalSize = logicalSize;
		return this;
	}

	public String getTransporterName() {
		return transporterName;
	}

	public BackupRepositorySummaryDto setTransporterName(String transporterName) {
		this.transporterName = transporterName;
		return this;
	}

	public String getPath() {
		return path;
	}

	public BackupRepositorySummaryDto setPath(String path) {
		this.path = path;
		return this;
	}

	/**
	 * Named getAttached rather than isAttached, matching getDeduplication.
	 */
	public boolean getAttached() {
		return attached;
	}

	public BackupRepositorySummaryDto setAttached(boolean attached) {
		this.attached = attached;
		return this;
	}

	public String getDataStorageType() {
		return dataStorageType;
	}

	public BackupRepositorySummaryDto setDataStorageType(String dataStorageType) {
		this.dataStorageType = dataStorageType;
		return this;
	}

	public String getType() {
		return type;
	}

	public BackupRepositorySummaryDto setType(String type) {
		this.type = type;
		return this;
	}

	public String getBucket() {
		return bucket;
	}

	public BackupRepositorySummaryDto setBucket(String bucket) {
		this.bucket = bucket;
		return this;
	}

	public String getStorageAccount() {
		return storageAccount;
	}

	public BackupRepositorySummaryDto setStorageAccount(String storageAccount) {
		this.storageAccount = storageAccount;
		return this;
	}

	public String getStorageContainer() {
		return storageContainer;
	}

	public BackupRepositorySummaryDto setStorageContainer(String storageContainer) {
		this.storageContainer = storageContainer;
		return this;
	}


}
