/*
 * Reads savepoint records through the current Hibernate session, using HQL over the Savepoint
 * entity and native SQL over the Savepoints and SavepointDisks tables. Most lookups that take an
 * item vid follow one path: InventoryTypeService.fromVid splits the vid into a type name and a
 * numeric id, resolveSavepointColumnName asks the SavepointProcessingIntegration registered for
 * that type which savepoint column holds the item id, and that column name is spliced into the
 * query text. The remaining methods filter by backup object, repository, expiration, removal state
 * or an arbitrary Filter. None of them write; every query is marked read-only, and single-row
 * lookups return null when nothing matches.
 */
package com.company.product.services.savepoint.core.dao;

import com.company.product.PlatformConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.savepoint.core.dto.ConsumedSavepointInfo;
import com.company.product.services.savepoint.core.dto.ShortSavepointInfo;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointFilter;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SavepointDao {

    /**
     * Every query runs in the session bound to the current context by getCurrentSession, so
     * callers must already have a session (usually a transaction) open.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Used only by resolveSavepointColumnName to find the per-type integration that names the
     * savepoint column for an item.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Fallback sort column for getSavePointPageIndex, used when the filter has no sort or its sort
     * is rejected by FilterUtils.validateAndResolveSortColumn.
     */
    private static final String DEFAULT_SORT_COLUMN = "created";

    /**
     * Newest savepoint of the item whose check state is not one of the federated-repository
     * invalid states. Sorting by created DESC with setMaxResults(1) keeps only the newest row; the
     * result is null when the item has no savepoint in a valid state.
     */
    public Savepoint getLatestSavepoint(String itemVid) {
        final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        // The column name is concatenated into the HQL rather than bound as a parameter, so it
        // must be a property name of Savepoint; only the numeric id from the vid is bound.
        final String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("FROM Savepoint sp WHERE sp." + columnName + " = :id " +
                        "AND sp.checkState NOT IN (:checkStates) ORDER BY sp.created DESC")
                .setParameter("id", vidInfo.getTwo())
                .setParameterList("checkStates", Savepoint.CHECK_STATE.getFederatedRepositoryInvalidStates())
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);

        final List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Estimates the size in KB of the item's newest savepoint, with no check-state filter, using
     * two native queries: one finds the newest row's id and fullSize, the other sums the capacity
     * of that savepoint's disks.
     */
    public SavepointSizeInfo getLatestSavepointSizeInfo(String itemVid) {
        final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        final String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());
        final NativeQuery<Object[]> query = sessionFactory.getCurrentSession()
                .createNativeQuery("SELECT id, fullSize FROM Savepoints sp WHERE sp." + columnName + " = :id " +
                        "ORDER BY sp.created DESC")
                .setParameter("id", vidInfo.getTwo())
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);

        final List<Object[]> list = query.list();
        final Object[] result = list.isEmpty() ? null : list.get(0);

        // Stays at NO_DATA when the item has no savepoint row or the row's id is null; the disk
        // query is then skipped.
        long sizeKb = CommonConstants.NO_DATA;

        if (result != null) {
            // order is important as savepoint id needed to approximate savepoint size using savepoint disks
            final Long savepointId = result[0] == null ? null : ((Number) result[0]).longValue();
            final Long fullSize = result[1] == null ? null : ((Number) result[1]).longValue();


            if (savepointId != null) {
                final NativeQuery<BigDecimal> diskQuery = sessionFactory.getCurrentSession()
                        .createNativeQuery("SELECT SUM(capacityInKb) FROM SavepointDisks sd WHERE sd.SavepointId = :id")
                        .setParameter("id", savepointId)
                        .setReadOnly(true)
                        .setCacheable(true);

                // SUM over zero rows gives a single null row rather than an empty list, so both
                // the empty list and the null element map to null.
                final List<BigDecimal> diskList = diskQuery.list();
                final Long diskCapacityKbSum = (diskList.isEmpty() || diskList.get(0) == null) ?
                        null : diskList.get(0).longValue();

                // The disk sum is preferred; fullSize is used only when the sum is null or 0 and
                // fullSize is positive. Dividing by 1024 with integer division puts fullSize in
                // sizeKb's unit, e.g. 2,097,152 becomes 2,048 and 1,500 becomes 1. When the sum is
                // 0 and fullSize is null or 0, the else branch sets sizeKb to 0. When both are
                // null, sizeKb keeps NO_DATA.
                if ((diskCapacityKbSum == null || diskCapacityKbSum == 0) && fullSize != null && fullSize > 0) {
                    sizeKb = fullSize / 1024;
                } else if (diskCapacityKbSum != null) {
                    sizeKb = diskCapacityKbSum;
                }
            }
        }

        return new SavepointSizeInfo(sizeKb);
    }

    /**
     * Same filter and ordering as getLatestSavepoint but projects only the id, so no entity is
     * loaded; null when there is no valid savepoint.
     */
    public Long getLatestSavepointId(String itemVid) {
        final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        final String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id FROM Savepoint sp WHERE sp." + columnName + " = :id " +
                        "AND sp.checkState NOT IN (:checkStates) ORDER BY sp.created desc")
                .setParameter("id", vidInfo.getTwo())
                .setParameterList("checkStates", Savepoint.CHECK_STATE.getFederatedRepositoryInvalidStates())
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);

        final List<Long> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Native lookup of fullSize on the item's newest savepoint with no check-state filter, so it
     * may come from a different row than getLatestSavepoint returns. The list is typed as
     * BigInteger to match the driver's mapping of the column. The result is null when there is no
     * row or fullSize is null.
     */
    public Long getFullSizeFromLatestSavepoint(String itemVid) {
        final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        final String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());
        final NativeQuery<BigInteger> query = sessionFactory.getCurrentSession()
                .createNativeQuery("SELECT fullSize FROM Savepoints sp WHERE sp." + columnName + " = :id " +
                        "ORDER BY sp.created DESC")
                .setParameter("id", vidInfo.getTwo())
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);

        final List<BigInteger> list = query.list();
        return (list.isEmpty() || list.get(0) == null) ? null : list.get(0).longValue();
    }

    /**
     * Variant for callers that already hold the raw id and column name: it skips vid parsing and
     * column resolution and keeps only savepoints whose check state is in the given list, newest
     * first. The columnName text goes straight into the HQL.
     */
    public Savepoint getLatestAvailableSavepointOfVmByStates(final Long id, final String columnName,
                                                             @N final List<Savepoint.CHECK_STATE> checkStates) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("FROM Savepoint sp WHERE sp." + columnName + " = :id " +
                        "AND sp.checkState in (:checkStates) order by sp.created desc")
                .setParameter("id", id)
                .setParameterList("checkStates", checkStates)
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);

        final List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Looks up a savepoint by uuid within the item's savepoints. No row limit is set, so if
     * several rows matched, the first one returned by the database is used.
     */
    public Savepoint getSavepoint(String itemVid, String savepointUuid) {
        final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        final String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("FROM Savepoint sp WHERE sp." + columnName + " = :id AND sp.uuid = :uuid")
                .setParameter("id", vidInfo.getTwo())
                .setParameter("uuid", savepointUuid)
                .setReadOnly(true)
                .setCacheable(true);

        final List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Lists lightweight info for every savepoint of the item, newest first, with no check-state
     * filter. The transformer below turns each projected row into a ShortSavepointInfo instead of
     * returning raw Object arrays.
     */
    public List<ShortSavepointInfo> getBasicSavepointInfo(String itemVid) {
        final Pair<String, Long> vidInfo = InventoryTypeService.fromVid(itemVid);
        final String columnName = resolveSavepointColumnName(itemVid, vidInfo.getOne());
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id, name, uuid, hwVersion, hwUuid, created " +
                        "FROM Savepoint sp WHERE sp." + columnName + " = :id ORDER BY sp.created DESC")
                .setParameter("id", vidInfo.getTwo())
                .setResultTransformer(new ResultTransformer() {

                    // Tuple positions follow the SELECT list: 0 id (turned into a savepoint vid
                    // with toVid), 1 name, 2 uuid, 3 hwVersion (may be null), 4 hwUuid, 5 created.
                    public Object transformTuple(Object[] tuple, String[] aliases) {
                        return new ShortSavepointInfo(
                                InventoryTypeService.toVid(ResourceConstants.TYPE.SAVEPOINT, ((Number) tuple[0]).longValue()),
                                (String) tuple[1], (String) tuple[2], tuple[3] == null ? null : ((Number) tuple[3]).longValue(),
                                (String) tuple[4], (DateTime) tuple[5]);
                    }

                    // Rows have already been transformed one by one, so the list is returned
                    // unchanged.
                    @SuppressWarnings("rawtypes")
                    public List transformList(List collection) {
                        return collection;
                    }
                })
                .setReadOnly(true)
                .setCacheable(true);
        //noinspection unchecked
        return query.list();
    }

    /**
     * Consumed amounts of savepoints that belong to a backup object, created within [start,
     * finish] with both ends inclusive.
     */
    public List<ConsumedSavepointInfo> getBackupObjectSavepointConsumedInfo(DateTime start, DateTime finish) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("SELECT id, consumed, created FROM Savepoint " +
                        "WHERE backupObjectSavepointId IS NOT null " +
                        "AND created >= :start AND created <= :finish")
                .setParameter("start", start)
                .setParameter("finish", finish)
                .setResultTransformer(new ResultTransformer() {

                    // Tuple order is id, consumed, created; a null consumed is reported as 0 so
                    // callers can add the values up without null checks.
                    public Object transformTuple(Object[] tuple, String[] aliases) {
                        return new ConsumedSavepointInfo(((Number) tuple[0]).longValue(),
                                tuple[1] == null ? 0L : ((Number) tuple[1]).longValue(), (DateTime) tuple[2]);
                    }

                    @SuppressWarnings("rawtypes")
                    public List transformList(List collection) {
                        return collection;
                    }
                })
                .setReadOnly(true)
                .setCacheable(true);
        //noinspection unchecked
        return query.list();
    }

    /**
     * Savepoints that expire on or before dateTime (inclusive), are not already REMOVED and are
     * not KEEP_FOREVER; a null protectedPolicy counts as unprotected. The GROUP BY includes sp.id,
     * so each savepoint appears once, and the list is ordered oldest created first. Caching is
     * off, so every call sees current removal state.
     */
    public List<Savepoint> getExpiredSavepointsOlderThan(DateTime dateTime) {
        // The expiration date is bound with the platform's custom Hibernate date-time type so the
        // DateTime converts the same way as the mapped column.
        @SuppressWarnings("JpaQlInspection")
        final org.hibernate.Query query = sessionFactory.getCurrentSession()
                .createQuery(
                        " FROM Savepoint sp WHERE " +
                                "sp.expirationDate IS NOT NULL AND " +
                                "sp.expirationDate <= :expirationDate AND " +
                                "sp.removalState <> :removalState AND " +
                                "(sp.protectedPolicy IS NULL OR sp.protectedPolicy <> :keepForever) " +
                                "GROUP BY sp.id, sp.backupObjectSavepointId " +
                                "ORDER BY sp.created ASC ")
                .setParameter("expirationDate", dateTime, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                .setParameter("removalState", Savepoint.REMOVAL_STATE.REMOVED)
                .setParameter("keepForever", Savepoint.PROTECTED_POLICY.KEEP_FOREVER)
                .setReadOnly(true)
                .setCacheable(false);
        //noinspection unchecked
        return query.list();
    }

    /**
     * Ids of expired savepoints in one repository, where a savepoint belongs to the repository
     * through its backup object. Unlike getExpiredSavepointsOlderThan, the date bound is strict
     * (<) and savepoints whose check state is NOT_FOUND are excluded.
     */
    public List<Long> getExpiredSavepointIdsByRepository(Long repositoryId, DateTime dateTime) {
        final org.hibernate.Query query = sessionFactory.getCurrentSession()
                .createQuery( // checkState is needed to skip not applicable savepoints by check
                        " SELECT sp.id FROM Savepoint sp WHERE " +
                                "sp.expirationDate IS NOT NULL AND " +
                                "sp.expirationDate < :expirationDate AND " +
                                "sp.removalState <> :removalState AND " +
                                "sp.checkState <> :notFound AND " +
                                "(sp.protectedPolicy IS NULL OR sp.protectedPolicy <> :keepForever) AND " +
                                "sp.backupObjectSavepointId IN (SELECT bo.id FROM BackupObject bo WHERE bo.repository.id = :repositoryId) ")
                .setParameter("expirationDate", dateTime, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                .setParameter("removalState", Savepoint.REMOVAL_STATE.REMOVED)
                .setParameter("notFound", Savepoint.CHECK_STATE.NOT_FOUND)
                .setParameter("keepForever", Savepoint.PROTECTED_POLICY.KEEP_FOREVER)
                .setParameter("repositoryId", repositoryId)
                .setReadOnly(true)
                .setCacheable(false);
        //noinspection unchecked
        return query.list();
    }

    /**
     * Uses exactly the predicate of getExpiredSavepointIdsByRepository, so for the same arguments
     * the count equals the size of that list; keep the two WHERE clauses in step.
     */
    public long countExpiredSavepointsByRepository(Long repositoryId, DateTime dateTime) {
        final org.hibernate.Query query = sessionFactory.getCurrentSession()
                .createQuery(
                        " SELECT COUNT(sp.id) FROM Savepoint sp WHERE " +
                                "sp.expirationDate IS NOT NULL AND " +
                                "sp.expirationDate < :expirationDate AND " +
                                "sp.removalState <> :removalState AND " +
                                "sp.checkState <> :notFound AND " +
                                "(sp.protectedPolicy IS NULL OR sp.protectedPolicy <> :keepForever) AND " +
                                "sp.backupObjectSavepointId IN (SELECT bo.id FROM BackupObject bo WHERE bo.repository.id = :repositoryId) ")
                .setParameter("expirationDate", dateTime, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                .setParameter("removalState", Savepoint.REMOVAL_STATE.REMOVED)
                .setParameter("notFound", Savepoint.CHECK_STATE.NOT_FOUND)
                .setParameter("keepForever", Savepoint.PROTECTED_POLICY.KEEP_FOREVER)
                .setParameter("repositoryId", repositoryId)
                .setReadOnly(true)
                .setCacheable(false);
        // COUNT returns one Long row; a null result is mapped to 0 so the primitive return never
        // fails on unboxing.
        final Long count = (Long) query.uniqueResult();
        //noinspection UnnecessaryUnboxing
        return count == null ? 0L : count.longValue();
    }

    /**
     * Ids of all savepoints whose backup object lives in the repository, whatever their removal,
     * check or expiration state.
     */
    public List<Long> getSavepointIdsByRepository(Long repositoryId) {
        final org.hibernate.Query query = sessionFactory.getCurrentSession()
                .createQuery(
                        " SELECT sp.id FROM Savepoint sp, BackupObject bo WHERE " +
                                "sp.backupObjectSavepointId = bo.id AND " +
                                "bo.repository.id = :repositoryId ")
                .setParameter("repositoryId", repositoryId)
                .setReadOnly(true)
                .setCacheable(false);
        //noinspection unchecked
        return query.list();
    }

    /**
     * Returns the earliest savepoint of the backup object created strictly after the given time
     * whose check state is valid. The ascending order with setMaxResults(1) picks the closest
     * later one, e.g. for rows created at 10:00, 11:00 and 12:00 and created = 10:00 it returns
     * the 11:00 row; null if none is later.
     */
    public Savepoint getPreviousSavepoint(final long boId, final DateTime created) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("FROM Savepoint sp WHERE sp.backupObjectSavepointId = :boId " +
                        "AND sp.checkState NOT IN (:checkStates) AND sp.created > :created order by sp.created asc")
                .setParameter("boId", boId)
                .setParameterList("checkStates", Savepoint.CHECK_STATE.getFederatedRepositoryInvalidStates())
                .setParameter("created", created, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);

        final List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Same as the two-argument overload, but restricted to savepoints whose actualRepositoryId
     * matches, so copies of the backup object held in other repositories are ignored.
     */
    public Savepoint getPreviousSavepoint(final long boId, final long actualRepositoryId, final DateTime created) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("FROM Savepoint sp WHERE sp.backupObjectSavepointId = :boId AND sp.actualRepositoryId  = :actualRepositoryId " +
                        "AND sp.checkState NOT IN (:checkStates) AND sp.created > :created order by sp.created asc")
                .setParameter("boId", boId)
                .setParameter("actualRepositoryId", actualRepositoryId)
                .setParameterList("checkStates", Savepoint.CHECK_STATE.getFederatedRepositoryInvalidStates())
                .setParameter("created", created, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);

        final List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The type name from the vid gives a TypeInfo whose hv type selects the registered
     * SavepointProcessingIntegration. That integration picks the column from the full vid, so
     * different item types map to different savepoint id columns.
     */
    public String resolveSavepointColumnName(String itemVid, String typeName) {
        final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(typeName);
        final SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(
                SavepointProcessingIntegration.class).get(typeInfo.getHvType());
        return integration.getSavepointColumnName(itemVid);
    }

    public Savepoint getLatestAvailableSavepoint(@N final Long boId, @N final List<Savepoint.CHECK_STATE> checkStates,
                                                 @N final Savepoint.REMOVAL_STATE removalState) {
        final Query query = sessionFactory.getCurrentSession()
                .createQuery("FROM Savepoint sp WHERE sp.backupObjectSavepointId = :boId " +
                        "AND sp.checkState in (:checkStates) AND sp.removalState = :removalState " +
                        "order by sp.created desc").setParameter("boId", boId)
                .setParameter("removalState", removalState)
                .setParameterList("checkStates", checkStates)
                .setMaxResults(1)
                .setReadOnly(true)
                .setCacheable(true);

        final List<Savepoint> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Finds which page of the filtered, sorted savepoint list contains savepointId. It builds a
     * native SQL query of ids from the filter criteria, numbers the rows, and divides the row
     * number of the target id by the page size. The result is null when the id is not in the
     * filtered set.
     */
    public Integer getSavePointPageIndex(@N Long savepointId, Filter filter) {
        final StringBuilder queryBuilder = new StringBuilder("select sp.id as id from Savepoints as sp ");
        final StringBuilder whereClausesBuider = new StringBuilder();
        final Map<String, Object> paramMap = new HashMap<>();
        // Each criterion adds one predicate: the first opens the clause with WHERE and every later
        // one joins with AND, so criteria combine as a conjunction. Values are collected in
        // paramMap by name and bound only after the query text is complete.
        for (FilterCriterion criterion : filter.getCriteria()) {
            final Object fieldValue = criterion.getValue();
            final List<Object> fieldValues = criterion.getValues();
            final SavepointFilter filterName = SavepointFilter.getByValue(criterion.getName());
            switch (filterName) {
                case NAME: {
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("lower(sp.name) like :name ");
                    // Case-insensitive substring match: a value "Daily" becomes the pattern
                    // %daily%.
                    paramMap.put("name", "%" + fieldValue.toString().toLowerCase() + "%");
                    break;
                }
                case BO_ID: {
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("sp.backupObjectSavepointId = :backupObjectSavepointId ");
                    paramMap.put("backupObjectSavepointId", fieldValue);
                    break;
                }
                case DATE: {
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("sp.created >= :start and sp.created <= :finish ");
                    // firstly date is start, secondly date is end
                    paramMap.put("start", ((DateTime) fieldValues.get(0)).getMillis());
                    paramMap.put("finish", ((DateTime) fieldValues.get(1)).getMillis());
                    break;
                }
                case AMIID: {
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    // The hypervisor-specific id criteria below all bind under the same parameter
                    // name vmId, each against its own column.
                    whereClausesBuider.append("sp.amiId = :vmId ");
                    paramMap.put("vmId", fieldValue);
                    break;
                }
                case VMWAREVMSAVEPOINTID: {
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("sp.vmwareVmSavepointId = :vmId ");
                    paramMap.put("vmId", fieldValue);
                    break;
                }
                case VCLOUDVMSAVEPOINTID: {
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("sp.vcloudVmSavepointId = :vmId ");
                    paramMap.put("vmId", fieldValue);
                    break;
                }
                case VCLOUDVAPPSAVEPOINTID: {
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("sp.vcloudVappSavepointId = :vmId ");
                    paramMap.put("vmId", fieldValue);
                    break;
                }
                case HYPERVVMSAVEPOINTID: {
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("sp.hypervVmSavepointId = :vmId ");
                    paramMap.put("vmId", fieldValue);
                    break;
                }
                case NUTANIXVMSAVEPOINTID: {
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("sp.nutanixVmSavepointId = :vmId ");
                    paramMap.put("vmId", fieldValue);
                    break;
                }
                default:
                    // A criterion name that maps to none of the handled SavepointFilter values
                    // stops the whole lookup rather than being ignored.
                    throw new FeatureNotSupportedException("unsupported filter: " + filterName);
            }
        }

        if (!whereClausesBuider.toString().isEmpty()) {
            queryBuilder.append(whereClausesBuider.toString());
        }
        // Only the first requested sort is used. It is checked against SavepointFilter's sortable
        // map and replaced by created if not allowed, so only a known column name reaches the
        // ORDER BY text.
        final String requestedSort = filter.getSorts().isEmpty() ? DEFAULT_SORT_COLUMN : filter.getSorts().get(0);
        final String safeSortColumn = FilterUtils.validateAndResolveSortColumn(SavepointFilter.getSortableMap(), requestedSort, DEFAULT_SORT_COLUMN);
        queryBuilder.append("order by sp.").append(safeSortColumn).append(" ");
        // Direction depends only on whether the filter's ascending-sorts list is empty: empty
        // gives asc, otherwise desc.
        queryBuilder.append(filter.getSortsAsc().isEmpty() ? "asc " : "desc ");
        // row_number() over () numbers rows in the order the inner ordered subquery returns them,
        // starting at 1, and the outer WHERE keeps only the target id. With integer division and a
        // page size of 10, rows 1 to 9 give 0, rows 10 to 19 give 1, and row 25 gives 2.
        final String sQuery = "select (rn / :pageCount) from (select id, row_number() over () as rn from (" + queryBuilder + ") as ids) as numbered where id = :savepointId";
        final NativeQuery nativeQuery = sessionFactory.getCurrentSession()
                .createSQLQuery(sQuery)
                .setParameter("pageCount", filter.getCount())
                .setParameter("savepointId", savepointId);
        // Criterion parameters are bound after creation because their names are only known once
        // the loop has built the WHERE clause.
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            //noinspection unchecked
            nativeQuery.setParameter(entry.getKey(), entry.getValue());
        }
        // uniqueResult yields null when savepointId is not among the filtered rows, and that null
        // is passed on to the caller.
        final Number result = (Number) nativeQuery.uniqueResult();
        return result != null ? result.intValue() : null;
    }

    /**
     * All savepoints in the given removal state, one per id because of the GROUP BY, oldest first,
     * read uncached so state changes are visible at once.
     */
    public List<Savepoint> getSavepointsByRemovalState(Savepoint.REMOVAL_STATE removalState) {
        @SuppressWarnings("JpaQlInspection")
        final org.hibernate.Query query = sessionFactory.getCurrentSession()
                .createQuery(
                        " FROM Savepoint sp WHERE " +
                                "sp.removalState = :removalState  " +
                                "GROUP BY sp.id, sp.backupObjectSavepointId " +
                                "ORDER BY sp.created ASC ")
                .setParameter("removalState", removalState)
                .setReadOnly(true)
                .setCacheable(false);
        //noinspection unchecked
        return query.list();
    }

    @Data
    public static class SavepointSizeInfo {

        /**
         * Size in KB taken from the disk capacity sum or from fullSize / 1024, or
         * CommonConstants.NO_DATA when no size could be read.
         */
        private final long sizeKb;
    }
}
