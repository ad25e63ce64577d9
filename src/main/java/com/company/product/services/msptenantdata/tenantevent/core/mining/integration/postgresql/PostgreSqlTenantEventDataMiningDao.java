/*
 * Lists master events from the Events table and per-tenant events from TenantEvents as one paged,
 * sorted result on PostgreSQL. getTenantEventsByCriteria turns each non-null filter into WHERE
 * text plus a named-parameter map, counts the matching rows of each source, and, when any exist,
 * joins the row sets with UNION ALL, appends an ORDER BY and fetches one page. Each count query
 * gets the same WHERE text as its listing query. prepareEmptyData separately seeds TenantEvents
 * with blank rows in committed batches.
 */
package com.company.product.services.msptenantdata.tenantevent.core.mining.integration.postgresql;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.msptenantdata.tenantevent.core.mining.TenantEventDataMiningDao;
import com.company.product.services.msptenantdata.tenantevent.core.model.TenantEventsFilter;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.utils.RenderingUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PostgreSqlTenantEventDataMiningDao extends TenantEventDataMiningDao {

    /**
     * A null filter leaves its source out. With both filters the rows are unioned and the two
     * counts are added. The page window and sort come from the tenant event filter when it is
     * present, otherwise from the event filter.
     */
    @Override
    @Transactional(readOnly = true)
    public ListResult getTenantEventsByCriteria(Filter tenantEventFilter,
                                                Filter eventFilter,
                                                Collection<String> connectedTenantUuidList,
                                                Set<Long> actualEnabledTenantIds) {

        // Columns keep the same order and count as the tenant event subquery because UNION ALL
        // pairs columns by position. Master rows fill tenant-only columns with nulls or constants
        // such as 'Master Tenant', so a column added or moved here needs the same change in the
        // inner tenant query.
        final StringBuilder eventQueryBuilder = new StringBuilder(
                "SELECT CAST(null as bigint) as id, e.id as eventId, e.name as eventName, e.type, e.severity, e.source, " +
                "e.dismissible, e.added, e.updated, CAST(null as bigint) as tenantId, 'Master Tenant' as tenantName, " +
                "e.triggeredbyuserid as initiatedById, e.title, e.description, '0' as uuid, e.dismissed, " +
                "'0' as tenantConnectionType, CAST('True' AS boolean) as isEnabled, '0' as tenantState, LOWER('Master Tenant') as tenantNameLower " +
                " FROM Events as e ");

        final StringBuilder eventCountQueryBuilder = new StringBuilder(
                "SELECT count(e.id) " +
                " FROM Events as e ");

        final StringBuilder tenantEventQueryBuilder = new StringBuilder();

        // The opening parenthesis is closed at 125, where this query is wrapped as a derived table
        // so that its own ORDER BY and LIMIT apply before the union.
        final StringBuilder innerTenantEventQueryBuilder = new StringBuilder(
                "( SELECT te.id, te.eventId, te.eventName, te.type, te.severity, te.source, " +
                "te.dismissible, te.added, te.updated, te.tenantId, t.name as tenantName, " +
                "te.initiatedById, te.title, te.description, t.uuid, te.dismissed, " +
                "t.type as tenantConnectionType, state.isEnabled as isEnabled, state.state as tenantState, LOWER(t.name) as tenantNameLower " +
                " FROM TenantEvents as te" +
                " LEFT JOIN TENANTS as t ON te.tenantId = t.id" +
                " LEFT JOIN TENANTSTATEINFO as state ON t.id = state.id ");

        // The count query starts from the superclass's TENANT_EVENT_COUNT_SQL and receives the
        // same WHERE and search text as the listing query below.
        final StringBuilder tenantEventCountQueryBuilder = new StringBuilder(TENANT_EVENT_COUNT_SQL);

        final StringBuilder unionQueryBuilder = new StringBuilder();

        final Map<String, Object> unionQueryParams = new HashMap<>();
        final Map<String, Object> eventQueryParams = new HashMap<>();

        // The superclass's extractRequest adds SQL fragments to whereClausesMaster and values to
        // eventQueryParams for each criterion. Dismissed master events are always excluded, and
        // any extracted clauses are ANDed after that test.
        if( eventFilter != null ) {
            List<String> whereClausesMaster = new ArrayList<>();
            for(FilterCriterion criterion : eventFilter.getCriteria()) {
                extractRequest(criterion, whereClausesMaster, eventQueryParams, true);
            }

            {
                final String whereCondition = " WHERE (e.DISMISSED = false)" +
                        (whereClausesMaster.isEmpty() ? "" : " AND " + StringUtils.joinWith(" AND ", whereClausesMaster.toArray()));
                eventQueryBuilder.append(whereCondition);
                eventCountQueryBuilder.append(whereCondition);

                // The text search is added only when extractRequest stored a non-null "text"
                // value. Both columns are lowered before LIKE, so the pattern bound to :text
                // matches lowercase text.
                if(!Objects.isNull(eventQueryParams.get("text"))) {
                    final String searchText = " AND (lower(e.description) like :text OR lower(e.title) like :text ) ";
                    eventQueryBuilder.append(searchText);
                    eventCountQueryBuilder.append(searchText);
                }
            }
        }

        Map<String, Object> tenantEventQueryParams = new HashMap<>();

        if( tenantEventFilter != null ) {
            List<String> whereClauses = new ArrayList<>();
            for(FilterCriterion criterion : tenantEventFilter.getCriteria()) {
                extractRequest(criterion, whereClauses, tenantEventQueryParams, false);
            }

            {
                // A tenant event qualifies only when it has a tenant, is not dismissed, its tenant
                // is enabled and listed in actualEnabledTenantIds, and its tenant is not
                // inaccessible. A remote tenant must also have its uuid in
                // connectedTenantUuidList, while other tenant types pass that last test whatever
                // their uuid.
                final String whereCondition = "WHERE te.tenantId is not null and te.dismissed = false and " +
                        "((state.isEnabled = true and te.tenantId in (:actualEnabledTenantIds)) and (state.state != :isInaccessibleState) and " +
                        "(t.type != :remoteType or (t.type = :remoteType and t.uuid in (:tenantUuids))))" +
                        (whereClauses.isEmpty() ? "" : " AND " + StringUtils.joinWith(" AND ", whereClauses.toArray()));
                innerTenantEventQueryBuilder.append(whereCondition);
                tenantEventCountQueryBuilder.append(whereCondition);
                // Enum ordinal positions are bound, so the comparisons assume the state and type
                // columns store ordinals. Reordering those enum constants would change which rows
                // match.
                tenantEventQueryParams.put("isInaccessibleState", Stateful.STATE.INACCESSIBLE.ordinal());
                tenantEventQueryParams.put("remoteType", Tenant.TYPE.REMOTE_TENANT.ordinal());
                tenantEventQueryParams.put("tenantUuids", connectedTenantUuidList);
                tenantEventQueryParams.put("actualEnabledTenantIds", actualEnabledTenantIds);

                // Unlike the master query, this search also matches the tenant name.
                if(!Objects.isNull(tenantEventQueryParams.get("text"))) {
                    final String searchText = " AND (lower(te.description) like :text OR lower(te.title) like :text OR lower(t.name) like :text ) ";
                    innerTenantEventQueryBuilder.append(searchText);
                    tenantEventCountQueryBuilder.append(searchText);
                }
            }
        }

        // The subquery keeps only the MAX_TE_COLLECT most recently updated tenant events before
        // the union and final sort. The count query has no such cap.
        innerTenantEventQueryBuilder
                .append(" ORDER BY updated DESC ")
                .append("LIMIT ").append(MAX_TE_COLLECT);

        tenantEventQueryBuilder
                .append("SELECT * FROM ").append(innerTenantEventQueryBuilder).append(") AS tenant_event_subquery");

        // Tenant parameters are copied first and event parameters second, so a key used by both,
        // such as text, ends up with the event map's value.
        if (eventFilter != null && tenantEventFilter != null) {
            unionQueryBuilder.append(tenantEventQueryBuilder);

            unionQueryBuilder.append(" UNION ALL ");

            unionQueryBuilder.append(eventQueryBuilder);

            unionQueryParams.putAll(tenantEventQueryParams);
            unionQueryParams.putAll(eventQueryParams);
        } else if (eventFilter != null) {
            unionQueryBuilder.append(eventQueryBuilder);

            unionQueryParams.putAll(eventQueryParams);
        } else {
            unionQueryBuilder.append(tenantEventQueryBuilder);

            unionQueryParams.putAll(tenantEventQueryParams);
        }

        int totalCount;
        if (eventFilter != null && tenantEventFilter != null) {
            totalCount = getTotalCount(eventCountQueryBuilder.toString(), eventQueryParams) + getTotalCount(tenantEventCountQueryBuilder.toString(), tenantEventQueryParams);
        } else if (eventFilter != null) {
            totalCount = getTotalCount(eventCountQueryBuilder.toString(), eventQueryParams);
        } else {
            totalCount = getTotalCount(tenantEventCountQueryBuilder.toString(), tenantEventQueryParams);
        }

        // A zero total returns at once and skips the listing query.
        if (totalCount == 0) {
            return new ListResult(0, Collections.emptyList());
        }

        // here we should extract from original filter
        Filter filterFinal = tenantEventFilter != null ? tenantEventFilter : eventFilter;

        // TenantEvent list is sorted by 'added' field by default
        // but this behaviour can be overridden by sort parameter inside Filter

        // Taking sort parameters from filter
        String requestedSort = null;
        // Only the first sort column and its direction are used, and only when both lists are
        // non-empty. Without them asc stays false, which gives descending order.
        boolean asc = false;
        if (filterFinal != null &&
                CollectionUtils.isNotEmpty(filterFinal.getSorts()) &&
                CollectionUtils.isNotEmpty(filterFinal.getSortsAsc())) {
            requestedSort = filterFinal.getSorts().get(0);
            asc = filterFinal.getSortsAsc().get(0);
        }

        // The requested name is resolved through TenantEventsFilter's sortable map, and only the
        // resolved column text is concatenated into ORDER BY. The default passed is null.
        String safeSortColumn = FilterUtils.validateAndResolveSortColumn(
                TenantEventsFilter.getSortableMap(), 
                requestedSort, 
                null
        );

        // Examples: a null column gives "ORDER BY added DESC". A two-level column X with asc true
        // gives "ORDER BY added DESC, X ASC". Any other column X gives "ORDER BY X ASC".
        if (safeSortColumn == null) {
            unionQueryBuilder.append(" ORDER BY added DESC ");
        } else if (TenantEventsFilter.isTwoLevelSort(safeSortColumn)) {
            unionQueryBuilder.append(" ORDER BY added DESC, ").append(safeSortColumn)
                    .append(asc ? " ASC" : " DESC");
        } else {
            unionQueryBuilder.append(" ORDER BY ").append(safeSortColumn)
                    .append(asc ? " ASC" : " DESC");
        }

        // The superclass's runQuery receives the page start and count taken from filterFinal.
        final List<TenantEventDto> results = runQuery(unionQueryBuilder.toString(), unionQueryParams,
                filterFinal.getStart(), filterFinal.getCount());

        return new ListResult(totalCount, results);
    }

    /**
     * Inserts prepareCount default-valued rows. The connection must have auto-commit disabled,
     * since JDBC commit() throws under auto-commit.
     */
    @Override
    public void prepareEmptyData( Connection connection, int prepareCount ) throws SQLException {
        String INSERT_SQL = "INSERT INTO TenantEvents DEFAULT VALUES";
        try( PreparedStatement preparedStatement = connection.prepareStatement( INSERT_SQL ) ) {
            DateTime start = DateTime.now();
            int count = 0;
            for( int i=1; i<=prepareCount; ++i ) {
                preparedStatement.addBatch();

                ++count;
                // Every 500 queued rows are executed, committed and logged, and then the counter
                // and timer reset. For example, 1200 rows give two logged batches of 500 and leave
                // 200 for the final batch.
                if( count % 500 == 0 ) {
                    final int[] rowsAffected = preparedStatement.executeBatch();
                    connection.commit();

                    alerter.info( MessageFormat.format( "Batch pre-create tenant event: {0} item(s) inserted. Spent time: {1}", rowsAffected.length, RenderingUtils.prettySeconds( start, DateTime.now() ) ) );

                    start = DateTime.now();
                    count = 0;
                }
            }

            // This sends the remaining rows. When prepareCount is a multiple of 500, count is 0
            // here, the batch is empty and nothing is logged.
            final int[] rowsAffected = preparedStatement.executeBatch();
            connection.commit();

            if( count > 0 ) {
                alerter.info( MessageFormat.format( "Batch pre-create tenant event: {0} item(s) inserted. Spent time: {1}", rowsAffected.length, RenderingUtils.prettySeconds( start, DateTime.now() ) ) );
            }
        }
        catch( SQLException e ) {
            // Rollback only undoes the uncommitted batch, so batches committed earlier stay in the
            // table.
            connection.rollback();
            throw e;
        }
    }

}
