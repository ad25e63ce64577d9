/*
 * Builds one grid row per backup object from every stored tape backup, then filters, sorts and
 * pages the rows in memory. getBackupObjectsByFilterCriteria drives it: collectRows aggregates the
 * rows, the matches pair walks the criterion tree, and sort chains comparators over the requested
 * fields. valueOf, normalize and compare are shared by filtering and sorting, so a field compares
 * the same way in both.
 */
package com.company.product.services.tape.backup.mining;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.backup.core.model.TapeBackupObjectFilter;
import com.company.product.services.tape.backup.mining.dto.TapeBackupResultTransformer;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Gathers the backup objects that have savepoints on tape, one row each with the number of its
 * savepoints and cartridges on tape, the locations of those cartridges and its last savepoint;
 * then filters, sorts and pages the rows as asked.
 */
@Service
public class TapeBackupDataMiningService {

	@Autowired
	private GenericResolver gr;

	@Transactional(readOnly = true)
	public ListResult getBackupObjectsByFilterCriteria(Filter filter) {
		List<TapeBackupResultTransformer> rows = new ArrayList<>(collectRows());
		rows.removeIf(row -> !matches(row, filter.getCriteria()));
		sort(rows, filter);
		// Total counts the rows left after filtering but before paging, so the grid can show how
		// many pages there are.
		int total = rows.size();
		if (!filter.isUseUnlimitedCount()) {
			// Start and count are clamped to the list, e.g. start 40, count 20, total 45 gives
			// rows 40 to 44; start 60 gives 45 to 45, an empty page; a negative start reads as 0.
			int from = Math.min(Math.max(filter.getStart(), 0), total);
			int to = Math.min(from + Math.max(filter.getCount(), 0), total);
			rows = new ArrayList<>(rows.subList(from, to));
		}
		return new ListResult(total, rows);
	}

	private List<TapeBackupResultTransformer> collectRows() {
		// Keyed by backup object id; the sets drop repeats, so a savepoint split over two
		// cartridges counts as one savepoint and two cartridges.
		Map<Long, Set<Long>> savepointsByBo = new LinkedHashMap<>();
		Map<Long, Set<Long>> cartridgesByBo = new LinkedHashMap<>();
		Map<Long, Set<String>> locationsByBo = new LinkedHashMap<>();
		Map<Long, DateTime> lastByBo = new LinkedHashMap<>();
		for (TapeBackup tapeBackup : gr.getAll(TapeBackup.class)) {
			Savepoint sp = tapeBackup.getSavepoint();
			// Tape backups without a savepoint or without a backup object id add nothing to any
			// row.
			Long boId = sp == null ? null : sp.getBackupObjectSavepointId();
			if (boId == null) {
				continue;
			}
			savepointsByBo.computeIfAbsent(boId, k -> new HashSet<>()).add(sp.getId());
			TapeCartridge cartridge = tapeBackup.getTapeCartridge();
			cartridgesByBo.computeIfAbsent(boId, k -> new HashSet<>()).add(cartridge.getId());
			if (cartridge.getLocation() != null) {
				// A TreeSet keeps names unique and sorted, so "Vault" and "Shelf" join below as
				// "Shelf, Vault".
				locationsByBo.computeIfAbsent(boId, k -> new TreeSet<>()).add(cartridge.getLocation().getName());
			}
			DateTime created = sp.getCreated();
			// Keeps the latest creation date; null dates are ignored, so a row can end with a null
			// last savepoint.
			if (created != null && (lastByBo.get(boId) == null || created.isAfter(lastByBo.get(boId)))) {
				lastByBo.put(boId, created);
			}
		}
		List<TapeBackupResultTransformer> rows = new ArrayList<>();
		for (Map.Entry<Long, Set<Long>> entry : savepointsByBo.entrySet()) {
			BackupObject bo = gr.get(BackupObject.class, entry.getKey());
			// Ids with no stored backup object get no row.
			if (bo == null) {
				continue;
			}
			Set<String> locations = locationsByBo.get(entry.getKey());
			rows.add(new TapeBackupResultTransformer()
					.setId(bo.getId())
					.setName(bo.getName())
					.setHvType(bo.getHvType())
					.setSourceType(bo.getSourceType())
					.setSavepointCount(entry.getValue().size())
					.setTapeCartridgeCount(cartridgesByBo.get(entry.getKey()).size())
					.setLocationName(locations == null ? null : String.join(", ", locations))
					.setLastSavepoint(lastByBo.get(entry.getKey())));
		}
		return rows;
	}

	/**
	 * All criteria must hold; ENCRYPTION and PASSWORD are checked by the caller on the DTOs.
	 */
	private boolean matches(TapeBackupResultTransformer row, List<FilterCriterion> criteria) {
		// A null criteria list, like an empty one, matches every row.
		if (criteria == null) {
			return true;
		}
		for (FilterCriterion criterion : criteria) {
			if (!matches(row, criterion)) {
				return false;
			}
		}
		return true;
	}

