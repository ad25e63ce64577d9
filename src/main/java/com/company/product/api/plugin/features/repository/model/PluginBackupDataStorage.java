package com.company.product.api.plugin.features.repository.model;


/**
 * Where backups are kept: a backup repository or a tape location.
 */
public interface PluginBackupDataStorage {
}
