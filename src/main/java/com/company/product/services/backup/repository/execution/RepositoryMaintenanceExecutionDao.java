/*
 * Reads, updates and deletes MaintenanceExecution rows through HQL on the session bound to the
 * current transaction, which session() looks up again on each call. Time parameters are bound
 * through the custom Hibernate type named by PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS
 * instead of leaving Hibernate to infer a type for the Joda DateTime; other parameters use default
 * binding. The two cleanup methods change loaded rows in place, while the query methods return
 * rows or ids ordered by start, finish or id, some capped with setMaxResults. The injected
 * SessionFactory is the only state.
 */
package com.company.product.services.backup.repository.execution;

import com.company.product.PlatformConstants;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.IteratorCallback;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.hibernate.type.Type;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries over the maintenance runs (MaintenanceExecution) of repositories. Every method uses the
 * current Hibernate session, so it must run inside a transaction.
 */
@Repository
public class RepositoryMaintenanceExecutionDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Looked up on every call rather than cached, because the current session differs from one
     * transaction to the next.
     */
    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    /**
     * Resolved on each call; every DateTime parameter in this class is bound with it so all time
     * comparisons convert the value the same way.
     */
    private Type dateTimeType() {
        return sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS);
    }

    /**
     * Deletes the runs added before the given time; the callback sees each run before it goes.
     */
    @SuppressWarnings("unchecked")
    public void removeOlderThan(DateTime killAllBefore, IteratorCallback<Object> callback) throws Exception {
        // Oldest first, so the callback sees runs in the order they were added.
        Query<MaintenanceExecution> query = session()
                .createQuery("FROM MaintenanceExecution me WHERE me.added < :before ORDER BY me.added ASC")
                .setParameter("before", killAllBefore, dateTimeType());
        for (MaintenanceExecution execution : query.list()) {
            // A null callback just deletes without notice; if the callback throws, the exception
            // leaves the method and the runs after it are not deleted in this call.
            if (callback != null) {
                callback.process(execution);
            }
            // delete only schedules the removal; the row disappears when the session flushes or
            // the transaction commits.
            session().delete(execution);
        }
    }

    /**
     * Runs left CREATED or RUNNING (the program stopped while they ran) are marked FAILED.
     */
    @SuppressWarnings("unchecked")
    public void failNotFinishedExecutions() {
        // CREATED and RUNNING are the two states treated as unfinished, the same pair
        // getRunningExecutions selects.
        Query<MaintenanceExecution> query = session()
                .createQuery("FROM MaintenanceExecution me WHERE me.state IN (:states)")
                .setParameterList("states", List.of(MaintenanceExecution.STATE.CREATED, MaintenanceExecution.STATE.RUNNING));
        // One timestamp is taken for the whole batch, so every run failed in this call gets the
        // same finish time.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (MaintenanceExecution execution : query.list()) {
            execution.setState(MaintenanceExecution.STATE.FAILED).setFinished(now);
            // These entities were loaded by this session and are already managed, so the new state
            // is written at flush in any case.
            session().saveOrUpdate(execution);
        }
    }

    /**
     * The latest run of this kind on the repository, or null.
     */
    @SuppressWarnings("unchecked")
    public MaintenanceExecution getRecentExecution(BackupRepository repository, MaintenanceExecution.TYPE type) {
        // Newest start first, with the higher id breaking ties between runs started at the same
        // moment; setMaxResults(1) fetches only that row.
        List<MaintenanceExecution> list = session()
                .createQuery("FROM MaintenanceExecution me WHERE me.repository = :repository AND me.type = :type "
                        + "ORDER BY me.started DESC, me.id DESC")
                .setParameter("repository", repository)
                .setParameter("type", type)
                .setMaxResults(1)
                .list();
        // No run of this type yet gives null, so callers must check before use.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Successful runs of all repositories, most recently finished first, at most maxResults of
     * them.
     */
    @SuppressWarnings("unchecked")
    public List<MaintenanceExecution> getSucceededExecutions(int maxResults) {
        return session()
                .createQuery("FROM MaintenanceExecution me WHERE me.state = :state ORDER BY me.finished DESC")
                .setParameter("state", MaintenanceExecution.STATE.SUCCEEDED)
                .setMaxResults(maxResults)
                .list();
    }

    /**
     * Unfinished runs of all repositories, newest start first, at most maxResults of them.
     */
    @SuppressWarnings("unchecked")
    public List<MaintenanceExecution> getRunningExecutions(int maxResults) {
        return session()
                .createQuery("FROM MaintenanceExecution me WHERE me.state IN (:states) ORDER BY me.started DESC")
                .setParameterList("states", List.of(MaintenanceExecution.STATE.CREATED, MaintenanceExecution.STATE.RUNNING))
                .setMaxResults(maxResults)
                .list();
    }

    /**
     * Runs that finished within [start, finish], newest first.
     */
    @SuppressWarnings("unchecked")
    public List<MaintenanceExecution> getFinishedExecutions(DateTime start, DateTime finish, int maxResults) {
        // Both bounds are inclusive; unfinished runs have a null finish time and so never fall in
        // the range.
        return session()
                .createQuery("FROM MaintenanceExecution me WHERE me.finished IS NOT NULL "
                        + "AND me.finished >= :start AND me.finished <= :finish ORDER BY me.finished DESC")
                .setParameter("start", start, dateTimeType())
                .setParameter("finish", finish, dateTimeType())
                .setMaxResults(maxResults)
                .list();
    }

    /**
     * Finished runs of the repository started at or after the given time (all when null).
     */
    @SuppressWarnings("unchecked")
    public List<MaintenanceExecution> getAllFinishedExecutionByRepo(BackupRepository repository, DateTime startedFrom) {
        // A null startedFrom drops the lower bound and returns every finished run of the
        // repository, oldest first; the two queries differ only in that condition.
        if (startedFrom == null) {
            return session()
                    .createQuery("FROM MaintenanceExecution me WHERE me.repository = :repository AND me.finished IS NOT NULL "
                            + "ORDER BY me.started ASC")
                    .setParameter("repository", repository)
                    .list();
        }
        return session()
                .createQuery("FROM MaintenanceExecution me WHERE me.repository = :repository AND me.finished IS NOT NULL "
                        + "AND me.started >= :started ORDER BY me.started ASC")
                .setParameter("repository", repository)
                .setParameter("started", startedFrom, dateTimeType())
                .list();
    }

    /**
     * Selects ids only, so no entities are loaded; filtering on repository.id means the caller
     * needs just the id, not a loaded repository. Ascending id order.
     */
    @SuppressWarnings("unchecked")
    public List<Long> getFinishedExecutionIds(Long repositoryId) {
        return session()
                .createQuery("SELECT me.id FROM MaintenanceExecution me WHERE me.repository.id = :repositoryId "
                        + "AND me.finished IS NOT NULL ORDER BY me.id ASC")
                .setParameter("repositoryId", repositoryId)
                .list();
    }
}
