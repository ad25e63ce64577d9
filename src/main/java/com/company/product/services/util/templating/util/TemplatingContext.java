/*
 * Holds named template values in insertion order; putVariable returns this for chaining, and
 * putting a name again replaces its value in its first position.
 */
package com.company.product.services.util.templating.util;

import com.company.product.services.core.annotations.N;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The variables a report template is rendered with.
 */
public class TemplatingContext {

	private final Map<String, Object> variables = new LinkedHashMap<>();

	public TemplatingContext putVariable(String name, @N Object value) {
		variables.put(name, value);
		return this;
	}

	@N
	public Object getVariable(String name) {
		return variables.get(name);
	}

	public Map<String, Object> getVariables() {
		// A read-only view, not a copy, so later puts show through it.
		return Collections.unmodifiableMap(variables);
	}
}
