/*
 * Builds a persistent event that a backup object was removed from a repository, choosing the
 * description's final part from whether destruction was requested and done. It also carries the
 * object's id and a list of savepoint ids for readers of its getters.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.List;

@EventObject(
	uuid = "8A9E9EB53A2BFDD0013A2C048FF30001",
	id = "bo.removed",
	isTransient = false, 
	supportedSeverities = {
		PlatformEventConstants.SEVERITY.INFO, 
		PlatformEventConstants.SEVERITY.ERROR, 
		PlatformEventConstants.SEVERITY.WARNING
	}
)
public class BackupObjectRemovedEvent extends AbstractEvent implements ParameterAware {

	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	
	private Long boId;
	
	private Long lParam;
	
	// Package-private and stored exactly as passed, so the caller and this event share one list
	// instance.
	List<Long> savepointIdList;
	
	// The name comes in separately from boId, so the message needs no live backup object; br must
	// be non-null.
	public BackupObjectRemovedEvent(Long boId, String boName, List<Long> savepointIdList, BackupRepository br, boolean destroyRequested, boolean wasDestroyed) {
		
		
		setL7Title("event.bo.removed.title");
		
		// Nested ternary: requested and destroyed picks text.1, requested but not destroyed picks
		// text.3, and not requested picks text.2 whatever wasDestroyed is.
		setL7Description(
			"event.bo.removed.text", 
			boName, 
			br.getName(), 
			destroyRequested ? 
					wasDestroyed ? 
						i18nKey("event.bo.removed.text.1") : 
						i18nKey("event.bo.removed.text.3") :
						i18nKey("event.bo.removed.text.2")
		);
		
		this.boId = boId;
		this.lParam = br.getId();
		this.savepointIdList = savepointIdList;
	}
	
	public List<Long> getSavepointIdList() {
		return savepointIdList;
	}

	public Long getBoId() {
		return boId;
	}
	
	@Override
	public Long getLParam() {
		return lParam;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}
}
