package com.company.product.services.core.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lombok.Getter;

/**
 * One condition of a Filter: a field (possibly through an alias, "alias.field"), a comparison and
 * its value or values. AND and OR criteria hold nested criteria instead of a field.
 */
@Getter
public class FilterCriterion {

	public enum TYPE {
		EQ,
		NEQ,
		/** Equal ignoring case. */
		IEQ,
		GT,
		GTE,
		LT,
		LTE,
		IN,
		NIN,
		NULL,
		NOT_NULL,
		/** SQL like with the wildcards the value holds. */
		LIKE,
		NOT_LIKE,
		/** Case-insensitive like. */
		ILIKE,
		NOT_ILIKE,
		/** The value appears anywhere in the field, ignoring case. */
		CONTAINS,
		NOT_CONTAINS,
		STARTS_WITH,
		ENDS_WITH,
		AND,
		OR
	}

	private String name;
	private TYPE type;
	private Object value;
	private List<Object> values;
	private List<FilterCriterion> criteria;

	public FilterCriterion() {
	}

	/**
	 * A criterion on a field. A collection or array value fills values (for IN and NIN), any other
	 * value fills value.
	 */
	public static FilterCriterion create(String name, TYPE type, Object value) {
		FilterCriterion criterion = new FilterCriterion().setName(name).setType(type);
		if (value instanceof Collection<?> collection) {
			criterion.setValues(new ArrayList<>(collection));
		} else if (value instanceof Object[] array) {
			criterion.setValues(new ArrayList<>(Arrays.asList(array)));
		} else {
			criterion.setValue(value);
		}
		return criterion;
	}

	public static FilterCriterion create(String name, TYPE type) {
		return new FilterCriterion().setName(name).setType(type);
	}

	public static FilterCriterion and(FilterCriterion... criteria) {
		return new FilterCriterion().setType(TYPE.AND).setCriteria(criteria);
	}

	public static FilterCriterion or(FilterCriterion... criteria) {
		return new FilterCriterion().setType(TYPE.OR).setCriteria(criteria);
	}

	/**
	 * The path of a field reached through an alias (a joined association).
	 */
	public static String alias(String alias, String field) {
		return alias + "." + field;
	}

	public FilterCriterion setName(String name) {
		this.name = name;
		return this;
	}

	public FilterCriterion setType(TYPE type) {
		this.type = type;
		return this;
	}

	public FilterCriterion setValue(Object value) {
		this.value = value;
		return this;
	}

	@SuppressWarnings("unchecked")
	public FilterCriterion setValues(List<?> values) {
		this.values = (List<Object>) values;
		return this;
	}

	public FilterCriterion setCriteria(FilterCriterion... criteria) {
		this.criteria = criteria == null ? null : new ArrayList<>(Arrays.asList(criteria));
		return this;
	}

	public FilterCriterion setCriteria(List<FilterCriterion> criteria) {
		this.criteria = criteria;
		return this;
	}

	public boolean isComposite() {
		return type == TYPE.AND || type == TYPE.OR;
	}

	/**
	 * The values of an IN/NIN criterion, or the single value as a list.
	 */
	public List<Object> getValuesOrValue() {
		if (values != null) {
			return values;
		}
		List<Object> list = new ArrayList<>();
		if (value != null) {
			list.add(value);
		}
		return list;
	}

	@Override
	public String toString() {
		return "FilterCriterion{name='" + name + "', type=" + type + ", value=" + value + ", values=" + values + ", criteria=" + criteria + "}";
	}
}
