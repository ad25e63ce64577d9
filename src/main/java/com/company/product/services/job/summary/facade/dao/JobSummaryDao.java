/*
 * Reads job summary data with native SQL and HQL queries, all run on the current session of the
 * injected SessionFactory. It returns job speed rows over an optional time window, a paged,
 * filtered and sorted job list with its total count, the source object fields of a job and its
 * child objects, the skipped item sum of one execution, and the component mappings of a job object
 * or child job object. getJobsByCriteria builds one filter string and one parameter map that both
 * its count query and its page query use. It runs the count first, and runs the page query through
 * runQuery only when that count is nonzero.
 */
package com.company.product.services.job.summary.facade.dao;

import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;
import com.company.product.services.job.management.core.call.GetJobListRequest;
import com.company.product.services.job.management.core.call.GetJobListResponse;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.dao.dto.ComponentMappingFields;
import com.company.product.services.job.summary.facade.dao.dto.SourceObjectFields;
import com.company.product.services.job.summary.facade.dao.filter.JobSummaryFilter;
import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;
import com.company.product.utils.hibernate.DaoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * This class is needed for retrieving data from database.
 */
@Repository
public class JobSummaryDao
{
    /**
     * Every query in this class is created on this factory's current session.
     */
    @Autowired
    protected SessionFactory sessionFactory;
    /**
     * Fallback ORDER BY column, used when the requested sort column is blank or resolves to null.
     */
    private static final String DEFAULT_SORT_COLUMN = "Jo.name";
    /**
     * These lower-cased names are concatenated directly into the native SQL of
     * getComponentMappingFields.
     */
    private static final String TABLE_JO_COMPONENT_MAPPING = "JobObjectComponentMappings".toLowerCase();
    private static final String TABLE_CHILD_JO_COMPONENT_MAPPING = "ChildJobObjectComponentMappings".toLowerCase();

    /**
     * The four selected columns are in the order JobSpeedInfoTransformer reads by index: id, name,
     * speed, target. The template ends with a space so optional AND clauses can be appended
     * directly. DISTINCT collapses duplicates from the JobExecutions join, which matches every
     * execution of the job in the bound state.
     */
    private static final String SELECT_DAILY_JOB_RUN_TEMPLATE =
            "SELECT DISTINCT job.id as jobId, job.name as jobName, jso.speed as speed, jso.target as date " +
                    "FROM JobSummaryObservation as jso " +
                    "INNER JOIN JobSummaryToRunObservations as jsoJoin on jso.id = jsoJoin.RUNOBSERVATIONS_ID " +
                    "INNER JOIN JobStatistics as js on jsoJoin.id = js.id " +
                    "INNER JOIN Jobs as job on js.id = job.StatisticsId " +
                    "INNER JOIN JobExecutions as je on je.job = job.id " +
                    "WHERE js.id = job.StatisticsId AND jso.speed > 0 AND je.state = :state " +
                    "AND jso.events NOT IN (:events) ";

    /**
     * Returns speed rows of jobs that have an execution in the SUCCEEDED state, leaving out zero
     * speeds and observations whose events are stopped or failed. A null startTime or endTime
     * leaves that side of the window open; both bounds are inclusive and are compared as epoch
     * milliseconds against jso.target.
     */
    @SuppressWarnings("unchecked")
    public List<JobSpeedInfoDto> getJobsSpeedInfo(DateTime startTime, DateTime endTime)
    {
        StringBuilder queryBuilder = new StringBuilder(SELECT_DAILY_JOB_RUN_TEMPLATE);

        // Each clause is appended and bound under the same null check, so the SQL and the bound
        // parameter names always match.
        if (startTime != null)
        {
            queryBuilder.append("AND jso.target >= :startTime ");
        }

        if (endTime != null)
        {
            queryBuilder.append("AND jso.target <= :endTime ");
        }

        org.hibernate.query.Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());

        if (startTime != null)
        {
            nativeQuery.setParameter("startTime", startTime.getMillis());
        }

        if (endTime != null)
        {
            nativeQuery.setParameter("endTime", endTime.getMillis());
        }

        // State and events are bound as ordinals and constants, so the stored columns hold those
        // values and reordering JobExecution.STATE changes which rows match.
        nativeQuery.setParameter("state", JobExecution.STATE.SUCCEEDED.ordinal());
        nativeQuery.setParameterList("events",
                Arrays.asList(JobSummaryObservation.EVENT_STOPPED, JobSummaryObservation.EVENT_FAILED));

