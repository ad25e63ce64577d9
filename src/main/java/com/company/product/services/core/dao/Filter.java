/*
 * Describes a query built by chaining. The create methods start it, optionally with criteria. The
 * add and with methods append criteria, sorts and aliases, and the list setters replace a list
 * with a copy. Nothing here runs the query; the getters expose the state to whatever executes it.
 */
package com.company.product.services.core.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * A query on one entity class: criteria (all must hold), sort fields, a page (start, count) and
 * the aliases (joined associations) the criteria use.
 */
@Getter
public class Filter {

	/**
	 * Page size when none is given.
	 */
	public static final int DEFAULT_COUNT = 50;

	/**
	 * Criteria are combined with AND; an empty list means no restriction, which isEmpty reports.
	 */
	private List<FilterCriterion> criteria = new ArrayList<>();
	/**
	 * sorts and sortsAsc are parallel lists. For example, withSort("name", true) then
	 * withSort("id", false) gives [name, id] and [true, false].
	 */
	private List<String> sorts = new ArrayList<>();
	private List<Boolean> sortsAsc = new ArrayList<>();
	/**
	 * Offset of the first row returned; with count 50 the second page is withRange(50, 50).
	 */
	private int start = 0;
	private int count = DEFAULT_COUNT;
	/**
	 * When set, count is ignored and every matching row is returned.
	 */
	private boolean useUnlimitedCount = false;
	private List<String> aliases = new ArrayList<>();

	public static Filter create() {
		return new Filter();
	}

	public static Filter create(FilterCriterion... criteria) {
		Filter filter = new Filter();
		// A null varargs array, as in create((FilterCriterion[]) null), gives an empty filter
		// instead of throwing.
		if (criteria != null) {
			filter.criteria.addAll(Arrays.asList(criteria));
		}
		return filter;
	}

	public static Filter create(List<FilterCriterion> criteria) {
		Filter filter = new Filter();
		if (criteria != null) {
			filter.criteria.addAll(criteria);
		}
		return filter;
	}

	public static Filter create(String name, FilterCriterion.TYPE type) {
		return create(FilterCriterion.create(name, type));
	}

	public static Filter create(String name, FilterCriterion.TYPE type, Object value) {
		return create(FilterCriterion.create(name, type, value));
	}

	public Filter add(FilterCriterion criterion) {
		criteria.add(criterion);
		return this;
	}

	public Filter setCriteria(List<FilterCriterion> criteria) {
		// Copied so that later changes to the caller's list do not reach the filter, and add still
		// works when a fixed-size or immutable list is passed; null becomes empty.
		this.criteria = criteria == null ? new ArrayList<>() : new ArrayList<>(criteria);
		return this;
	}

	public Filter setCriteria(FilterCriterion... criteria) {
		// Arrays.asList is fixed-size, but setCriteria copies it, so add keeps working.
		return setCriteria(criteria == null ? null : Arrays.asList(criteria));
	}

	/**
	 * Adds an equality criterion for each field/value entry.
	 */
	public Filter withEqAndCriteria(Map<?, ?> fieldValues) {
		// Keys become field names through String.valueOf, so an enum key uses its toString.
		// Entries are added in the map's iteration order.
		for (Map.Entry<?, ?> entry : fieldValues.entrySet()) {
			criteria.add(FilterCriterion.create(String.valueOf(entry.getKey()), FilterCriterion.TYPE.EQ, entry.getValue()));
		}
		return this;
	}

	/**
	 * Adds "from <= field <= to".
	 */
	public Filter continueWithBetweenCriteria(String field, Object from, Object to) {
		// Both bounds are inclusive: from 10 to 20 adds field >= 10 and field <= 20 as two
		// criteria.
		criteria.add(FilterCriterion.create(field, FilterCriterion.TYPE.GTE, from));
		criteria.add(FilterCriterion.create(field, FilterCriterion.TYPE.LTE, to));
		return this;
	}

	public Filter withSort(String field, boolean asc) {
		sorts.add(field);
		sortsAsc.add(asc);
		return this;
	}

	/**
	 * Both lists are copied as passed, so the caller must keep them the same length to stay
	 * paired.
	 */
	public Filter setSorts(List<String> sorts, List<Boolean> sortsAsc) {
		this.sorts = sorts == null ? new ArrayList<>() : new ArrayList<>(sorts);
		this.sortsAsc = sortsAsc == null ? new ArrayList<>() : new ArrayList<>(sortsAsc);
		return this;
	}

	public Filter withRange(int start, int count) {
		this.start = start;
		this.count = count;
		return this;
	}

	public Filter setStart(int start) {
		this.start = start;
		return this;
	}

	public Filter setCount(int count) {
		this.count = count;
		return this;
	}

	public Filter setUseUnlimitedCount(boolean useUnlimitedCount) {
		this.useUnlimitedCount = useUnlimitedCount;
		return this;
	}

	public Filter setAliases(List<String> aliases) {
		this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
		return this;
	}

	public Filter addAlias(String alias) {
		// A repeated alias is skipped, so a join requested twice is listed once.
		if (!aliases.contains(alias)) {
			aliases.add(alias);
		}
		return this;
	}

	/**
	 * Only criteria count: a filter with sorts or a page but no criteria is still empty.
	 */
	public boolean isEmpty() {
		return criteria.isEmpty();
	}

	@Override
	public String toString() {
		return "Filter{criteria=" + criteria + ", sorts=" + sorts + ", sortsAsc=" + sortsAsc + ", start=" + start + ", count=" + count + ", unlimited=" + useUnlimitedCount + ", aliases=" + aliases + "}";
	}
}
