package com.company.product.api.plugin.features.itemrestore.call.util;


/**
 * Turns disk and partition identifiers into the names shown to the user, and back.
 */
public interface FilesystemObjectNameResolver {

	String diskToName(String uuid);

	String diskFromName(String name);

	String diskToPath(String mountPath);

	String partitionToName(String uuid);

	String partitionFromName(String diskName, String partitionName);
}
