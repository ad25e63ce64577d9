/*
 * Builds a unique, persistent alarm that a repository maintenance action failed. The base class
 * turns the action into a message key, and the text reports the repository, the time spent and a
 * reason drawn from the throwable.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

@EventObject(
	uuid = "8A9E9EB53A3021E1013A302D57940002",
	id = "br.maintenance.failed",
	isTransient = false, 
	unique = true,
	supportedSeverities = {
		PlatformEventConstants.SEVERITY.INFO, 
		PlatformEventConstants.SEVERITY.ERROR, 
		PlatformEventConstants.SEVERITY.WARNING
	}
)
public class BackupRepositoryMaintenanceFailedAlarm extends AbstractRepositoryEvent {

	private String uuid;
	
	// An action that getDescription does not handle throws before any field is set; t must be
	// non-null.
	public BackupRepositoryMaintenanceFailedAlarm(BackupRepository br, Throwable t, int secondsSpent, BackupService.REPO_ACTION action, String uuid) {

		String actionText = getDescription(action);
		
		setL7Title("event.br.maintenance.failed.title", i18nKey(actionText), br.getName());
		// When t has no message, getReason receives null instead of Utils.getDescription(t);
		// secondsSpent is formatted by prettySeconds.
		setL7Description("event.br.maintenance.failed.text", capitalize(actionText), br.getName(), RenderingUtils.prettySeconds(secondsSpent), getReason(t.getMessage() == null ? null : Utils.getDescription(t)));
		this.lParam = br.getId();
		// The uuid is not used in the message; it is only kept for getUuid.
		this.uuid = uuid;
	}
	
	public String getUuid() {
		return uuid;
	}
}
