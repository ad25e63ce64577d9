package com.company.product.emulation.plugin.universal.repository;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Content of an emulated repository, as kept in its metadata file: the repository identity and its backup
 * objects with their savepoints.
 */
public class BackupEmulatorMetadata {

	private String repositoryUuid;

	private DateTime created;

	private List<AbstractPluginBackupObject> backupObjects;

	/**
	 * The file's content when this metadata was read or last written, to keep what others wrote since.
	 */
	transient String read;

	public BackupEmulatorMetadata() {
	}

	public BackupEmulatorMetadata(final String repositoryUuid, final DateTime created) {
		this.repositoryUuid = repositoryUuid;
		this.created = created;
	}

	public String getRepositoryUuid() {
		return repositoryUuid;
	}

	public DateTime getCreated() {
		return created;
	}

	/**
	 * Created on first access, so a file without objects reads as empty.
	 */
	public List<AbstractPluginBackupObject> getBackupObjects() {
		if (backupObjects == null) {
			backupObjects = new ArrayList<>();
		}
		return backupObjects;
	}

	/**
	 * Backup objects by uuid, in file order.
	 */
	public Map<String, AbstractPluginBackupObject> getMap() {
		final Map<String, AbstractPluginBackupObject> map = new LinkedHashMap<>();
		for (AbstractPluginBackupObject bo : getBackupObjects()) {
			map.put(bo.getUuid(), bo);
		}
		return map;
	}

	/**
	 * Replaces the object of the same uuid, or adds the object when there is none.
	 */
	public void addOrUpdateObject(final AbstractPluginBackupObject object) {
		final List<AbstractPluginBackupObject> objects = getBackupObjects();
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i).getUuid() != null && objects.get(i).getUuid().equals(object.getUuid())) {
				objects.set(i, object);
				return;
			}
		}
		objects.add(object);
	}

	/**
	 * @return the removed object, or null when no object has the uuid
	 */
	public AbstractPluginBackupObject removeObject(final String uuid) {
		final List<AbstractPluginBackupObject> objects = getBackupObjects();
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i).getUuid() != null && objects.get(i).getUuid().equals(uuid)) {
				return objects.remove(i);
			}
		}
		return null;
	}
}
