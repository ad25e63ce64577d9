/*
 * Builds and runs native SQL for the console's event list, leaving the list query itself and row
 * preparation to a subclass for each database kind. extractRequest turns one filter criterion into
 * WHERE text and named parameters, adding both to collections the caller owns; the resulting
 * parameter map is what getTotalCount and runQuery bind. Both queries run on the Hibernate current
 * session, so a session must be bound to the calling thread. Both bind collection values as
 * parameter lists for IN clauses. runQuery expects each row to carry nineteen columns in the exact
 * order it maps them.
 */
package com.company.product.services.msptenantdata.tenantevent.core.mining;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.util.logging.Alerter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Reads the MSP console's event list from the database (the console's own events together with
 * the events collected from tenants) with native SQL of one database kind.
 */
public abstract class TenantEventDataMiningDao {

    /**
     * Tenant events read at most for one list.
     */
    protected static final int MAX_TE_COLLECT = 10_000;

    /**
     * The LEFT JOINs keep events whose tenant or tenant-state row is missing. The trailing space
     * lets a WHERE clause be appended directly.
     */
    protected static final String TENANT_EVENT_COUNT_SQL = "SELECT count(te.id) FROM TenantEvents as te"
            + " LEFT JOIN TENANTS as t ON te.tenantId = t.id"
            + " LEFT JOIN TENANTSTATEINFO as state ON t.id = state.id ";

    /**
     * Filter names the list may filter on, to their column (without table alias).
     */
    private static final Map<String, String> FILTER_COLUMNS = Map.of(
            "severity", "severity",
            "type", "type",
            "source", "source",
            "added", "added",
            "updated", "updated",
            "eventName", "name",
            "tenantId", "tenantId");

    @Autowired
    protected SessionFactory sessionFactory;

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    /**
     * Each subclass supplies this list query for its own database kind.
     */
    public abstract ListResult getTenantEventsByCriteria(Filter tenantEventFilter, Filter eventFilter,
                                                         Collection<String> connectedTenantUuidList, Set<Long> actualEnabledTenantIds);

    /**
     * Creates empty TenantEvents rows ahead, which collections then fill.
     */
    public abstract void prepareEmptyData(Connection connection, int prepareCount) throws SQLException;

    /**
     * Turns one filter criterion into a WHERE clause with named parameters. The text criterion is
     * only put into the parameters (as a lower-case LIKE pattern); the caller adds its clause.
     * Criteria on names the list does not know are ignored.
     *
     * @param master the clause is for the console's own Events table (alias e), else for
     *               TenantEvents (alias te); the tenant criterion applies to tenant events only
     */
    protected void extractRequest(FilterCriterion criterion, List<String> whereClauses, Map<String, Object> params, boolean master) {
        String name = criterion.getName();
        // A criterion without a name contributes nothing.
        if (name == null) {
            return;
        }
        // Only the parameter is set here. For example, "Disk" becomes "%disk%", so matching is
        // case-insensitive when the caller compares against lower-cased text. A blank or null
        // value adds nothing, so no :text parameter exists and the caller must not add its clause.
        if ("text".equals(name)) {
            Object value = criterion.getValue();
            if (value != null && !String.valueOf(value).isBlank()) {
                params.put("text", "%" + String.valueOf(value).toLowerCase() + "%");
            }
            return;
        }
        String column = FILTER_COLUMNS.get(name);
        // Unknown names are skipped. tenantId is also skipped for the console's own events, since
        // only TenantEvents has a tenant column.
        if (column == null || (master && "tenantId".equals(name))) {
            return;
        }
        // The same filter name maps to column name on Events but to eventName on TenantEvents.
        if (!master && "name".equals(column)) {
            column = "eventName";
        }
        String qualified = (master ? "e." : "te.") + column;
        // The prefix keeps console and tenant parameters apart, and the current map size keeps
        // repeats unique. For example, a severity criterion on an empty map gives t_severity_0,
        // and a second one gives t_severity_1.
        String param = (master ? "m_" : "t_") + name + "_" + params.size();
        // A criterion with no type is treated as equality.
        FilterCriterion.TYPE type = criterion.getType() == null ? FilterCriterion.TYPE.EQ : criterion.getType();
        switch (type) {
            case EQ -> whereClauses.add(qualified + " = :" + param);
            case NEQ -> whereClauses.add(qualified + " <> :" + param);
            case GT -> whereClauses.add(qualified + " > :" + param);
            case GTE -> whereClauses.add(qualified + " >= :" + param);
            case LT -> whereClauses.add(qualified + " < :" + param);
            case LTE -> whereClauses.add(qualified + " <= :" + param);
            case IN -> whereClauses.add(qualified + " IN (:" + param + ")");
            case NIN -> whereClauses.add(qualified + " NOT IN (:" + param + ")");
            // These cases bind no value, so they return before the parameter is stored. Any other
            // type adds no clause at all.
            case NULL -> {
                whereClauses.add(qualified + " IS NULL");
                return;
            }
            case NOT_NULL -> {
                whereClauses.add(qualified + " IS NOT NULL");
                return;
            }
            default -> {
                return;
            }
        }
        // IN and NIN bind the value list, which bind then sets as a parameter list. Other types
        // bind a single value, with enums turned into ordinals.
        params.put(param, type == FilterCriterion.TYPE.IN || type == FilterCriterion.TYPE.NIN ? criterion.getValuesOrValue() : toSqlValue(criterion.getValue()));
    }

