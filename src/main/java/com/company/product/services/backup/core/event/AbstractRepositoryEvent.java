/*
 * Base for repository events that turns a maintenance action or a detach reason into an i18n
 * message key, and supplies the ParameterAware pair. The left parameter is a protected field that
 * each subclass shown sets to the repository id, and the right parameter is the backup-repository
 * type UUID shared by all.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

public abstract class AbstractRepositoryEvent extends AbstractEvent implements ParameterAware {

	/**
	 * Each subclass constructor must assign this; if one does not, getLParam returns null.
	 */
	protected Long lParam;
	
	/**
	 * Static, so the type UUID is looked up once when the class is initialised and is shared by
	 * every subclass instance.
	 */
	protected static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	
	
	/**
	 * Returns a message key, not text; subclasses pass it to i18nKey or capitalize. A null action
	 * throws NullPointerException at the switch, and any constant outside the five listed throws
	 * IllegalArgumentException.
	 */
	public String getDescription(BackupService.REPO_ACTION action) {
		switch (action) {
			case ATTACH:
				return "services.backup.action.attach";
			case DETACH:
				return "services.backup.action.detach";
			case SELF_HEAL:
				return "services.backup.action.selfheal";
			case SPACE_RECLAIM:
				return "services.backup.action.reclaim";
			case VERIFICATION:
				return "services.backup.action.verification";
			default:
				throw new IllegalArgumentException();
		}
	}
	
	/**
	 * SCHEDULED maps to the same key as the DETACH action above, so both read alike. Null or
	 * unlisted reasons throw as in the action overload.
	 */
	public String getDescription(StateInfo.DETACH_REASON reason) {
		switch (reason) {
			case USER:
				return "services.backup.action.user";
			case AUTO:
				return "services.backup.action.auto";
			case SCHEDULED:
				return "services.backup.action.detach";
			case TENANT_DISABLE:
				return "services.backup.action.tenant";
			case SELF_HEAL:
				return "services.backup.action.selfheal";
			case SPACE_RECLAIM:
				return "services.backup.action.reclaim";
			case VERIFICATION:
				return "services.backup.action.verification";
			case EXPORT_SYSTEM:
				return "services.backup.action.exportsystem";
			case POWER_OFF_TRANSPORTER:
				return "services.backup.action.power.off.transporter";
			case SWITCH_DATABASE:
				return "services.backup.action.switch.database";
			case ENTER_MAINTENANCE:
				return "services.backup.action.enter.maintenance";
			default:
				throw new IllegalArgumentException();
		}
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
