/*
 * Builds query text for paged event listings and for bulk dismissal from the same Filter criteria.
 * For listing, each criterion and the include and exclude user lists become where clauses and
 * named parameters, collected in a shared list and map. Those feed both a count query and a page
 * query, which runQuery binds and maps to Event beans. The count runs first, and the page query
 * runs only when the count is non-zero. Dismissal reuses the criterion extraction with empty user
 * lists and runs a native update in its own transaction.
 */
package com.company.product.services.event.mining.integration.h2;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.core.model.EventFilter;
import com.company.product.services.event.mining.integration.DefaultEventDataMiningDao;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.hibernate.HibernateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Overrides two operations of DefaultEventDataMiningDao and uses the inherited sessionFactory for
 * every query it runs.
 */
@Repository
public class H2EventDataMiningDao extends DefaultEventDataMiningDao {

	/**
	 * Read-only transaction with noRollbackFor Throwable, so an exception thrown here does not by
	 * itself mark the surrounding transaction for rollback.
	 */
	@Override
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public ListResult getEventsByCriteria(Filter filter, List<Long> includeUserIds, List<Long> excludeUserIds) {
		// Only the first sort field is checked; when it is the initiated-by field, the page query
		// left-joins User as u so user columns are available to the ORDER BY, while events with no
		// matching user are still kept.
		boolean isSortByInitiatedBy = CollectionUtils.isNotEmpty(filter.getSorts()) && EventFilter.INITIATEDBY.getField().equals(filter.getSorts().get(0));
		// Set only when the rownum predicate is appended, and passed to runQuery so the :rownum
		// parameter is bound exactly when the text contains it.
		boolean filterRowNum = false;

		StringBuilder queryBuilder = new StringBuilder(isSortByInitiatedBy ?
				"SELECT e.id as id, e.name as name, e.severity as severity, e.type as type, e.source as source, e.progress as progress, e.updated as updated, e.title as title, e.description as description, e.triggeredByUserId as triggeredByUserId, e.dismissed as dismissed, e.dismissible as dismissible, e.jobId as jobId, e.jobExecutionId as jobExecutionId, e.lParam as lParam, e.rParam as rParam, e.jobScheduleName as jobScheduleName FROM Event as e left join User u on e.triggeredByUserId = u.id" :
				"SELECT e.id as id, e.name as name, e.severity as severity, e.type as type, e.source as source, e.progress as progress, e.updated as updated, e.title as title, e.description as description, e.triggeredByUserId as triggeredByUserId, e.dismissed as dismissed, e.dismissible as dismissible, e.jobId as jobId, e.jobExecutionId as jobExecutionId, e.lParam as lParam, e.rParam as rParam, e.jobScheduleName as jobScheduleName FROM Event as e");
		// The count never joins User, so it counts events alone under the same where clauses.
		StringBuilder queryCountBuilder = new StringBuilder("SELECT count(e.id) FROM Event as e ");

		List<String> whereClauses = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();

		// Compound OR and AND criteria go to extractRequest together with their type, and every
		// other type goes to extractSingleRequest; both receive the shared clause list and
		// parameter map.
		for (FilterCriterion crit : filter.getCriteria()) {
			FilterCriterion.TYPE type = crit.getType();
			if (!FilterCriterion.TYPE.OR.equals(type) && !FilterCriterion.TYPE.AND.equals(type)) {
				extractSingleRequest(crit, whereClauses, params, includeUserIds, excludeUserIds);
			} else {
				extractRequest(crit, whereClauses, params, includeUserIds, excludeUserIds, type);
			}
		}
		// User include and exclude clauses are added after all criteria, into the same list and
		// map.
		addUserClauses(whereClauses, params, includeUserIds, excludeUserIds);

		// Both queries get identical AND-joined clause text and share one parameter map, so the
		// total matches the rows that can be paged; two clauses A and B give " WHERE A AND B" on
		// each.
		if (CollectionUtils.isNotEmpty(whereClauses)) {
			queryBuilder.append(" WHERE ");
			queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
			queryCountBuilder.append(" WHERE ");
			queryCountBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
		} else {
			// When sorting by initiated-by with no clauses, no WHERE is added at all.
			if (!isSortByInitiatedBy) {
				//filter by row number when there is no other where clause
				queryBuilder.append(" WHERE ");
				// The row number is bound to zero, and paging uses setFirstResult after ORDER BY.
				// Example: start 50, count 25 skips the first 50 sorted rows and returns at most 25.
				queryBuilder.append(" rownum > :rownum");
				filterRowNum = true;
			}
		}

		// A custom order needs both a sort field and a direction list, and only the first entry of
		// each is used.
		if (CollectionUtils.isNotEmpty(filter.getSorts()) && CollectionUtils.isNotEmpty(filter.getSortsAsc())) {
			String originalSortField = filter.getSorts().get(0);
			// The requested field is checked against EventFilter's sortable map with "updated" as
			// the fallback; a null result falls back to the default order.
			String safeSortColumn = FilterUtils.validateAndResolveSortColumn(EventFilter.getSortableMap(), originalSortField, "updated");
			if (safeSortColumn == null) {
				queryBuilder.append(" ORDER BY e.updated desc, e.id asc ");
			} else {
				String sortBy = getSortBy(safeSortColumn);
				boolean sortAsc = filter.getSortsAsc().get(0);
				queryBuilder.append(" ORDER BY ").append(sortBy).append(sortAsc ? " asc" : " desc");

				// Example: sorting on updated ascending yields ORDER BY <updated expression> asc,
				// e.id asc, so rows sharing a timestamp keep a stable order across pages.
				if (safeSortColumn.equals("updated")) {
					queryBuilder.append(", e.id ").append(sortAsc ? " asc" : " desc");
				}
			}
		} else {
			// Default order is newest first, with ties broken by ascending id.
			queryBuilder.append(" ORDER BY e.updated desc, e.id asc ");
		}

		// Example: a filter matching nothing returns a total of 0 and an empty list without
		// running the page query.
		int totalCount = getTotalCount(queryCountBuilder.toString(), params);
		if (totalCount == 0)
			return new ListResult(0, Collections.emptyList());

		// filter.getStart() and filter.getCount() become the row offset and the row cap.
		List<Event> results = runQuery(queryBuilder.toString(), params, filter.getStart(), filter.getCount(), filterRowNum);
		return new ListResult(totalCount, results);
	}


