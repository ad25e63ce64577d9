/*
 * Reads job data through the Hibernate session bound to the current context, and updates one field
 * of it; every public method calls sessionFactory.getCurrentSession(), so callers must run where
 * such a session is open. The data covers jobs, their job objects, child job objects, containers
 * and backup savepoints. Count lookups turn an empty result into 0 and single-entity lookups turn
 * it into null. Most queries are marked read-only, and many are cacheable, so repeated calls can
 * be served from the query cache. One method runs native SQL against the Liquibase changelog table
 * instead of HQL.
 */
package com.company.product.services.job.management.core.dao;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.database.Database;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class JobDao {

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Returns the type of the job with the given id, or null when no job has that id.
     */
    public Job.TYPE getJobType(Long id)
    {
        Query<Job.TYPE> query = sessionFactory.getCurrentSession().createQuery("SELECT type FROM Job WHERE id = :id")
                .setParameter("id", id)
                .setReadOnly(true);

        List<Job.TYPE> list = query.list();
        return  list.isEmpty() ? null : list.get(0);
    }

    /**
     * Same lookup pattern as getJobType but for the job name, with null when the id is absent.
     */
    public String getJobName(Long id)
    {
        Query<String> query = sessionFactory.getCurrentSession().createQuery("SELECT name FROM Job WHERE id = :id")
                .setParameter("id", id)
                .setReadOnly(true);

        List<String> list = query.list();
        return  list.isEmpty() ? null : list.get(0);
    }

    /**
     * A null name lists every job with its objects. Otherwise it matches the name as a
     * case-insensitive substring by upper-casing both sides: "vm" becomes "%VM%" and matches a
     * target named "prodVm01".
     */
    public Map<Job, List<JobObject>> searchJobsAndJobObjects(@N String name)
    {
        org.hibernate.Query query;
        if (name == null){
            query = sessionFactory.getCurrentSession()
                    .createQuery("FROM Job job INNER JOIN job.objects obj ORDER BY obj.targetName");
        } else {
            query = sessionFactory.getCurrentSession()
                    .createQuery("FROM Job job INNER JOIN job.objects obj WHERE upper(obj.targetName) like :name ORDER BY obj.targetName")
                    .setParameter("name", "%" + name.toUpperCase() + "%");
        }
        // A join with no select clause yields one two-element row per match, [Job, JobObject].
        List<Object[]> rawList = query.list();
        return convertToMapJobAndJobObject(rawList);
    }

    /**
     * Counts job objects whose targetVid is neither null nor empty. Each non-null argument appends
     * one filter, and a null argument leaves that filter off.
     */
    public long getJobObjectWithTargetCount(@N Job.TYPE jobType, @N CommonConstants.HvType jobHvType)
    {
        Session session = sessionFactory.getCurrentSession();

        String hql = "SELECT COUNT(*) FROM JobObject jo WHERE jo.targetVid is not null AND jo.targetVid != ''";
        if (jobType != null) {
            hql += " AND jo.job.type = :jobType";
        }
        if (jobHvType != null) {
            hql += " AND jo.job.hvType = :hvType";
        }
        Query<Long> query = session.createQuery(hql);

        // Binding must mirror the clauses appended above, because Hibernate rejects a parameter
        // that the query text does not contain.
        if (jobType != null) {
            query.setParameter("jobType", jobType);
        }
        if (jobHvType != null) {
            query.setParameter("hvType", jobHvType);
        }

        List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0);

    }

    /**
     * Builds a map from hvType to job type to job count, e.g. rows (H, T1, 3) and (H, T2, 1) give
     * {H={T1=3, T2=1}}.
     */
    public Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> getJobCountForHypervisor() {
        Query<Object[]> query = sessionFactory.getCurrentSession().createQuery("SELECT hvType, type, " +
                "COUNT(*) FROM Job job GROUP BY hvType, type")
                .setReadOnly(true)
                .setCacheable(true);

        List<Object[]> resultList = query.list();
        Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> resultMap = new HashMap<>();

        for (Object[] row : resultList) {
            CommonConstants.HvType hvType = (CommonConstants.HvType) row[0];
            Job.TYPE jobType = (Job.TYPE) row[1];
            // Math.toIntExact throws ArithmeticException if a count exceeds the int range.
            Integer count = Math.toIntExact((Long) row[2]);

            // GROUP BY yields each (hvType, type) pair once, so putIfAbsent never meets an
            // existing entry.
            resultMap.computeIfAbsent(hvType, k -> new HashMap<>());
            resultMap.get(hvType).putIfAbsent(jobType, count);
        }
        return resultMap;
    }

    /**
     * Runs native SQL because the changelog table is not a mapped entity. It is true when the
     * change set with this fixed id has been recorded as applied.
     */
    public Boolean isDataConsistencyCheckApplied() {
        String sql = "SELECT COUNT(*) FROM " + Database.databaseChangeLogTableName + " WHERE Id = :id";
        org.hibernate.Query query = sessionFactory.getCurrentSession().createSQLQuery(sql);
        query.setParameter("id", "resetCustomStatesForSkipUnusedBlocksFix");
        Object result = query.uniqueResult();
        // The cast requires the driver to return COUNT as BigInteger; any other numeric type
        // raises ClassCastException.
        return ((BigInteger) result).longValue() > 0;
    }

    /**
     * Groups rows by job. The first row for a job creates its list and later rows append to it, so
     * each list keeps the targetName order of the query. The HashMap itself does not keep job
     * order, and the initial capacities are only sizing hints.
     */
    private Map<Job, List<JobObject>> convertToMapJobAndJobObject(List<Object[]> rawList) {
        Map<Job, List<JobObject>> result = new HashMap<>(5);
        for (Object[] o : rawList) {
            List<JobObject> list = result.get(o[0]);
            if (list == null) {
                result.put((Job) o[0], list = new ArrayList<>(3));
            }
            list.add((JobObject) o[1]);
        }
        return result;
    }

    /**
     * A bulk HQL update writes straight to the database, so a Job already loaded in this session
     * keeps its old viewed value until it is refreshed.
     */
    public void updateLastViewed(Long id, DateTime timestamp) {
        sessionFactory.getCurrentSession().createQuery(
                        "UPDATE Job SET viewed = :timestamp " +
                                "WHERE id = :id"
                )
                .setParameter("id", id)
                .setParameter("timestamp", timestamp)
                .executeUpdate();

    }

    /**
     * Number of JobObject rows belonging to the job, with 0 as the fallback when no row comes
     * back.
     */
    public Long getJobObjectCount(Job job) {
        Query<Long> query = sessionFactory.getCurrentSession().createQuery("SELECT COUNT(*) FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0);
    }

    /**
     * Counts child job objects by their parentJob link rather than by job.
     */
    public Long getChildObjectCount(Job job) {
        Query<Long> query = sessionFactory.getCurrentSession().createQuery("SELECT COUNT(*) FROM ChildJobObject co WHERE co.parentJob = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0);
    }

    /**
     * Returns one sourceVid per child object, in query order, with duplicates kept.
     */
    public List<String> getSourceObjectVidsFromChildJobObjects(Job job) {
        Query<String> query =
                sessionFactory.getCurrentSession().createQuery("SELECT sourceVid FROM ChildJobObject co WHERE co.parentJob = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }

    public List<String> getSourceObjectVidsFromJobObjects(Job job) {
        Query<String> query =
                sessionFactory.getCurrentSession().createQuery("SELECT sourceVid FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }

    /**
     * Pairs each object's source and target vid into a value object, one per JobObject row.
     */
    public List<SourceAndTargetVid> getSourceAndTargetObjectVidsFromJobObjects(Job job) {
        Query<Object[]> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT sourceVid, targetVid FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list().stream().map(it -> new SourceAndTargetVid((String) it[0], (String) it[1]))
                .collect(Collectors.toList());
    }

    /**
     * Returns one targetStorageVid per JobObject row, so the same storage can appear several
     * times.
     */
    public List<String> getTargetStorageVidsFromJobObjects(Job job) {
        Query<String> query = sessionFactory.getCurrentSession().createQuery("SELECT targetStorageVid FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }

    /**
     * Lowest id wins, and setMaxResults(1) limits the fetch to that single row. The result is null
     * when the job has no objects.
     */
    public JobObject getFirstJobObject(Job job) {
        Query<JobObject> query = sessionFactory.getCurrentSession().createQuery("FROM JobObject jo WHERE jo.job = :job ORDER BY jo.id ASC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);

        List<JobObject> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Mirror of getFirstJobObject with descending order, so it returns the object with the highest
     * id.
     */
    public JobObject getLastJobObject(Job job) {
        Query<JobObject> query = sessionFactory.getCurrentSession().createQuery("FROM JobObject jo WHERE jo.job = :job ORDER BY jo.id DESC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);

        List<JobObject> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Counts the job's containers, returning 0 when no row comes back.
     */
    public Long getJobContainerCount(Job job) {
        Query<Long> query =
            sessionFactory.getCurrentSession().createQuery("SELECT COUNT(*) FROM JobContainer jc WHERE jc.job = :job")
            .setParameter("job", job).setReadOnly(true).setCacheable(true);
        List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0);
    }

    /**
     * The job's container with the lowest id, or null when it has none.
     */
    public JobContainer getFirstJobContainer(Job job) {
        Query<JobContainer> query =
            sessionFactory.getCurrentSession().createQuery("FROM JobContainer jc WHERE jc.job = :job ORDER BY jc.id ASC")
            .setParameter("job", job).setReadOnly(true).setCacheable(true).setMaxResults(1);

        List<JobContainer> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * An empty array returns false before any query runs, and a null array throws
     * NullPointerException on length. The query counts savepoints with an immutable expiry across
     * the given jobs and takes the latest expiry. The result is true only when that latest expiry
     * is still in the future: expiries of yesterday and tomorrow give MAX = tomorrow, so true.
     */
    public boolean hasAnyImmutableBackup(Long[] jobIdList) {
        if (jobIdList.length == 0) {
            return false;
        }
        Session session = sessionFactory.getCurrentSession();

        String hql = "SELECT COUNT(j.id), MAX(sp.immutableExpired)" +
                "FROM Job j " +
                "LEFT JOIN BackupObject bo ON j.uuid = bo.jobUuid " +
                "LEFT JOIN Savepoint sp ON bo.id = sp.backupObjectSavepointId " +
                "WHERE j.id in (" + StringUtils.joinWith(", ", (Object[]) jobIdList) + ") " +
                "AND sp.immutableExpired is not null";

        Query<Object[]> query = session.createQuery(hql);
        List<Object[]> result = query.list();
        // When the count is 0 the MAX column is null, so the expiry is read only after the count
        // is positive.
        boolean hasImmutableRecoveryPoint = !result.isEmpty() && (Long) result.get(0)[0] > 0;
        if (hasImmutableRecoveryPoint) {
            DateTime immutableTime = (DateTime) result.get(0)[1];
            return immutableTime.isAfterNow();
        }

        return false;
    }

    /**
     * True when at least one job has an enabled schedule that keeps immutable savepoints and owns
     * an object whose target storage is this repository.
     */
    public boolean hasImmutableJobUseRepository(String repositoryVid) {
        Session session = sessionFactory.getCurrentSession();
        String hql = "SELECT COUNT(j.id) FROM Job j " +
                "LEFT JOIN JobScheduleProperties js ON j.id = js.job " +
                "LEFT JOIN JobObject jo ON j.id = jo.job " +
                "WHERE js.keepImmutableSavepointCount > 0 AND js.enabled = :enabled AND jo.targetStorageVid = :targetStorageVid";

        Query<Long> query = session.createQuery(hql)
                .setParameter("enabled", true)
                .setParameter("targetStorageVid", repositoryVid);

        List<Long> result = query.list();
        return !result.isEmpty() && result.get(0) > 0;
    }

    /**
     * Map of every job id to its name. It is read-only but not cached, so each call queries the
     * database.
     */
    public Map<Long, String> getJobNames() {
        Query<Object[]> query = sessionFactory.getCurrentSession().createQuery("SELECT id, name FROM Job")
                .setReadOnly(true);

        List<Object[]> list = query.list();
        HashMap<Long, String> result = new HashMap<>();

        for (Object[] info : list) {
            result.put((Long)info[0], (String)info[1]);
        }

        return result;
    }

    /**
     * Immutable pair of vids; Lombok derives equality and hashing from both fields.
     */
    @RequiredArgsConstructor
    @Getter @ToString @EqualsAndHashCode
    public static class SourceAndTargetVid {

        private final String sourceVid;
        private final String targetVid;
    }

    /**
     * Map of job uuid to type; a job with a null type still gets an entry with a null value.
     */
    public Map<String, Job.TYPE> getJobTypes() {
        Query<Object[]> query = sessionFactory.getCurrentSession().createQuery("SELECT uuid, type FROM Job")
                .setCacheable(true)
                .setReadOnly(true);

        List<Object[]> list = query.list();
        HashMap<String, Job.TYPE> result = new HashMap<>();

        for (Object[] info : list) {
            Job.TYPE type = info[1] != null ? (Job.TYPE)info[1] : null;
            result.put((String)info[0], type);
        }

        return result;
    }

    /**
     * All of the job's objects in ascending id order, the same order that getFirstJobObject and
     * getLastJobObject take their ends from.
     */
    public List<JobObject> getJobObjects(Job job) {
        Query<JobObject> query = sessionFactory.getCurrentSession()
                .createQuery("FROM JobObject jo WHERE jo.job = :job ORDER BY jo.id ASC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }
}
