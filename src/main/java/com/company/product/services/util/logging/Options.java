package com.company.product.services.util.logging;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What a log line is about: the items (job, discovery item, host, VM...) named in front of the
 * message, like "[Job A > vm1] message". Items may be entities (shown by name) or plain texts.
 */
public class Options {

	private final List<Object> items;

	protected Options(List<Object> items) {
		this.items = items;
	}

	public static Options prefixedBy(Object... items) {
		return new Options(items == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(items)));
	}

	public List<Object> getItems() {
		return Collections.unmodifiableList(items);
	}

	/**
	 * These options with more items after the present ones.
	 */
	public Options with(Object... moreItems) {
		List<Object> all = new ArrayList<>(items);
		if (moreItems != null) {
			all.addAll(Arrays.asList(moreItems));
		}
		return new Options(all);
	}

	/**
	 * The text put in front of a message ("" when there are no items).
	 */
	public String getPrefix() {
		List<String> parts = new ArrayList<>();
		for (Object item : items) {
			String text = render(item);
			if (text != null && !text.isEmpty()) {
				parts.add(text);
			}
		}
		return parts.isEmpty() ? "" : "[" + String.join(" > ", parts) + "] ";
	}

	@N
	protected String render(@N Object item) {
		if (item == null) {
			return null;
		}
		if (item instanceof Identifiable identifiable) {
			return identifiable.getName();
		}
		return String.valueOf(item);
	}

	@Override
	public String toString() {
		return getPrefix();
	}
}
