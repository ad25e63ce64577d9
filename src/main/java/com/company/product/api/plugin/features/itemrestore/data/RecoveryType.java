package com.company.product.api.plugin.features.itemrestore.data;


/**
 * Where recovered items go.
 */
public enum RecoveryType {

	ORIGINAL, CUSTOM, EXPORT, DOWNLOAD
}