        return nativeQuery.setResultTransformer(new JobSpeedInfoTransformer()).list();
    }

    /**
     * Returns the total number of matching jobs together with one page of JobBasicInfoDto rows,
     * starting at request.getStart() and holding at most request.getCount() rows.
     */
    public GetJobListResponse getJobsByCriteria(GetJobListRequest request)
    {
        // Selects columns from Joboptions and the last-execution joins, so this select works only
        // with fromWithExecutionJoins.
        String SQL_QUERY_GET_LIST_JOB = " select Jo.id as jobid, Jo.name, Jo.type, Jo.hvType, Jo.enabled, Jo.licensed, Jo.status, Jo.hasAzurePageBlobRepository,"
                + " Op.jobPriority, je.state as lastRunStatus, je.started as lastRunDate, jes.speed lastRunSpeed ";

        String SQL_QUERY_COUNT_TOTAL_JOBS = " select COUNT(DISTINCT(Jo.id))";

        Map<String, Object> params = new HashMap<>();
        // For each job, the correlated subquery picks one execution ordered by Finished descending
        // with nulls first. An unfinished execution therefore wins; otherwise the most recently
        // finished one is used. Je and Jes are left joins, so a job with no execution still
        // appears, with null state, date and speed.
        String fromWithExecutionJoins = "From Jobs Jo Left Join Joboptions Op On Jo.Joboptionsid = Op.Id"
                + " Left Join (   Select j.Id As JobId, (      Select lje.Id       From Jobexecutions lje       Where lje.Job = j.Id"
                + "       Order By lje.Finished Desc Nulls First       Limit 1   ) As LastExecutionId    From Jobs j) LastExecution On LastExecution.JobId = Jo.Id"
                + " Left Join Jobexecutions Je On Je.Id = LastExecution.LastExecutionId Left Join Jobexecutionsummary Jes On Jes.Id = Je.Summaryid ";

        List<String> filterClauses = new ArrayList<>();
        // Becomes true only when the filter refers to je; the count query then needs the execution
        // joins, and otherwise it counts from Jobs alone.
        boolean countNeedsExecutionJoins = false;

        String searchText = request.getAll();
        // The search text matches job names as a substring. If castValueState maps the text to a
        // last-run state, it also matches jobs in that state. The OR alternatives are wrapped in
        // parentheses so that a later group condition applies to all of them.
        if (!Objects.isNull(searchText))
        {
            filterClauses.add("Where (lower(Jo.name) like :searchText ");
            // Example: the input 50%_A becomes %50\%\_a%, so the percent and underscore are
            // matched literally inside a lower-case substring match.
            params.put("searchText", '%' + escapeSpecialChars(searchText).toLowerCase() + '%');
            GetJobListRequest.lastRunJobStates lastRunStates = request.castValueState(searchText);
            if (lastRunStates != null)
            {
                countNeedsExecutionJoins = true;

                // CREATED stands for a job with no last execution, so it matches rows where the
                // left join found nothing.
                if (lastRunStates.equals(GetJobListRequest.lastRunJobStates.CREATED))
                {
                    String andClause = " or je.state is null ";
                    filterClauses.add(andClause);
                }
                else
                {
                    String andClause = " or je.state = :lastRunState ";
                    filterClauses.add(andClause);
                    params.put("lastRunState", lastRunStates.ordinal());
                }
            }

            filterClauses.add(")");
        }

        if (!Objects.isNull(request.getGroupId()))
        {
            // The clause starts with AND only if a search WHERE was already added. The recursive
            // CTE collects the given group and every descendant group by following Groupid links,
            // so jobs in subgroups match too.
            filterClauses.add((!Objects.isNull(searchText) ? " and " : " Where ")
                    + "jo.Groupid in  (With recursive grTree(Id) AS (Select Id From Groups Where Id = :groupId"
                    + " UNION ALL Select Gr.Id From Groups Gr Join grTree As Grt on Grt.Id = Gr.Groupid) Select * From grTree) ");
            params.put("groupId", request.getGroupId());
        }

        // Joining with whitespace keeps adjacent fragments apart; with no clauses the result is an
        // empty string, and both queries run unfiltered.
        String filters = StringUtils.join(filterClauses.toArray(),"\r\n\t");

        String countFrom = countNeedsExecutionJoins ? fromWithExecutionJoins : "From Jobs Jo ";
        // The count uses the same filters and parameters as the page query, so the total matches
        // the rows the pages draw from.
        int totalCount = getTotalCount(SQL_QUERY_COUNT_TOTAL_JOBS + countFrom+ "\r\n\t" + filters, params);

        // With zero matches the page query is skipped entirely.
        if (totalCount == 0)
        {
            return new GetJobListResponse(0, Collections.emptyList());
        }

        StringBuilder queryJobsBuilder = new StringBuilder(SQL_QUERY_GET_LIST_JOB);
        queryJobsBuilder.append(fromWithExecutionJoins).append("\r\n\t").append(filters);

        /// SORTING :
        // Initializing Order by clause
        String sqlSort = " Order By Jo.id";
        if (request.getSortColumnName() != null)
        {
            // Jo.id ASC is added as a tiebreaker so that rows with equal sort keys keep a fixed
            // order across pages.
            String sqlSortJobId = " ,Jo.id ASC";
            String sortStr = request.isSortAsc() ? " ASC " : " DESC ";
            // Ranks are FAILED 1, no or any other state 2, SKIPPED 3, RUNNING 4, STOPPED 5 and
            // SUCCEEDED 6. Ascending therefore lists failed jobs first and succeeded jobs last,
            // and descending reverses that order.
            if (request.isSortByLastRunStatus())
            {
                int failed = JobExecution.STATE.FAILED.ordinal();
                int running = JobExecution.STATE.RUNNING.ordinal();
                int stopped = JobExecution.STATE.STOPPED.ordinal();
                int succeeded = JobExecution.STATE.SUCCEEDED.ordinal();
                int skipped = JobExecution.STATE.SKIPPED.ordinal();

                String sqlStr = " ORDER BY ( CASE WHEN (je.state = " + failed +
                        ") THEN 1 WHEN (je.state = " + skipped +
                        ") THEN 3 WHEN (je.state = " + running +
                        ") THEN 4 WHEN (je.state = " + stopped +
                        ") THEN 5 WHEN (je.state = " + succeeded +
                        ") THEN 6 ELSE 2 END ) ";
                sqlSort = sqlStr + sortStr + sqlSortJobId;
            }
            else
            {
                String requestedColSort = request.getSortColumnName();
                String safeSortColumn = DEFAULT_SORT_COLUMN;
                // The requested name goes through FilterUtils.validateAndResolveSortColumn with
                // the sortable map; a blank name or a null result falls back to Jo.name.
                if (StringUtils.isNotBlank(requestedColSort))
                {
                    safeSortColumn = FilterUtils.validateAndResolveSortColumn(JobSummaryFilter.getSortableMap(),
                            requestedColSort, DEFAULT_SORT_COLUMN);
                    if (safeSortColumn == null)
                        safeSortColumn = DEFAULT_SORT_COLUMN;
                }
                sqlSort = " ORDER BY " + safeSortColumn + sortStr + sqlSortJobId;
            }
        }

        queryJobsBuilder.append(sqlSort);

        List<JobBasicInfoDto> results = runQuery(queryJobsBuilder.toString(), params, request.getStart(), request.getCount());

        // For name sorting, the fetched page is re-sorted in memory, case-insensitively. This
        // reorders rows only within the current page.
        if ((request.getSortColumnName() != null) && request.getSortColumnName().equalsIgnoreCase("name"))
        {
            Comparator<JobBasicInfoDto> comparator =
                    Comparator.comparing(JobBasicInfoDto::getName, String.CASE_INSENSITIVE_ORDER);

            if (!request.isSortAsc())
            {
                comparator = comparator.reversed();
            }
            results.sort(comparator);
        }

        return new GetJobListResponse(totalCount, results);
    }

    /**
     * Backslash is escaped first, so the backslashes added before % and _ are not doubled again.
     * Null or empty input is returned as it is.
     */
    private String escapeSpecialChars(String input)
    {
        if ((input == null) || (input.length() == 0))
        {
            return input;
        }
        return input.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Runs the count SQL uncached with the shared parameters. The first row's value is parsed
     * through toString, so both BigInteger and Long results parse.
     */
    private int getTotalCount(String querySql, Map<String, Object> params)
    {
        org.hibernate.Query query = sessionFactory.getCurrentSession().createSQLQuery(querySql);
        query.setCacheable(false);

        if(!params.isEmpty())
        {
            params.forEach(query::setParameter);
        }
        return Integer.parseInt(query.list().get(0).toString());
    }

    /**
     * Collects the job's own JobObject rows first, then its ChildJobObject rows matched by
     * parentJob. Each numeric id becomes a vid of its own type, so ids from the two tables stay
     * distinguishable.
     */
    @SuppressWarnings("unchecked")
    public List<SourceObjectFields> getSourceObjectFields(Job job)
    {
        List<SourceObjectFields> resultingInfo = new ArrayList<>();
        List queryResult;
        queryResult = sessionFactory.getCurrentSession().createQuery(
                "SELECT id, sourceVid, targetVid, targetLuVid, targetStorageCurrentVid, savepointVid FROM JobObject WHERE job = :job")
                .setParameter("job", job).list();
        for (Object[] o : (List<Object[]>) queryResult)
        {
            resultingInfo.add(new SourceObjectFields(
                    InventoryTypeService.toVid(ResourceConstants.TYPE.JOB_OBJECT, DaoUtils.asLong(o, 0)),
                    DaoUtils.asString(o, 1),
                    DaoUtils.asString(o, 2),
                    DaoUtils.asString(o, 3),
                    DaoUtils.asString(o, 4),
                    DaoUtils.asString(o, 5)));
        }
        queryResult = sessionFactory.getCurrentSession().createQuery(
                "SELECT id, sourceVid, targetVid, targetLuVid, targetStorageCurrentVid,savepointVid FROM ChildJobObject WHERE parentJob = :job")
                .setParameter("job", job).list();
        for (Object[] o : (List<Object[]>) queryResult)
        {
            resultingInfo.add(new SourceObjectFields(
                    InventoryTypeService.toVid(ResourceConstants.TYPE.CHILD_JOB_OBJECT, DaoUtils.asLong(o, 0)),
                    DaoUtils.asString(o, 1),
                    DaoUtils.asString(o, 2),
                    DaoUtils.asString(o, 3),
                    DaoUtils.asString(o, 4),
                    DaoUtils.asString(o, 5)));
        }
        return resultingInfo;
    }

    /**
     * SUM over no rows yields a single null row, so both an empty list and a null first element
     * map to 0. The query is read-only and cacheable.
     */
    public long getSkippedItemCountInJobExecution(JobExecution jobExecution)
    {
        Query<Long> query = sessionFactory.getCurrentSession().createQuery("SELECT SUM(skippedItemsCount) FROM JobExecutionStep WHERE jobExecution = :jobExecution")
                .setParameter("jobExecution", jobExecution).setReadOnly(true).setCacheable(true);
        List<Long> list = query.list();
        return (!list.isEmpty() && list.get(0) != null) ? list.get(0) : 0;
    }

    /**
     * The vid's type picks the mapping table and its foreign key column, and the second part of
     * the decoded vid is used as the parent id. Any other type throws
     * FeatureNotSupportedException. Rows come back ordered by id. The type column is read as an
     * index into MAPPING_TYPE.values(), so it must hold a valid ordinal.
     */
    @SuppressWarnings("unchecked")
    public List<ComponentMappingFields> getComponentMappingFields(String vid)
    {
        List<ComponentMappingFields> resultingInfo = new ArrayList<>();
        Long parentId = InventoryTypeService.fromVid(vid).getTwo();
        List queryResult;
        if (InventoryUtils.is(ResourceConstants.TYPE.JOB_OBJECT, vid))
        {
            queryResult = sessionFactory.getCurrentSession().createSQLQuery(
                    "SELECT id, sourcevid, type FROM " + TABLE_JO_COMPONENT_MAPPING + " WHERE jobobjectid = :id ORDER BY id ASC")
                    .setParameter("id", parentId).list();
        }
        else if (InventoryUtils.is(ResourceConstants.TYPE.CHILD_JOB_OBJECT, vid))
        {
            queryResult = sessionFactory.getCurrentSession().createSQLQuery(
                    "SELECT id, sourcevid, type FROM " + TABLE_CHILD_JO_COMPONENT_MAPPING + " WHERE childjobobjectid = :id ORDER BY id ASC")
                    .setParameter("id", parentId).list();
        }
        else
        {
            throw new FeatureNotSupportedException("unsupported VID: " + vid);
        }
        for (Object[] o : (List<Object[]>) queryResult)
        {
            resultingInfo.add(new ComponentMappingFields(
                    DaoUtils.asLong(o, 0),
                    DaoUtils.asString(o, 1),
                    ComponentMapping.MAPPING_TYPE.values()[DaoUtils.asInt(o, 2)]
            ));
        }
        return resultingInfo;
    }

    /**
     * Binds every shared parameter, uses start as the row offset and count as the page size, and
     * maps each row through JobItemInfoResultTransformer.
     */
    @SuppressWarnings("unchecked")
    private List<JobBasicInfoDto> runQuery(String sqlQuery, Map<String, Object> params, int start, int count)
    {
        // create query with a configured result transformer
        org.hibernate.Query query = sessionFactory.getCurrentSession().createSQLQuery(sqlQuery);
        if(!params.isEmpty())
        {
            params.forEach(query::setParameter);
        }
        query.setFirstResult(start);
        query.setMaxResults(count);
        return query.setResultTransformer(new JobItemInfoResultTransformer()).list();
    }
}
