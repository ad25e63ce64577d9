/*
 * Builds a persistent event that a repository maintenance action started, and keeps the start
 * context for readers: repository name, action, its message key, initiator and initiating account,
 * a space-reclaim interruption flag, a uuid and a resume flag. Title and description come from the
 * action key, with getInitiatorTitle turning the initiator into text.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(
	uuid = "8A9E9EF43ECBBE83013ECBBE837E0000",
	id = "br.maintenance.started",
	isTransient = false, 
	supportedSeverities = {
		PlatformEventConstants.SEVERITY.INFO, 
		PlatformEventConstants.SEVERITY.ERROR, 
		PlatformEventConstants.SEVERITY.WARNING
	}
) 
public class BackupRepositoryMaintenanceStartedEvent extends AbstractRepositoryEvent {


	// Copied from br at construction, so readers can get the name without the repository object.
	private String backupRepositoryName;
	
	private BackupService.REPO_ACTION action;
	
	// A boxed Boolean, so it may be null as well as true or false; the getter returns it as
	// stored.
	private Boolean interruptSpaceReclaim;
	
	// Holds the message key from getDescription, not translated text.
	private String actionText;

	private String uuid;
	
	private boolean resume;
	
	private AbstractRequest.INITIATOR initiator;
	
	// Stored next to initiator but not used in the message text.
	private AccountInfo initiatorUser;
	
	public BackupRepositoryMaintenanceStartedEvent(BackupRepository br, BackupService.REPO_ACTION action, AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser, Boolean interruptSpaceReclaim, String uuid, boolean resume) {
		// Runs first, so an action the base class does not handle throws before any field is
		// assigned.
		actionText = getDescription(action);
		setL7Title("event.br.maintenance.started.title", i18nKey(actionText));
		// Only the initiator, not initiatorUser, appears in the description.
		setL7Description("event.br.maintenance.started.text", capitalize(actionText), getInitiatorTitle(initiator), br.getName());
		this.lParam = br.getId();
		this.backupRepositoryName = br.getName();
		this.action = action;
		this.interruptSpaceReclaim = interruptSpaceReclaim;
		this.uuid = uuid;
		this.resume = resume;
		
		this.initiator = initiator;
		this.initiatorUser = initiatorUser;
	}

	public AccountInfo getInitiatorUser() {
		return initiatorUser;
	}

	public String getBackupRepositoryName() {
		return backupRepositoryName;
	}

	public BackupService.REPO_ACTION getAction() {
		return action;
	}

	public Boolean getInterruptSpaceReclaim() {
		return interruptSpaceReclaim;
	}

	public String getActionText() {
		return actionText;
	}

	public String getUuid() {
		return uuid;
	}

	public boolean isResume() {
		return resume;
	}

	public AbstractRequest.INITIATOR getInitiator() {
		return initiator;
	}
}
