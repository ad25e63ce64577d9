/*
 * Builds a persistent event that a repository maintenance action finished, laid out like the
 * failure alarm but with no reason. The action's message key from the base class fills the title
 * through i18nKey and the description through capitalize.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

@EventObject(
	uuid = "8A9E9EF43ECBBE83013ECBC843390001",
	id = "br.maintenance.finished",
	isTransient = false, 
	supportedSeverities = {
		PlatformEventConstants.SEVERITY.INFO, 
		PlatformEventConstants.SEVERITY.ERROR, 
		PlatformEventConstants.SEVERITY.WARNING
	}
)
public class BackupRepositoryMaintenanceFinishedEvent extends AbstractRepositoryEvent {

	private String uuid;
	
	// An action outside getDescription's cases throws here before lParam or uuid is set; br must
	// be non-null.
	public BackupRepositoryMaintenanceFinishedEvent(BackupRepository br, int secondsSpent, BackupService.REPO_ACTION action, String uuid) {

		String actionText = getDescription(action);
		
		setL7Title("event.br.maintenance.finished.title", i18nKey(actionText), br.getName());
		// The description gets the action key, repository name and duration, but no reason.
		setL7Description("event.br.maintenance.finished.text", capitalize(actionText), br.getName(), RenderingUtils.prettySeconds(secondsSpent));
		this.lParam = br.getId();
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}
}
