package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The root items of an opened application database, or why it could not be opened.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class OlrOpenResult extends Result {

	private ApplicationItem[] items;

	private ERROR error;

	public OlrOpenResult(final ApplicationItem[] items) {
		this.items = items;
	}

	public enum ERROR {
		INCORRECT_VERSION, INCORRECT_FORMAT, STOPPED, OTHER
	}
}
