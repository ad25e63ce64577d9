/*
 * Carries one item's details back from collectExtendedInfo. Equality and toString also cover the
 * fields of the base Result.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The details of an item; null info when the item has none.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class OlrCollectExtendedInfoResult extends Result {

	/**
	 * Typed as the base details class, so it can hold application-specific subclasses such as the
	 * calendar details.
	 */
	private ApplicationItemExtendedInfo info;

	public OlrCollectExtendedInfoResult(final ApplicationItemExtendedInfo info) {
		this.info = info;
	}
}