    private static Object toSqlValue(Object value) {
        // Enum values are compared as their ordinal. For example, the third constant binds as 2,
        // matching the ordinals the collection stores.
        return value instanceof Enum<?> e ? e.ordinal() : value;
    }

    protected int getTotalCount(String sql, Map<String, Object> params) {
        NativeQuery<?> query = sessionFactory.getCurrentSession().createNativeQuery(sql);
        params.forEach((k, v) -> bind(query, k, v));
        Object result = query.getSingleResult();
        // Any numeric type the driver returns is accepted. A null result counts as 0.
        return result == null ? 0 : ((Number) result).intValue();
    }

    /**
     * Runs the list query and maps its columns (in the order the queries select them) to DTOs.
     */
    protected List<TenantEventDto> runQuery(String sql, Map<String, Object> params, int start, int count) {
        NativeQuery<?> query = sessionFactory.getCurrentSession().createNativeQuery(sql);
        params.forEach((k, v) -> bind(query, k, v));
        // A start of 0 and a non-positive count leave the query unpaged, so a count of 0 returns
        // every matching row.
        if (start > 0) {
            query.setFirstResult(start);
        }
        if (count > 0) {
            query.setMaxResults(count);
        }
        List<TenantEventDto> result = new ArrayList<>();
        for (Object row : query.getResultList()) {
            // Columns are read by position (0 to 18). A query that selects them in another order
            // fills the wrong fields without raising an error.
            Object[] c = (Object[]) row;
            result.add(new TenantEventDto()
                    .setId(toLong(c[0]))
                    .setEventId(toLong(c[1]))
                    .setEventName(toStr(c[2]))
                    .setType(toInt(c[3]))
                    .setSeverity(toInt(c[4]))
                    .setSource(toInt(c[5]))
                    .setDismissible(toBool(c[6]))
                    .setAdded(toMillis(c[7]))
                    .setUpdated(toMillis(c[8]))
                    .setTenantId(toLong(c[9]))
                    .setTenantName(toStr(c[10]))
                    .setInitiatedById(toLong(c[11]))
                    .setTitle(toStr(c[12]))
                    .setDescription(toStr(c[13]))
                    .setUuid(toStr(c[14]))
                    .setDismissed(toBool(c[15]))
                    .setTenantConnectionType(toStr(c[16]))
                    .setIsEnabled(toBool(c[17]))
                    .setTenantState(toStr(c[18])));
        }
        return result;
    }

    private static void bind(NativeQuery<?> query, String name, Object value) {
        // Collections must go through setParameterList so that an IN (:param) placeholder expands
        // to one bind per element.
        if (value instanceof Collection<?> collection) {
            query.setParameterList(name, collection);
        } else {
            query.setParameter(name, value);
        }
    }

    private static Long toLong(Object o) {
        // Any non-numeric value, including null, becomes null.
        return o instanceof Number n ? n.longValue() : null;
    }

    private static Integer toInt(Object o) {
        return o instanceof Number n ? n.intValue() : null;
    }

    private static Boolean toBool(Object o) {
        // Booleans pass through and null stays null. Any other value goes through its text, where
        // only "true" in any letter case gives true.
        return o instanceof Boolean b ? b : (o == null ? null : Boolean.valueOf(String.valueOf(o)));
    }

    private static String toStr(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static Long toMillis(Object o) {
        // Timestamps become epoch milliseconds. Numeric columns are taken as milliseconds already.
        if (o instanceof Timestamp t) {
            return t.getTime();
        }
        return toLong(o);
    }
}
