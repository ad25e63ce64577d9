package com.company.product.services.core.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shapes an attribute lookup of the GenericResolver (getSingleByAttribute,
 * getMultipleByAttribute, ...): the associations to join (aliases, so that attributes like
 * "cluster.discoveryItem" can be used), whether the attribute conditions are combined with OR
 * instead of AND, whether text values compare ignoring case, the order and the maximum number of
 * rows. Every method returns a new restriction, so the shared constants are never changed.
 */
public final class Restriction {

	/**
	 * Sort by name, ascending, ignoring case.
	 */
	public static final Restriction NAME_ASC_CI = new Restriction().orderBy("name", true, true);

	private final List<String> aliases = new ArrayList<>();
	private final List<String> orderFields = new ArrayList<>();
	private final List<Boolean> orderAsc = new ArrayList<>();
	private final List<Boolean> orderIgnoreCase = new ArrayList<>();
	private boolean disjunction;
	private boolean ignoreCase;
	private Integer maxResults;

	private Restriction() {
	}

	private Restriction copy() {
		Restriction r = new Restriction();
		r.aliases.addAll(aliases);
		r.orderFields.addAll(orderFields);
		r.orderAsc.addAll(orderAsc);
		r.orderIgnoreCase.addAll(orderIgnoreCase);
		r.disjunction = disjunction;
		r.ignoreCase = ignoreCase;
		r.maxResults = maxResults;
		return r;
	}

	private Restriction orderBy(String field, boolean asc, boolean caseInsensitive) {
		Restriction r = copy();
		r.orderFields.add(field);
		r.orderAsc.add(asc);
		r.orderIgnoreCase.add(caseInsensitive);
		return r;
	}

	public static Restriction withAlias(String... aliases) {
		Restriction r = new Restriction();
		r.aliases.addAll(Arrays.asList(aliases));
		return r;
	}

	public static Restriction useDisjunction() {
		return new Restriction().disjunction();
	}

	public static Restriction ignoreCaseEq() {
		Restriction r = new Restriction();
		r.ignoreCase = true;
		return r;
	}

	public static Restriction asc(String field) {
		return new Restriction().orderBy(field, true, false);
	}

	public static Restriction desc(String field) {
		return new Restriction().orderBy(field, false, false);
	}

	/**
	 * The attribute conditions hold if any of them holds.
	 */
	public Restriction disjunction() {
		Restriction r = copy();
		r.disjunction = true;
		return r;
	}

	public Restriction alias(String... moreAliases) {
		Restriction r = copy();
		r.aliases.addAll(Arrays.asList(moreAliases));
		return r;
	}

	public Restriction thenAsc(String field) {
		return orderBy(field, true, false);
	}

	public Restriction thenDesc(String field) {
		return orderBy(field, false, false);
	}

	/**
	 * At most this many rows.
	 */
	public Restriction max(int maxResults) {
		Restriction r = copy();
		r.maxResults = maxResults;
		return r;
	}

	public List<String> getAliases() {
		return Collections.unmodifiableList(aliases);
	}

	public List<String> getOrderFields() {
		return Collections.unmodifiableList(orderFields);
	}

	public List<Boolean> getOrderAsc() {
		return Collections.unmodifiableList(orderAsc);
	}

	public List<Boolean> getOrderIgnoreCase() {
		return Collections.unmodifiableList(orderIgnoreCase);
	}

	public boolean isDisjunction() {
		return disjunction;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public Integer getMaxResults() {
		return maxResults;
	}

	@Override
	public String toString() {
		return "Restriction{aliases=" + aliases + ", order=" + orderFields + orderAsc + ", disjunction=" + disjunction + ", ignoreCase=" + ignoreCase + ", max=" + maxResults + "}";
	}
}
