/*
 * Collects the options for FlrSession.open. It is built with the no-arguments constructor and
 * chained setters, because it has no other constructor.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Opens a file-level session: mounts the disks of the savepoint, optionally scanning for applications.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class FlrOpenRequest extends Request {

	/**
	 * A Boolean, so it can be null as well as true or false; unboxing it directly would throw on
	 * null.
	 */
	private Boolean appScan;

	private FlrConstants.APP_TYPE applicationType;

	/**
	 * Primitive, so it is 0 unless set.
	 */
	private int operationTimeoutSeconds;

	private ItemProgressListener progressListener;

	private List<String> originalDriveUuids;

	private BackupEncryptionInfo backupEncryptionInfo;
}
