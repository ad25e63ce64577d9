/*
 * Builds an event that a backup repository was created, naming it in the description and pointing
 * its parameters at the repository's id and the repository type UUID. Its annotation sets no
 * isTransient flag, so it takes that attribute's default.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
		uuid = "FBF923490F28472FA74BA96DE0B47696",
		id = "br.created",
		supportedSeverities = {
			PlatformEventConstants.SEVERITY.INFO, 
			PlatformEventConstants.SEVERITY.WARNING, 
			PlatformEventConstants.SEVERITY.ERROR
		}
	)
	public class BackupRepositoryCreatedEvent extends AbstractEvent implements ParameterAware {

		private Long lParam;

		// Static, so the type UUID is resolved once and shared by all instances.
		private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

		// br must be non-null; its id is read now, so a repository not yet given an id leaves
		// lParam null.
		public BackupRepositoryCreatedEvent(BackupRepository br) {
			setL7Title("event.br.created.title");
			setL7Description("event.br.created.text", br.getName());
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
