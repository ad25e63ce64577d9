/*
 * Builds a persistent event saying a backup object could not be removed from a repository. The
 * description names both and a reason formatted by getReason, and the parameters point at the
 * repository rather than at the object.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
	uuid = "8A9E9EB53A2BFDD0013A2BFDD03B0000",
	id = "bo.remove.failed",
	isTransient = false, 
	supportedSeverities = {
		PlatformEventConstants.SEVERITY.INFO, 
		PlatformEventConstants.SEVERITY.ERROR, 
		PlatformEventConstants.SEVERITY.WARNING
	}
)
public class BackupObjectRemoveFailedEvent extends AbstractEvent implements ParameterAware {

	
	
	private Long lParam;
	
	// Static, so the repository type UUID is looked up once for all instances.
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	
	// bo and br must be non-null; only the object's name is read, so the event keeps no reference
	// to the backup object.
	public BackupObjectRemoveFailedEvent(BackupObject bo, BackupRepository br, String reason) {
		
		setL7Title("event.bo.remove.failed.title");
		
		// The third argument is the reason text passed by the caller.
		setL7Description("event.bo.remove.failed.text", 
			bo.getName(), 
			br.getName(), 
			getReason(reason)
		);
		
		// The repository id pairs with the repository type UUID in rParam to identify the
		// repository.
		this.lParam = br.getId();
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
