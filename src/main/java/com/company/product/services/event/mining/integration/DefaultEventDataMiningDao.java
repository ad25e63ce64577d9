/*
 * Builds HQL text for listing and dismissing events from a filter's criteria, each plain criterion
 * turned into one WHERE clause and each AND/OR criterion into one parenthesised group, with every
 * value held in a shared name-to-value map and bound at the end. Listing runs a count query first,
 * then the paged select with the same clauses and parameters. Parameter names come from a counter
 * shared by all calls on the instance, and user restrictions are added at most once per query.
 */
package com.company.product.services.event.mining.integration;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Queries on the stored events, built as HQL from database filters whose criteria name Event
 * properties (see EventFilter). Every value is bound as a parameter. The events of certain users
 * only (includeUserIds, bound as "ids") or of all but certain users (excludeUserIds, bound as
 * "idStateDels") can be asked for. Subclasses for a database may replace the queries
 * (H2EventDataMiningDao).
 */
@Repository
@Primary
public class DefaultEventDataMiningDao {

	@Autowired
	@Qualifier("sessionFactory")
	protected SessionFactory sessionFactory;

	/**
	 * Source of the generated parameter names p1, p2 and so on; shared by every query built on
	 * this bean and advanced only under the lock in nextParam.
	 */
	private int parameterCounter;

	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public ListResult getEventsByCriteria(Filter filter, List<Long> includeUserIds, List<Long> excludeUserIds) {
		// Sorting by initiator needs the user row, so only then is User joined, and the order uses
		// its login (see getSortBy).
		boolean isSortByInitiatedBy = CollectionUtils.isNotEmpty(filter.getSorts()) && EventFilter.INITIATEDBY.getField().equals(filter.getSorts().get(0));
		StringBuilder query = new StringBuilder(isSortByInitiatedBy ? "SELECT e FROM Event as e left join User u on e.triggeredByUserId = u.id" : "SELECT e FROM Event as e");
		// The count has no join and no ORDER BY; it gets the same WHERE text and parameters below.
		StringBuilder count = new StringBuilder("SELECT count(e.id) FROM Event as e");
		List<String> whereClauses = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		for (FilterCriterion crit : filter.getCriteria()) {
			FilterCriterion.TYPE type = crit.getType();
			if (!FilterCriterion.TYPE.OR.equals(type) && !FilterCriterion.TYPE.AND.equals(type)) {
				extractSingleRequest(crit, whereClauses, params, includeUserIds, excludeUserIds);
			} else {
				extractRequest(crit, whereClauses, params, includeUserIds, excludeUserIds, type);
			}
		}
		// Applied after the criteria as well, so a filter with no plain criterion still gets the
		// user restriction; the containsKey checks keep it to one clause each.
		addUserClauses(whereClauses, params, includeUserIds, excludeUserIds);
		if (!whereClauses.isEmpty()) {
			String where = " WHERE " + StringUtils.joinWith(" AND ", whereClauses.toArray());
			query.append(where);
			count.append(where);
		}
		String sortColumn = CollectionUtils.isEmpty(filter.getSorts()) ? null
				: FilterUtils.validateAndResolveSortColumn(EventFilter.getSortableMap(), String.valueOf(filter.getSorts().get(0)), "updated");
		if (sortColumn == null) {
			query.append(" ORDER BY e.updated desc, e.id asc");
		} else {
			boolean asc = CollectionUtils.isNotEmpty(filter.getSortsAsc()) && Boolean.TRUE.equals(filter.getSortsAsc().get(0));
			// e.id is added as a second key in the same direction so rows with equal sort values
			// keep a fixed order between pages. Example: severity ascending gives ORDER BY
			// e.severity asc, e.id asc.
			query.append(" ORDER BY ").append(getSortBy(sortColumn)).append(asc ? " asc" : " desc").append(", e.id ").append(asc ? "asc" : "desc");
		}
		int totalCount = getTotalCount(count.toString(), params);
		// No matches: the select is skipped.
		if (totalCount == 0) {
			return new ListResult(0, Collections.emptyList());
		}
		Query q = sessionFactory.getCurrentSession().createQuery(query.toString());
		bind(q, params);
		q.setFirstResult(filter.getStart());
		// With an unlimited count only the start offset applies.
		if (!filter.isUseUnlimitedCount()) {
			q.setMaxResults(filter.getCount());
		}
		return new ListResult(totalCount, q.list());
	}

