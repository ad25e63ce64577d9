package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import java.util.List;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A backup object (the backups of one source item) kept in a repository.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public abstract class AbstractPluginBackupObject {

	private String uuid;

	private String name;

	private DateTime lastUpdated;

	private Long consumedSize;

	private SOURCE_TYPE sourceType;

	public enum SOURCE_TYPE {
		VM_BACKUP, SELF_BACKUP, FILE_LEVEL, VCLOUD_VAPP, VCLOUD_VM, OUTLOOK, OUTLOOK_OTHER, OUTLOOK_USER, O365_GROUP,
		O365_TEAMS, ONE_DRIVE, SHARE_POINT, SHARE_POINT_GROUP, SHARE_POINT_PERSONAL
	}

	/**
	 * The savepoints of the object, oldest first; each kind of object keeps its own savepoint type.
	 */
	public abstract List<? extends AbstractPluginSavepoint> getSavepoints();

	/**
	 * The hypervisor of the backed-up items; it also tags stored backup objects.
	 */
	public abstract PluginConstants.HV_TYPE getHypervisor();
}
