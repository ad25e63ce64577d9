/*
 * Holds a lowercased list of strings tagged as an include, except or all list and tests values
 * against it. The constructor takes the type from a leading keyword and keeps the rest; contains
 * matches case-insensitively, passes anything non-empty for ALL and inverts membership for EXCEPT.
 */
package com.company.product.services.home.pql.core.expression;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class PqlList {

	public enum TYPE {

		INCLUDE("include"), EXCEPT("except"), ALL("all");

		private final String value;

		TYPE(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}

		/**
		 * Exact, case-sensitive match; unknown text throws IllegalArgumentException, which the
		 * constructor uses to fall back to INCLUDE.
		 */
		public static TYPE fromValue(String v) {
			for (TYPE c : TYPE.values()) {
				if (c.value.equals(v)) {
					return c;
				}
			}
			throw new IllegalArgumentException(v);
		}

		public static boolean contains(String v) {
			for (TYPE c : TYPE.values()) {
				if (c.value.equals(v)) {
					return true;
				}
			}
			return false;
		}
	}

	private TYPE type;

	private List<String> list;

	/**
	 * listOfValues needs at least one element or get(0) fails; only that element can be a keyword,
	 * so ["us","except"] stays INCLUDE [us, except].
	 */
	public PqlList(List<String> listOfValues) {
		this.list = lowercase(listOfValues);
		// the first value may name the list type; otherwise the list is an include list
		String value = this.list.get(0);
		try {
			this.type = TYPE.fromValue(value.toLowerCase());
			this.list.remove(0);
		} catch (IllegalArgumentException ex) {
			this.type = TYPE.INCLUDE;
		}
	}

	public TYPE getType() {
		return type;
	}

	/**
	 * An ALL list is never empty, whatever values followed the keyword.
	 */
	public boolean isEmpty() {
		return !TYPE.ALL.equals(type) && list.isEmpty();
	}

	public boolean contains(String value) {
		if (StringUtils.isEmpty(value)) {
			return false;
		}
		final List<String> values = new ArrayList<>();
		values.add(value);
		return contains(values);
	}

	public boolean contains(final List<String> values) {
		// Empty or null input returns false before the type is checked, so even an ALL list
		// rejects it.
		if (CollectionUtils.isEmpty(values)) {
			return false;
		}

		final List<String> lowercaseValues = lowercase(values);

		boolean reverseFlag = false;
		boolean containFlag = false;

		switch (getType()) {
			case ALL:
				return true;
			case EXCEPT:
				reverseFlag = true;
				//$FALL-THROUGH$
			default:
				break;
		}

		for (String value : lowercaseValues) {
			final boolean result = list.contains(value);
			if (result) {
				containFlag = true;
				break;
			}
		}

		// Example: EXCEPT [us, de] given ["DE"] finds "de", so true != true yields false.
		return reverseFlag != containFlag;
	}

	@Override
	public String toString() {
		return type.toString() + (TYPE.ALL.equals(type) ? "" : " " + list.toString());
	}

	private List<String> lowercase(List<String> list) {
		final List<String> lowercaseValues = new LinkedList<>();
		for (String value : list) {
			lowercaseValues.add(value.toLowerCase());
		}
		return lowercaseValues;
	}
}