	private boolean matches(TapeBackupResultTransformer row, FilterCriterion criterion) {
		if (criterion.getType() == FilterCriterion.TYPE.AND) {
			return matches(row, criterion.getCriteria());
		}
		if (criterion.getType() == FilterCriterion.TYPE.OR) {
			// An OR without children matches everything rather than nothing.
			if (criterion.getCriteria() == null || criterion.getCriteria().isEmpty()) {
				return true;
			}
			for (FilterCriterion child : criterion.getCriteria()) {
				if (matches(row, child)) {
					return true;
				}
			}
			return false;
		}
		if (TapeBackupObjectFilter.ENCRYPTION.getField().equals(criterion.getName())
				|| TapeBackupObjectFilter.PASSWORD.getField().equals(criterion.getName())) {
			// These two fields are not on the row, so their criteria always pass here.
			return true;
		}
		Object actual = valueOf(row, criterion.getName());
		Object expected = criterion.getValue();
		String actualText = actual == null ? null : String.valueOf(actual).toLowerCase();
		// A null expected value becomes the empty text, so CONTAINS or STARTS_WITH with no value
		// matches any non-null field.
		String expectedText = expected == null ? "" : String.valueOf(expected).toLowerCase();
		switch (criterion.getType()) {
			case EQ:
				// Values are normalized first, so an Integer 3 equals a Long 3 and an enum equals
				// its name, but the text "3" does not equal the number 3.
				return Objects.equals(normalize(actual), normalize(expected));
			case NEQ:
				return !Objects.equals(normalize(actual), normalize(expected));
			case IEQ:
				return actualText != null && actualText.equals(expectedText);
			case NULL:
				return actual == null;
			case NOT_NULL:
				return actual != null;
			case IN:
				// IN without a value list matches nothing, while NIN without one matches
				// everything.
				return criterion.getValues() != null && criterion.getValues().stream().anyMatch(v -> Objects.equals(normalize(actual), normalize(v)));
			case NIN:
				return criterion.getValues() == null || criterion.getValues().stream().noneMatch(v -> Objects.equals(normalize(actual), normalize(v)));
			case LIKE:
			case ILIKE:
				// Both sides are already lowercased, so LIKE is case-insensitive too; the pattern
				// must match the whole text, e.g. "ab%" matches "abc" but not "xabc".
				return actualText != null && actualText.matches(likeToRegex(expectedText));
			case NOT_LIKE:
			case NOT_ILIKE:
				return actualText == null || !actualText.matches(likeToRegex(expectedText));
			case CONTAINS:
				return actualText != null && actualText.contains(expectedText);
			case NOT_CONTAINS:
				return actualText == null || !actualText.contains(expectedText);
			case STARTS_WITH:
				return actualText != null && actualText.startsWith(expectedText);
			case ENDS_WITH:
				return actualText != null && actualText.endsWith(expectedText);
			case GT:
				// compare ranks null lowest, so a null field never passes GT and always passes LT
				// against a value.
				return compare(actual, expected) > 0;
			case GTE:
				return compare(actual, expected) >= 0;
			case LT:
				return compare(actual, expected) < 0;
			case LTE:
				return compare(actual, expected) <= 0;
			default:
				// Criterion types not listed here let the row pass.
				return true;
		}
	}

	/**
	 * Turns % into .* and _ into a single-character dot and quotes every other character, e.g.
	 * "a_%" gives the quoted "a" followed by ".", then ".*".
	 */
	private static String likeToRegex(String like) {
		StringBuilder regex = new StringBuilder();
		for (char c : like.toCharArray()) {
			if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else {
				regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		return regex.toString();
	}

	private static Object normalize(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		// A DateTime becomes its epoch milliseconds, a Long, so it compares with numbers; anything
		// else compares as its text.
		return value == null ? null : value instanceof DateTime ? ((DateTime) value).getMillis() : String.valueOf(value);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object actual, Object expected) {
		Object a = normalize(actual);
		Object e = normalize(expected);
		if (a == null || e == null) {
			// Null sorts before any value; two nulls are equal.
			return a == null ? (e == null ? 0 : -1) : 1;
		}
		if (a instanceof Comparable && a.getClass().equals(e.getClass())) {
			return ((Comparable) a).compareTo(e);
		}
		// Mixed types fall back to text order, e.g. Long 10 against "9" compares "10" with "9" and
		// comes first.
		return String.valueOf(a).compareTo(String.valueOf(e));
	}

	private static Object valueOf(TapeBackupResultTransformer row, String field) {
		switch (field) {
			case "id":
				return row.getId();
			case "name":
				return row.getName();
			case "hvType":
				return row.getHvType();
			case "sourceType":
				return row.getSourceType();
			case "tapeCartridgeCount":
				return row.getTapeCartridgeCount();
			case "locationName":
				return row.getLocationName();
			case "savepointCount":
				return row.getSavepointCount();
			case "lastSavepoint":
				return row.getLastSavepoint();
			default:
				// Unknown field names read as null, so only NULL, NOT_NULL and the negated
				// criteria can tell rows apart on them.
				return null;
		}
	}

	private void sort(List<TapeBackupResultTransformer> rows, Filter filter) {
		Comparator<TapeBackupResultTransformer> comparator = null;
		for (int i = 0; i < filter.getSorts().size(); i++) {
			String field = filter.getSorts().get(i);
			// A sort field with no matching direction entry sorts ascending.
			boolean asc = i >= filter.getSortsAsc().size() || Boolean.TRUE.equals(filter.getSortsAsc().get(i));
			Comparator<TapeBackupResultTransformer> next = (r1, r2) -> compare(valueOf(r1, field), valueOf(r2, field));
			if (!asc) {
				// Reversing also reverses the null rule, so nulls come first in a descending sort.
				next = next.reversed();
			}
			comparator = comparator == null ? next : comparator.thenComparing(next);
		}
		if (comparator == null) {
			// Without requested sorts, rows go by name ignoring case, nameless rows last.
			comparator = Comparator.comparing(TapeBackupResultTransformer::getName, Comparator.nullsLast(String::compareToIgnoreCase));
		}
		// List.sort is stable, so rows that compare equal keep the order collectRows produced.
		rows.sort(comparator);
	}
}
