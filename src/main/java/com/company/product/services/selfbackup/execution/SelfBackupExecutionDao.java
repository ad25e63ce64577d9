/*
 * Hibernate HQL queries over stored self-backup runs, used to clean up old or unfinished runs and
 * to list history. No method opens its own session; each takes the factory's current session.
 * DateTime parameters are bound with the custom datetime type named in PlatformConstants, while
 * enum parameters bind without an explicit type. Queries that cap their results pass maxResults
 * straight to setMaxResults.
 */
package com.company.product.services.selfbackup.execution;

import com.company.product.PlatformConstants;
import com.company.product.services.core.dao.IteratorCallback;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.type.Type;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries over the runs of the self-backup (SelfBackupExecution). Every method uses the current
 * Hibernate session, so it must run inside a transaction.
 */
@Repository
public class SelfBackupExecutionDao {

    @Autowired
    protected SessionFactory sessionFactory;

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    private Type dateTimeType() {
        // The type is resolved on every call, and each DateTime parameter below is bound with it.
        return sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS);
    }

    /**
     * Deletes the runs added before the given time; the callback sees each run before it goes.
     */
    @SuppressWarnings("unchecked")
    public void removeOlderThan(DateTime killAllBefore, IteratorCallback<SelfBackupExecution> callback) throws Exception {
        // The comparison is strictly less-than, so a run added exactly at killAllBefore is kept.
        // Results come oldest first, so the callback sees runs in age order.
        List<SelfBackupExecution> list = session()
                .createQuery("FROM SelfBackupExecution e WHERE e.added < :before ORDER BY e.added ASC")
                .setParameter("before", killAllBefore, dateTimeType())
                .list();
        for (SelfBackupExecution execution : list) {
            if (callback != null) {
                callback.process(execution);
            }
            // Runs are deleted one at a time through the session. An exception from the callback
            // stops the loop, and whether earlier deletes persist depends on the surrounding
            // transaction.
            session().delete(execution);
        }
    }

    /**
     * Runs left CREATED or RUNNING (the program stopped while they ran) are marked FAILED.
     */
    @SuppressWarnings("unchecked")
    public void failNotFinishedExecutions() {
        List<SelfBackupExecution> list = session()
                .createQuery("FROM SelfBackupExecution e WHERE e.state IN (:states)")
                .setParameterList("states", List.of(SelfBackupExecution.STATE.CREATED, SelfBackupExecution.STATE.RUNNING))
                .list();
        // One timestamp is used for the whole batch, so every run failed in a single call gets the
        // same finish time.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (SelfBackupExecution execution : list) {
            // Only state and finish time change, and the start time is left as it was.
            execution.setState(SelfBackupExecution.STATE.FAILED).setFinished(now);
            session().saveOrUpdate(execution);
        }
    }

    /**
     * Newest finish comes first, so maxResults 1 yields the most recent successful run.
     */
    @SuppressWarnings("unchecked")
    public List<SelfBackupExecution> getSucceededExecutions(int maxResults) {
        return session()
                .createQuery("FROM SelfBackupExecution e WHERE e.state = :state ORDER BY e.finished DESC")
                .setParameter("state", SelfBackupExecution.STATE.SUCCEEDED)
                .setMaxResults(maxResults)
                .list();
    }

    /**
     * CREATED counts as running here, as it does in failNotFinishedExecutions. Runs are ordered by
     * start time, newest first.
     */
    @SuppressWarnings("unchecked")
    public List<SelfBackupExecution> getRunningExecutions(int maxResults) {
        return session()
                .createQuery("FROM SelfBackupExecution e WHERE e.state IN (:states) ORDER BY e.started DESC")
                .setParameterList("states", List.of(SelfBackupExecution.STATE.CREATED, SelfBackupExecution.STATE.RUNNING))
                .setMaxResults(maxResults)
                .list();
    }

    /**
     * Runs that finished within [start, finish], newest first.
     */
    @SuppressWarnings("unchecked")
    public List<SelfBackupExecution> getFinishedExecutions(DateTime start, DateTime finish, int maxResults) {
        // Both bounds are inclusive. For example, start 10:00 and finish 11:00 include runs that
        // finished exactly at 10:00 or at 11:00.
        return session()
                .createQuery("FROM SelfBackupExecution e WHERE e.finished IS NOT NULL "
                        + "AND e.finished >= :start AND e.finished <= :finish ORDER BY e.finished DESC")
                .setParameter("start", start, dateTimeType())
                .setParameter("finish", finish, dateTimeType())
                .setMaxResults(maxResults)
                .list();
    }

    /**
     * The latest run, or null.
     */
    @SuppressWarnings("unchecked")
    public SelfBackupExecution getRecentExecution() {
        // id breaks ties between runs with the same start time, so the same run is returned each
        // time.
        List<SelfBackupExecution> list = session()
                .createQuery("FROM SelfBackupExecution e ORDER BY e.started DESC, e.id DESC")
                .setMaxResults(1)
                .list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Finished runs started at or after the given time (all when null), oldest first.
     */
    @SuppressWarnings("unchecked")
    public List<SelfBackupExecution> getAllFinishedExecutions(DateTime startedFrom) {
        // Null means there is no lower bound, so a separate query without the parameter is used.
        if (startedFrom == null) {
            return session()
                    .createQuery("FROM SelfBackupExecution e WHERE e.finished IS NOT NULL ORDER BY e.started ASC")
                    .list();
        }
        return session()
                .createQuery("FROM SelfBackupExecution e WHERE e.finished IS NOT NULL AND e.started >= :started ORDER BY e.started ASC")
                .setParameter("started", startedFrom, dateTimeType())
                .list();
    }

    @SuppressWarnings("unchecked")
    public List<Long> getFinishedExecutionIds() {
        // Only ids are returned, in ascending order, and runs still open (finished null) are left
        // out.
        return session()
                .createQuery("SELECT e.id FROM SelfBackupExecution e WHERE e.finished IS NOT NULL ORDER BY e.id ASC")
                .list();
    }
}
