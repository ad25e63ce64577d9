/*
 * Carries the outcome of removing savepoints from a backup object: which savepoints and
 * repositories were actually affected, which were already gone, whether the physical object was
 * absent, and any repository failure.
 */
package com.company.product.services.backup.discovery.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DestroyBackupObjectSavepointResponse {
	List<String> actuallyRemovedSavepointUuids;	
	List<Long> actuallyRemovedSavepointIds;
	List<Long> actuallyRepositoryIds;
	boolean physicalBackupObjectAbsent;
	RepositoryCallResponse repositoryFailure;
	/**
	 * Starts as an empty list rather than null, unlike the three lists the constructor sets, so
	 * callers can add to it directly.
	 */
	List<Long> alreadyAbsentSavepointIds=new ArrayList<>();
	
	public DestroyBackupObjectSavepointResponse(List<String> actuallyRemovedSavepointUuids, List<Long> actuallyRemovedSavepointIds, List<Long> actuallyRepositoryIds) {
		super();
		this.actuallyRemovedSavepointUuids = actuallyRemovedSavepointUuids;
		this.actuallyRemovedSavepointIds = actuallyRemovedSavepointIds;
		this.actuallyRepositoryIds = actuallyRepositoryIds;
	}
}