	/**
	 * Dismisses the dismissible events the filter selects, in a transaction of its own.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public void dismissEventsWithCriteria(Filter filter) {
		List<String> whereClauses = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();
		for (FilterCriterion crit : filter.getCriteria()) {
			FilterCriterion.TYPE type = crit.getType();
			if (!FilterCriterion.TYPE.OR.equals(type) && !FilterCriterion.TYPE.AND.equals(type)) {
				// No user lists here, so the update is not limited to any users.
				extractSingleRequest(crit, whereClauses, params, Collections.emptyList(), Collections.emptyList());
			} else {
				extractRequest(crit, whereClauses, params, Collections.emptyList(), Collections.emptyList(), type);
			}
		}
		// The dismissible condition is always present, so the criteria only narrow it; with no
		// criteria every dismissible event is dismissed.
		StringBuilder update = new StringBuilder("UPDATE Event e SET e.dismissed = true WHERE e.dismissible = true");
		for (String clause : whereClauses) {
			update.append(" AND ").append(clause);
		}
		Query q = sessionFactory.getCurrentSession().createQuery(update.toString());
		bind(q, params);
		q.executeUpdate();
	}

	/**
	 * The error alarms of a job raised between two moments (both included; a missing one is no bound), oldest first.
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<Event> getJobErrorAlarms(Long jobId, org.joda.time.DateTime from, org.joda.time.DateTime to) {
		Query q = sessionFactory.getCurrentSession().createQuery("SELECT e FROM Event as e WHERE e.jobId = :jobId AND e.type = :type AND e.severity = :severity"
				+ (from == null ? "" : " AND e.added >= :from") + (to == null ? "" : " AND e.added <= :to") + " ORDER BY e.added asc, e.id asc");
		q.setParameter("jobId", jobId);
		q.setParameter("type", com.company.product.services.event.PlatformEventConstants.TYPE.ALARM);
		q.setParameter("severity", com.company.product.services.event.PlatformEventConstants.SEVERITY.ERROR);
		if (from != null) {
			q.setParameter("from", from);
		}
		if (to != null) {
			q.setParameter("to", to);
		}
		return q.list();
	}

	/**
	 * Restricts to the events of the included users and away from the excluded ones (once per
	 * query).
	 */
	protected void addUserClauses(List<String> whereClauses, Map<String, Object> params, List<Long> includeUserIds, List<Long> excludeUserIds) {
		// The keys ids and idStateDels act as markers: once present in params, later calls for the
		// same query add nothing.
		if (CollectionUtils.isNotEmpty(includeUserIds) && !params.containsKey("ids")) {
			whereClauses.add("e.triggeredByUserId in (:ids)");
			params.put("ids", includeUserIds);
		}
		if (CollectionUtils.isNotEmpty(excludeUserIds) && !params.containsKey("idStateDels")) {
			// Events with no initiator are kept explicitly, since NOT IN alone would drop rows
			// whose column is null.
			whereClauses.add("(e.triggeredByUserId is null or e.triggeredByUserId not in (:idStateDels))");
			params.put("idStateDels", excludeUserIds);
		}
	}

	/**
	 * Adds the clause of one plain criterion (field, comparison, value).
	 */
	protected void extractSingleRequest(FilterCriterion crit, List<String> whereClauses, Map<String, Object> params, List<Long> includeUserIds, List<Long> excludeUserIds) {
		String clause = toClause(crit, params);
		if (clause != null) {
			whereClauses.add(clause);
		}
		// Called once per plain criterion; addUserClauses itself guards against repeats.
		addUserClauses(whereClauses, params, includeUserIds, excludeUserIds);
	}

	/**
	 * Adds one clause joining the nested criteria of an AND or OR criterion.
	 */
	protected void extractRequest(FilterCriterion crit, List<String> whereClauses, Map<String, Object> params, List<Long> includeUserIds, List<Long> excludeUserIds,
			FilterCriterion.TYPE type) {
		List<String> nested = new ArrayList<>();
		if (crit.getCriteria() != null) {
			for (FilterCriterion child : crit.getCriteria()) {
				if (child.isComposite()) {
					extractRequest(child, nested, params, includeUserIds, excludeUserIds, child.getType());
				} else {
					// Plain children get empty user lists, so no user clause ever lands inside a
					// group, where an OR would weaken it.
					extractSingleRequest(child, nested, params, Collections.emptyList(), Collections.emptyList());
				}
			}
		}
		// A group whose children produced no clause adds nothing rather than an empty pair of
		// parentheses.
		if (!nested.isEmpty()) {
			whereClauses.add("(" + String.join(FilterCriterion.TYPE.OR.equals(type) ? " OR " : " AND ", nested) + ")");
		}
	}

	protected int getTotalCount(String countQuery, Map<String, Object> params) {
		Query q = sessionFactory.getCurrentSession().createQuery(countQuery);
		bind(q, params);
		Number count = (Number) q.uniqueResult();
		// A null count result is read as 0.
		return count == null ? 0 : count.intValue();
	}

