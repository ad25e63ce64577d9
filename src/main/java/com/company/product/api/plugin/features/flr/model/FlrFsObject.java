/*
 * Abstract base of the entries a file-level listing returns, with FlrFile and FlrFolder as its
 * concrete forms. The modified time is a Joda DateTime and the size a nullable Long.
 */
package com.company.product.api.plugin.features.flr.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A file or folder of a file-level session.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public abstract class FlrFsObject implements NamedRestorableItem {

	private String identifier;

	private String name;

	private String path;

	private Long size;

	private DateTime modified;
}
