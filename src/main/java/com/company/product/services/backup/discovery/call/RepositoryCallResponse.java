/*
 * Holds a repository call's result code and whether it may be retried. The constructor sets only
 * these two, leaving br null until it is set, and toString omits br.
 */
package com.company.product.services.backup.discovery.call;

import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RepositoryCallResponse {

	private REPOSITORY_RESULT result;
	
	private boolean canRetry;

	private BackupRepository br;
	
	public RepositoryCallResponse(REPOSITORY_RESULT result, boolean canRetry) {
		super();
		this.result = result;
		this.canRetry = canRetry;
	}

	/**
	 * Compares by identity, which is exact for enum constants. With no arguments it returns false,
	 * and a null argument matches a null result.
	 */
	public boolean isOneOf(REPOSITORY_RESULT... results) {
		for (REPOSITORY_RESULT res : results) {
			if (result==res) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Calling equals on the constant means a null result gives false rather than throwing.
	 */
	public boolean isCorrupted() {
		return REPOSITORY_RESULT.REPO_CORRUPTED.equals(result);
	}
	
	@Override
	public String toString() {
		return "result=" + result + ", canRetry=" + canRetry;
	}
	
}
