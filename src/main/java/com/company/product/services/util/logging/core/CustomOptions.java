package com.company.product.services.util.logging.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Log options that name entities by name and id ("name#id"), for logs where several items may
 * share a name.
 */
public class CustomOptions extends Options {

	protected CustomOptions(List<Object> items) {
		super(items);
	}

	public static CustomOptions prefixedBy(Object... items) {
		return new CustomOptions(items == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(items)));
	}

	@Override
	@N
	protected String render(@N Object item) {
		if (item instanceof Identifiable identifiable) {
			return identifiable.getName() + "#" + identifiable.getId();
		}
		return super.render(item);
	}
}
