/*
 * Maps a Hierarchical.CONDITION value to its i18n key for display.
 */
package com.company.product.services.event.rendering.descriptor;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;

public class ConditionDescriptor {

	public static I18nKey render(Hierarchical.CONDITION condition) {
		switch (condition) {
			case NOT_FOUND:
				return Lang.toKey("common.condition.notfound");
			case INACCESSIBLE:
				return Lang.toKey("common.condition.inaccessible");
			// Every condition other than NOT_FOUND and INACCESSIBLE renders with the normal key.
			default:
				return Lang.toKey("common.condition.normal");
		}
	}
}