	/**
	 * The ORDER BY expression of a resolved sort property.
	 */
	protected String getSortBy(String sortColumn) {
		// INITIATEDBY relies on the User join made in getEventsByCriteria when it is the first
		// sort.
		return EventFilter.INITIATEDBY.getField().equals(sortColumn) ? "u.login" : "e." + sortColumn;
	}

	private void bind(Query q, Map<String, Object> params) {
		for (Map.Entry<String, Object> param : params.entrySet()) {
			// Lists, such as the user id lists, need setParameterList to expand into an IN list.
			if (param.getValue() instanceof Collection<?> collection) {
				q.setParameterList(param.getKey(), collection);
			} else {
				q.setParameter(param.getKey(), param.getValue());
			}
		}
	}

	private synchronized String nextParam() {
		// Wraps to 0 after 999999, so after p999999 the next name is p0.
		parameterCounter = (parameterCounter + 1) % 1_000_000;
		return "p" + parameterCounter;
	}

	private String toClause(FilterCriterion crit, Map<String, Object> params) {
		String name = crit.getName();
		// The property name is spliced into the query text, so only names of letters, digits,
		// underscores and dots starting with a letter are let through.
		if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_.]*")) {
			throw new IllegalArgumentException("invalid event filter field: " + name);
		}
		Object value = crit.getValue();
		// Free text searches title and description case-insensitively under the fixed name text;
		// an empty value adds no clause. Example: Disk binds %disk%.
		if (EventFilter.TEXT.getField().equals(name)) {
			if (value == null || String.valueOf(value).isEmpty()) {
				return null;
			}
			params.put("text", "%" + String.valueOf(value).toLowerCase() + "%");
			return "(lower(e.title) like :text OR lower(e.description) like :text)";
		}
		String field = "e." + name;
		// Taken for every non-text criterion, even those that bind nothing, such as NULL.
		String p = nextParam();
		switch (crit.getType()) {
			case EQ:
				if (value == null) {
					return field + " is null";
				}
				params.put(p, value);
				return field + " = :" + p;
			case NEQ:
				if (value == null) {
					return field + " is not null";
				}
				params.put(p, value);
				// SQL <> is never true against NULL, so rows with a null field are added
				// explicitly to count as different.
				return "(" + field + " is null or " + field + " <> :" + p + ")";
			case IEQ:
				params.put(p, String.valueOf(value).toLowerCase());
				return "lower(" + field + ") = :" + p;
			case GT:
				params.put(p, value);
				return field + " > :" + p;
			case GTE:
				params.put(p, value);
				return field + " >= :" + p;
			case LT:
				params.put(p, value);
				return field + " < :" + p;
			case LTE:
				params.put(p, value);
				return field + " <= :" + p;
			case IN:
			case NIN: {
				List<Object> values = crit.getValuesOrValue();
				if (values.isEmpty()) {
					// An empty IN matches nothing; an empty NIN restricts nothing.
					return crit.getType() == FilterCriterion.TYPE.IN ? "1 = 0" : null;
				}
				List<String> names = new ArrayList<>();
				for (Object v : values) {
					// Each value gets its own name. Example: counter at 4 before this criterion,
					// values 3 and 7: p is p5 and the clause is field in (:p6, :p7).
					String vp = nextParam();
					params.put(vp, v);
					names.add(":" + vp);
				}
				return field + (crit.getType() == FilterCriterion.TYPE.IN ? " in (" : " not in (") + String.join(", ", names) + ")";
			}
			case NULL:
				return field + " is null";
			case NOT_NULL:
				return field + " is not null";
			case LIKE:
			case ILIKE:
			case CONTAINS:
			case STARTS_WITH:
			case ENDS_WITH: {
				// Lower-cased to match lower(field); any % or _ in the value itself still act as
				// wildcards.
				String text = String.valueOf(value).toLowerCase();
				String pattern = switch (crit.getType()) {
					case CONTAINS -> "%" + text + "%";
					case STARTS_WITH -> text + "%";
					case ENDS_WITH -> "%" + text;
					default -> text;
				};
				params.put(p, pattern);
				return "lower(" + field + ") like :" + p;
			}
			case NOT_LIKE:
			case NOT_ILIKE:
			case NOT_CONTAINS:
				// Only NOT_CONTAINS wraps the text in %; the other two use it as the whole
				// pattern.
				params.put(p, crit.getType() == FilterCriterion.TYPE.NOT_CONTAINS ? "%" + String.valueOf(value).toLowerCase() + "%" : String.valueOf(value).toLowerCase());
				return "lower(" + field + ") not like :" + p;
			default:
				throw new IllegalArgumentException("unsupported event filter: " + crit.getType());
		}
	}
}
