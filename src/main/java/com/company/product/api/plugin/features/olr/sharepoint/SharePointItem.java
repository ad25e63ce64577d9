/*
 * A SharePoint site, library, list or list item; type tells which, and fields carries string
 * values keyed by string names.
 */
package com.company.product.api.plugin.features.olr.sharepoint;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import java.util.Map;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A site, library, list or list item of SharePoint.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class SharePointItem extends ApplicationItem {

	private TYPE type;

	private Long size;

	private Map<String, String> fields;

	/**
	 * Whether the item has attachments; false when never set.
	 */
	private boolean attachments;

	public enum TYPE {
		SITE, GROUP_SITE, PERSONAL_SITE, SUBSITE, DOCUMENT_LIBRARY, LIST, LIST_ITEM
	}
}
