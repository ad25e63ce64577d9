/*
 * Holds the details of a SharePoint item, with the same kind, size, fields and attachments flag as
 * SharePointItem.
 */
package com.company.product.api.plugin.features.olr.sharepoint.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import com.company.product.api.plugin.features.olr.sharepoint.SharePointItem;
import java.util.Map;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The details of a SharePoint item.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class SharePointItemExtendedInfo extends ApplicationItemExtendedInfo {

	/**
	 * Its own id and name, kept apart from the inherited identifier.
	 */
	private String id;

	private String name;

	private String path;

	private Long size;

	private Map<String, String> fields;

	/**
	 * Reuses SharePointItem's TYPE enum, so both classes share one set of kinds.
	 */
	private SharePointItem.TYPE type;

	private boolean attachments;
}
