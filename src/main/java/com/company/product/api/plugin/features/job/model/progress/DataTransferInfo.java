package com.company.product.api.plugin.features.job.model.progress;


/**
 * Byte counts of a job's data transfer.
 */
public interface DataTransferInfo {

	Long getTotalCopied();

	Long getTotalCopiedUncompressed();

	/**
	 * Whether the written savepoint is incomplete (the target ran out of space).
	 */
	boolean isIncompleteSavepoint();
}
