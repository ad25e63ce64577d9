package com.company.product.services.core.dao;

import com.company.product.services.core.annotations.N;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns the filters the console sends (DataFilter, with criteria named after the constants of a
 * per-entity BasicFilter enum) into database filters on entity fields, and resolves requested sort
 * columns against a whitelist.
 */
public final class FilterUtils {

	private FilterUtils() {
	}

	/**
	 * Each criterion name is the name of a constant of the enum (or, failing that, its field); it
	 * becomes the constant's field (or the path to its sub-field), and text values are cast to the field's type. Sorts, page and
	 * the unlimited flag are carried over. Criteria naming no constant are rejected.
	 */
	public static <E extends Enum<E> & BasicFilter> Filter convertCriteria(Class<E> filterClass, @N DataFilter dataFilter) throws NoSuchFieldException {
		Filter filter = Filter.create();
		if (dataFilter == null) {
			return filter;
		}
		if (dataFilter.getCriteria() != null) {
			for (DataFilterCriterion dc : dataFilter.getCriteria()) {
				filter.add(convertCriterion(filterClass, dc));
			}
		}
		String sort = dataFilter.getSort();
		if (StringUtils.isNotBlank(sort)) {
			E sortConstant = find(filterClass, sort);
			if (sortConstant == null) {
				throw new IllegalArgumentException("unknown sort field: " + sort);
			}
			filter.withSort(path(sortConstant), dataFilter.getSortAsc());
		}
		filter.withRange(dataFilter.getStart(), dataFilter.getCount());
		filter.setUseUnlimitedCount(dataFilter.isUseUnlimitedCount());
		return filter;
	}

	private static <E extends Enum<E> & BasicFilter> FilterCriterion convertCriterion(Class<E> filterClass, DataFilterCriterion dc) throws NoSuchFieldException {
		FilterCriterion.TYPE type = FilterCriterion.TYPE.valueOf(dc.getType().name());
		if (type == FilterCriterion.TYPE.AND || type == FilterCriterion.TYPE.OR) {
			List<FilterCriterion> nested = new ArrayList<>();
			if (dc.getCriteria() != null) {
				for (DataFilterCriterion child : dc.getCriteria()) {
					nested.add(convertCriterion(filterClass, child));
				}
			}
			return new FilterCriterion().setType(type).setCriteria(nested);
		}
		E constant = find(filterClass, dc.getName());
		if (constant == null) {
			throw new IllegalArgumentException("unknown filter field: " + dc.getName());
		}
		FilterCriterion criterion = FilterCriterion.create(path(constant), type);
		if (dc.getValues() != null) {
			List<Object> values = new ArrayList<>();
			for (Object value : dc.getValues()) {
				values.add(cast(constant, value));
			}
			criterion.setValues(values);
		} else if (dc.getValue() != null) {
			criterion.setValue(cast(constant, dc.getValue()));
		}
		return criterion;
	}

	/**
	 * The constant's field, or the path to its sub-field (e.g. "stateInfo.state").
	 */
	private static String path(BasicFilter constant) {
		return constant.getSubField() == null ? constant.getField() : constant.getField() + "." + constant.getSubField();
	}

	private static Object cast(BasicFilter constant, Object value) throws NoSuchFieldException {
		return value instanceof String text ? constant.castValue(text) : value;
	}

	@N
	private static <E extends Enum<E> & BasicFilter> E find(Class<E> filterClass, String name) {
		if (name == null) {
			return null;
		}
		for (E constant : filterClass.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name) || name.equals(constant.getField())) {
				return constant;
			}
		}
		return null;
	}

	/**
	 * Resolves a sort column the client asked for through a whitelist (keys in lower case, values
	 * the columns to sort on). A blank request gives the default column; a name the map does not
	 * hold gives null, so no client text ever reaches an ORDER BY.
	 */
	@N
	public static String validateAndResolveSortColumn(Map<String, String> sortableMap, @N String requested, @N String defaultColumn) {
		if (StringUtils.isBlank(requested)) {
			return defaultColumn;
		}
		return sortableMap.get(requested.trim().toLowerCase());
	}
}