	/**
	 * Binds params, applies the rownum bound if used and the first-result offset, caps rows at
	 * count, and maps each row to Event by alias.
	 */
	private List<Event> runQuery(String text, Map<String, Object> params, int start, int count, boolean filterRowNum) {
		Query query = sessionFactory.getCurrentSession().createQuery(text);
		query.setCacheable(false);
		if (!params.isEmpty()) {
			for (String name : params.keySet()) {
				Object obj = params.get(name);
				// Only parameters named ids or idStateDels are bound as lists, and their values
				// must be Collections or the cast fails; every other value is bound singly.
				if (name.equals("ids") || name.equals("idStateDels")) {
					query.setParameterList(name, (Collection<?>) obj);
				} else {
					query.setParameter(name, obj);
				}
			}
		}
		if (filterRowNum) {
			query.setParameter("rownum", 0);
		}
		query.setFirstResult(start);
		query.setMaxResults(count);
		// Each column alias in the select list must name a property of Event for aliasToBean to
		// fill it.
		query.setResultTransformer(Transformers.aliasToBean(Event.class));
		return query.list();
	}

	/**
	 * REQUIRES_NEW runs this in a new read-write transaction, so the update commits or rolls back
	 * independently of any caller transaction.
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public void dismissEventsWithCriteria(Filter filter) {
		// Native SQL against the Events table: only rows whose dismissible column is true are ever
		// updated, and with no criteria every such row is marked dismissed.
		StringBuilder queryBuilder = new StringBuilder("UPDATE Events e SET e.dismissed = 'true' WHERE e.dismissible = true");
		List<String> whereClauses = new ArrayList<>();
		Map<String, Object> params = new HashMap<>();

		for (FilterCriterion crit : filter.getCriteria()) {
			FilterCriterion.TYPE type = crit.getType();
			if (!FilterCriterion.TYPE.OR.equals(type) && !FilterCriterion.TYPE.AND.equals(type)) {
				// Empty user lists are passed and addUserClauses is not called, so dismissal is
				// not narrowed by user.
				extractSingleRequest(crit, whereClauses, params, Collections.emptyList(), Collections.emptyList());
			} else {
				extractRequest(crit, whereClauses, params, Collections.emptyList(), Collections.emptyList(), type);
			}
		}

		if (CollectionUtils.isNotEmpty(whereClauses)) {
			// Criterion where clauses are added after the dismissible condition, which always
			// applies.
			queryBuilder.append(" AND ");
			queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
		}

		Session session = sessionFactory.getCurrentSession();
		// A native query, so the clause text from the extract helpers is sent as SQL.
		Query query = session.createNativeQuery(queryBuilder.toString());
		if (!params.isEmpty()) {
			for (String name : params.keySet()) {
				Object obj = params.get(name);
				// Unlike runQuery, every value is converted by CommonUtils.toOrdinal and bound
				// with setParameter, with no list binding.
				query.setParameter(name, CommonUtils.toOrdinal(obj));
			}
		}

		// The update runs through HibernateUtils.runWithoutH2UndoLog with this session, which
		// receives executeUpdate as a method reference; the affected-row count is not returned to
		// the caller.
		HibernateUtils.runWithoutH2UndoLog(session, ((jakarta.persistence.Query) query)::executeUpdate);
	}

}
