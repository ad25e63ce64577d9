/*
 * Describes a repository for every RepositoryService call: identity, location, storage settings,
 * optional encryption and network share, and the transporter that serves it.
 */
package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A backup repository as a plugin sees it: where it is, how data is stored, and the transporter that serves it.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class PluginBackupRepository implements PluginBackupDataStorage {

	private Long id;

	private String uuid;

	private String name;

	private String type;

	private String path;

	private RepositoryConstants.DATA_STORAGE_TYPE dataStorageType;

	private RepositoryConstants.COMPRESSION compression;

	private Boolean deduplication;

	private boolean encrypted;

	private String encryptionPassword;

	/**
	 * Null unless the repository sits on a share; then it holds a concrete subclass such as
	 * PluginCifsFolder or PluginNfsFolder.
	 */
	private PluginNetworkFolder networkFolder;

	private TransporterHostInfo transporterHostInfo;

	private boolean detached;

	/**
	 * Because this method exists, Lombok does not generate one. It prints identity, path and
	 * state, and leaves out encryptionPassword, compression, deduplication, networkFolder and
	 * transporterHostInfo.
	 */
	@Override
	public String toString() {
		return "PluginBackupRepository{id=" + id + ", uuid=" + uuid + ", name=" + name + ", type=" + type + ", path=" + path
				+ ", dataStorageType=" + dataStorageType + ", encrypted=" + encrypted + ", detached=" + detached + '}';
	}
}
