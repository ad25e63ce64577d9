package com.company.product.api.plugin.features.olr.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A grouping item of an application (folder, notebook, task list); flags tell its kind apart.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class BaseItem extends ApplicationItem {

	private TYPE type;

	private int flags;

	public enum TYPE {
		FOLDER, ONE_NOTE, TASK, NOTE, JOURNAL
	}
}
