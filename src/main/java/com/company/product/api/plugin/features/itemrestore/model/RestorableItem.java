package com.company.product.api.plugin.features.itemrestore.model;


/**
 * An item of a backup that can be browsed and restored (disk, partition, folder, file, application item).
 */
public interface RestorableItem {
}
