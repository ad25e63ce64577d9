/*
 * A OneDrive file or folder; type tells which, and path, size and modification time sit beside the
 * inherited identifier and name.
 */
package com.company.product.api.plugin.features.olr.onedrive;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A file or folder of a OneDrive drive.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class DriveItem extends ApplicationItem {

	private String path;

	/**
	 * Boxed Long, so it can be null, for example when not set.
	 */
	private Long size;

	private DateTime modified;

	private TYPE type;

	public enum TYPE {
		FILE, FOLDER
	}
}
