/*
 * Reads, counts and prunes VMware monitoring samples in Vmware_MonitoringCollectedData, and lists
 * source vids from the monitoring container and object tables, all through native SQL on the
 * current Hibernate session. A sample is selected by source vid, data point type and counter type,
 * both types stored as enum ordinals. Its collectedDate is held as epoch milliseconds. Read
 * methods turn rows into line-chart responses (raw, or averaged into hour buckets, for one vid or
 * across many), counts, newest or earliest samples, and lists of days with data. Rows carry an
 * aggregated flag: getListCollectedData filters on it, updateAggregatedDataState writes it, and
 * the date-based delete requires it before removing old rows.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.dao;

import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;
import com.company.product.utils.DatetimeUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class MonitoringCollectedDataDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Caps how many rows one delete call removes, through the LIMIT inside each delete subquery; a
     * call that returns this value may have left matching rows behind.
     */
    private final static int MAX_DELETE_ROWS_PER_RUN = 1000;

    /**
     * Returns every sample of one vid, point type and counter type whose collectedDate lies in
     * [fromDate, toDate], both ends inclusive, oldest first, unaggregated and unrounded.
     */
    @Transactional
    public MonitoringLineChartResponse getMonitoringCollectedDatas(@NN String vid,
                                                                   @NN DateTime fromDate,
                                                                   @NN DateTime toDate,
                                                                   @NN MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
                                                                   @NN MonitoringCollectedData.COUNTER_TYPE counterType) {
        String sQuery = "Select m.value, m.value1, m.collectedDate from Vmware_MonitoringCollectedData m " +
                    "where m.sourceVid = :sourceVid and m.collectedDate >= :start and m.collectedDate <= :finish " +
                    "and m.dataPointType = :dataPointType and m.counterType = :counterType ORDER BY m.collectedDate ASC";
        
        // Enums are bound by ordinal, so the stored numbers depend on the declaration order of the
        // DATA_POINT_TYPE and COUNTER_TYPE constants; reordering them would match different rows.
        // Dates are bound as epoch milliseconds.
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("sourceVid", vid)
                .setParameter("start", fromDate.getMillis())
                .setParameter("finish", toDate.getMillis())
                .setParameter("dataPointType", dataPointType.ordinal())
                .setParameter("counterType", counterType.ordinal());
        
        List dataList = nativeQuery.list();
        MonitoringLineChartResponse dto = new  MonitoringLineChartResponse();
        
        dataList.forEach(o -> {
            Object[] chunk = (Object[])o;
            dto.getValues().add(((Number)chunk[0]).doubleValue());
            // A null value1 is skipped rather than added, so value1s can be shorter than values
            // and dateTimes, and its positions then stop matching theirs.
            if(chunk[1] != null)
                dto.getValue1s().add(((Number)chunk[1]).longValue());
            // collectedDate holds epoch milliseconds and is read here as a BigInteger; the
            // DateTime is built in the JVM default zone.
            dto.getDateTimes().add(new DateTime(((BigInteger)chunk[2]).longValue()));
        });
        return dto;
    }
    
    /**
     * Like the raw variant, but averages samples into buckets of aggregateNumber hours and rounds
     * each average to two decimals.
     */
    @Transactional
    public MonitoringLineChartResponse getMonitoringCollectedData(@NN String vid,
            @NN DateTime fromDate,
            @NN DateTime toDate,
            @NN MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            @NN MonitoringCollectedData.COUNTER_TYPE counterType,
            int aggregateNumber) {
        
        // Rows share a group when collectedDate/3600000/aggregateNumber*aggregateNumber is equal;
        // with truncating integer division and aggregateNumber 6, hours 0 to 5 since the epoch
        // form one group and hours 6 to 11 the next. MIN(collectedDate) labels each group with its
        // earliest sample, and ORDER BY sorts on that label. aggregateNumber is written into the
        // SQL text rather than bound.
        String sQuery = "select AVG(m.VALUE) value0, AVG(m.VALUE1) value1, MIN(m.collectedDate) collectedDate " + 
        "from Vmware_MonitoringCollectedData m " +
        "where m.sourceVid = :sourceVid and m.collectedDate >= :start and m.collectedDate <= :finish " +
        "and m.dataPointType = :dataPointType and m.counterType = :counterType " + 
        "GROUP BY (m.collectedDate/3600000/" + aggregateNumber + "*" + aggregateNumber + ") ORDER BY collectedDate ASC";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
        .setParameter("sourceVid", vid)
        .setParameter("start", fromDate.getMillis())
        .setParameter("finish", toDate.getMillis())
        .setParameter("dataPointType", dataPointType.ordinal())
        .setParameter("counterType", counterType.ordinal());

        List dataList = nativeQuery.list();
        MonitoringLineChartResponse dto = new  MonitoringLineChartResponse();

        dataList.forEach(o -> {
            Object[] chunk = (Object[])o;
            // The cast applies to the rounded long before dividing by 100, so the division is in
            // double: an average of 12.3456 becomes 1234.56, rounds to 1235, and yields 12.35.
            dto.getValues().add((double)Math.round(((Number)chunk[0]).doubleValue() * 100)/100);
            // The averaged value1 is truncated by longValue, so 2.7 becomes 2; a group whose
            // value1s are all null averages to null and is skipped.
            if(chunk[1] != null)
                dto.getValue1s().add(((Number)chunk[1]).longValue());
            dto.getDateTimes().add(new DateTime(((BigInteger)chunk[2]).longValue()));
        });
        return dto;
    }

    /**
     * As the epoch-millisecond variant below, for dates given as DateTime.
     */
    @Transactional(readOnly = true)
    public List<DateTime> getValidDates(List<String> vids, @NN DateTime fromDate, @NN DateTime toDate, int counterType) {
        return getValidDates(vids, Long.valueOf(fromDate.getMillis()), Long.valueOf(toDate.getMillis()), counterType);
    }

    /**
     * Lists the distinct days on which any of the vids has a sample of the given counter between
     * fromDate and toDate inclusive, across all data point types. counterType is compared to the
     * stored number directly, so callers pass the enum ordinal themselves.
     */
    @Transactional(readOnly = true)
    public List<DateTime> getValidDates(List<String> vids,
                                        Long fromDate,
                                        Long toDate,
                                        int counterType) {
        String sQuery = "Select m.collectedDate from Vmware_MonitoringCollectedData m " +
                "where m.sourceVid in (:sourceVids) and m.collectedDate >= :start and m.collectedDate <= :finish " +
                "and m.counterType = :counterType ORDER BY m.collectedDate ASC";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameterList("sourceVids", vids)
                .setParameter("start", fromDate)
                .setParameter("finish", toDate)
                .setParameter("counterType", counterType);

        List alarmList = nativeQuery.list();
        List<DateTime> dateTimes = new  ArrayList<>(alarmList.size());

        alarmList.forEach(o -> {
            // Each timestamp is cut to midnight in the JVM default zone; samples at 09:00 and
            // 17:30 of one day both map to that day's 00:00 and give a single entry.
            DateTime dateTime = new DateTime(((BigInteger)o).longValue()).withTime(0,0,0,0);
            // Rows arrive sorted ascending, so the result stays in ascending day order; contains
            // scans the whole list, so the cost grows with rows times distinct days.
            if (!dateTimes.contains(dateTime)) {
                dateTimes.add(dateTime);
            }
        });

        return dateTimes;
    }

    /**
     * Deletes at most MAX_DELETE_ROWS_PER_RUN samples of one vid, across all point and counter
     * types, and returns how many went; a vid with 2500 rows needs three calls returning 1000,
     * 1000 and 500, and a fourth returns 0.
     */
    @Transactional
    public int deleteMonitoringCollectedData(@NN String vid) {
        Session session = sessionFactory.getCurrentSession();
        String deleteQuery = "delete from Vmware_MonitoringCollectedData " +
                             "where id in (SELECT id FROM Vmware_MonitoringCollectedData WHERE sourceVid = :sourceVid limit :maxDeleteRowsPerRun)";
        Query query = session.createSQLQuery(deleteQuery)
                .setParameter("sourceVid", vid)
                .setParameter("maxDeleteRowsPerRun", MAX_DELETE_ROWS_PER_RUN);

        int result = query.executeUpdate();
        // The native delete goes straight to the database; flushing and then clearing the session
        // drops any entities it had loaded, so none of them stand for rows that no longer exist.
        session.flush();
        session.clear();
        return result;
    }

    /**
     * Removes up to MAX_DELETE_ROWS_PER_RUN rows that either are aggregated samples of the given
     * point type older than date, or are stamped later than the current time, for any vid and
     * type; the returned count shows whether another call is needed.
     */
    @Transactional
    public int deleteMonitoringCollectedDataAfterDate(@NN DateTime date, @NN MonitoringCollectedData.DATA_POINT_TYPE dataPointType) {
        Session session = sessionFactory.getCurrentSession();
        // currentDate is taken from DatetimeUtils at call time, so the second condition is
        // measured against now, not against date.
        DateTime currentDate = DatetimeUtils.getCurrentDatetime();
        String deleteQuery = "delete from Vmware_MonitoringCollectedData where id in (" +
        "select id from Vmware_MonitoringCollectedData m where " +
        "(m.collectedDate < :dateTime and m.dataPointType = :dataPointType AND m.aggregated = true) or (m.collectedDate > :currentDate) limit :maxDeleteRowsPerRun)";
        Query query = session.createSQLQuery(deleteQuery)
                .setParameter("dateTime", date.getMillis())
                .setParameter("currentDate", currentDate.getMillis())
                .setParameter("dataPointType", dataPointType.ordinal())
                .setParameter("maxDeleteRowsPerRun", MAX_DELETE_ROWS_PER_RUN);
                
        int result = query.executeUpdate();
        session.flush();
        session.clear();
        return result;
    }
    
    /**
     * Counts samples with the same filters and inclusive bounds as getMonitoringCollectedDatas;
     * the database count arrives as a Number and is narrowed to int.
     */
    @Transactional
    public int getMonitoringCollectedDataCount(@NN String vid,
                                               @NN DateTime fromDate,
                                               @NN DateTime toDate,
                                               @NN MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
                                               @NN MonitoringCollectedData.COUNTER_TYPE counterType) {
        String sQuery = "Select count(m.id) from Vmware_MonitoringCollectedData m where m.sourceVid = :sourceVid " +
                "and m.collectedDate >= :start and m.collectedDate <= :finish and m.dataPointType = :dataPointType " +
                "and m.counterType = :counterType ";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("sourceVid", vid)
                .setParameter("start", fromDate.getMillis())
                .setParameter("finish", toDate.getMillis())
                .setParameter("dataPointType", dataPointType.ordinal())
                .setParameter("counterType", counterType.ordinal());

        return ((Number)nativeQuery.uniqueResult()).intValue();
    }

    /**
     * Finds the newest sample strictly before collectedDate for the vid and types, or null when
     * none exists; only id, collectedDate and aggregateCounter are filled in.
     */
    @Transactional
    public MonitoringCollectedDataDto getLastCollectedData(@NN String vid,
                                                           @NN MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
                                                           @NN MonitoringCollectedData.COUNTER_TYPE counterType,
                                                           @NN DateTime collectedDate) {
        String sQuery = "Select m.id, m.collectedDate, m.aggregatecounter from Vmware_MonitoringCollectedData m " +
                        "where m.sourceVid = :sourceVid " +
                        "and m.collectedDate < :collectedDate " +
                        "and m.dataPointType = :dataPointType " +
                        "and m.counterType = :counterType " +
                        "ORDER BY m.collectedDate DESC limit 1";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("sourceVid", vid)
                .setParameter("dataPointType", dataPointType.ordinal())
                .setParameter("counterType", counterType.ordinal())
                .setParameter("collectedDate", collectedDate.getMillis());

        List dataList = nativeQuery.list();
        if (dataList.size()==0) return null;

        MonitoringCollectedDataDto dto = new MonitoringCollectedDataDto();
        // LIMIT 1 leaves at most one row, so this loop sets the fields once.
        dataList.forEach(o -> {
            Object[] chunk = (Object[])o;
            dto.setId(((Number)chunk[0]).longValue())
                .setCollectedDate(new DateTime(((BigInteger)chunk[1]).longValue()))
                .setAggregateCounter(((Number)chunk[2]).intValue());
        });
        return dto;
    }

    /**
     * Same lookup as getLastCollectedData, returning only the timestamp, or null when no earlier
     * sample exists.
     */
    @Transactional
    public DateTime getLastCollectedDate(@NN String vid,
                                         @NN MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
                                         @NN MonitoringCollectedData.COUNTER_TYPE counterType,
                                         @NN DateTime collectedDate) {
        // Sorting on the expression collectedDate + 0 gives the same order as sorting on the bare
        // column.
        String sQuery = "Select m.collectedDate from Vmware_MonitoringCollectedData m " +
                "where m.sourceVid = :sourceVid " +
                "and m.collectedDate < :collectedDate " +
                "and m.dataPointType = :dataPointType " +
                "and m.counterType = :counterType " +
                "ORDER BY (m.collectedDate + 0) DESC limit 1";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("sourceVid", vid)
                .setParameter("dataPointType", dataPointType.ordinal())
                .setParameter("counterType", counterType.ordinal())
                .setParameter("collectedDate", collectedDate.getMillis());

        List dataList = nativeQuery.list();
        if (dataList.size()==0) return null;

        DateTime lastCollectedDate = null;
        // With LIMIT 1 the loop runs at most once, so the value kept is the single newest row.
        for (Object o:dataList) {
            lastCollectedDate = new DateTime(((BigInteger)o).longValue());
        }
        return lastCollectedDate;
    }
    
    /**
     * Returns every sample of the vid and types up to toDate inclusive whose aggregated flag
     * equals the argument, with no lower date bound; the query has no ORDER BY, so callers must
     * not rely on row order.
     */
    @Transactional
    public List<MonitoringCollectedDataDto> getListCollectedData(@NN String vid,
            @NN MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            @NN MonitoringCollectedData.COUNTER_TYPE counterType,
            boolean aggregated,
            @NN DateTime toDate) {
        
        String sQuery = "Select m.id, m.value, m.value1, m.value2, m.collectedDate, m.aggregated, m.aggregateCounter " + 
                "from Vmware_MonitoringCollectedData m " +
                "where m.sourceVid = :sourceVid " + 
                "and m.collectedDate <= :toDate " + 
                "and m.dataPointType = :dataPointType " + 
                "and m.counterType = :counterType and m.aggregated = :aggregated";
        
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("sourceVid", vid)
                .setParameter("dataPointType", dataPointType.ordinal())
                .setParameter("counterType", counterType.ordinal())
                .setParameter("aggregated", aggregated)
                .setParameter("toDate", toDate.getMillis());
        
        List dataList = nativeQuery.list();
        List<MonitoringCollectedDataDto> list = new  ArrayList<>(dataList.size());
            
        dataList.forEach(value -> {
            MonitoringCollectedDataDto dto = new MonitoringCollectedDataDto();
            Object o = value;
            Object[] chunk = (Object[])o;
            // value1, value2, aggregated and aggregateCounter stay null when their column is null;
            // aggregated is parsed from its text, so only a value printing as "true", in any case,
            // becomes true. value is unboxed directly.
            dto.setId(((Number)chunk[0]).longValue())
                .setValue(((Number)chunk[1]).doubleValue())
                .setValue1(chunk[2] != null ? ((Number)chunk[2]).longValue(): null)
                .setValue2(chunk[3] != null ? ((Number)chunk[3]).longValue(): null)
                .setCollectedDate(new DateTime(((BigInteger)chunk[4]).longValue()))
                .setAggregated(chunk[5] != null ? Boolean.valueOf(chunk[5].toString()) : null)
                .setAggregateCounter(chunk[6] != null ? ((Number)chunk[6]).intValue() : null);
            list.add(dto);
        });
        return list;
    }
    
    /**
     * Updates the aggregated column of every row whose id is in ids in one native statement; the
     * session is not cleared afterward, so entities already loaded keep their old flag.
     */
    @Transactional
    public void updateAggregatedDataState(@NN Long[] ids, boolean aggregated) {
        String sQuery = "Update Vmware_MonitoringCollectedData set aggregated = :aggregated = true where id in (:list)";
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("aggregated", aggregated)
                .setParameterList("list", ids);
        nativeQuery.executeUpdate();
    }
    
    /**
     * Lists the source vids of monitored containers belonging to the discovery item, ordered by
     * container id, each converted with toString.
     */
    @Transactional
    public List<String> getMonitoringContainerVids(@NN Long discoveryItemId) {
        String sQuery = "Select m.sourceVid from Vmware_MonitoringContainers m " +
                        "where m.discoveryItemId = :discoveryItemId and m.isMonitored = true ORDER BY m.id";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("discoveryItemId", discoveryItemId);

        List dataList = nativeQuery.list();
        List<String> list = new  ArrayList<>(dataList.size());
        dataList.forEach(o-> list.add(o.toString()));
        return list;
    }

    /**
     * Same as the container lookup but over monitoring objects, also leaving out templates.
     */
    @Transactional
    public List<String> getMonitoringObjectVids(Long discoveryItemId) {
        String sQuery = "Select m.sourceVid from Vmware_MonitoringObjects m " +
                "where m.discoveryItemId = :discoveryItemId and m.isMonitored = true and m.isTemplate = false ORDER BY m.id";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("discoveryItemId", discoveryItemId);

        List dataList = nativeQuery.list();
        List<String> list = new  ArrayList<>(dataList.size());
        dataList.forEach(o-> list.add(o.toString()));
        return list;
    }

    /**
     * Returns the source vid of every monitoring object, with no filter on monitoring state,
     * template flag or discovery item.
     */
    @Transactional
    public List<String> getMonitoringObjectVids() {
        String sQuery = "Select m.sourceVid from Vmware_MonitoringObjects m ORDER BY m.id";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery);
        List dataList = nativeQuery.list();
        List<String> list = new  ArrayList<>(dataList.size());
        dataList.forEach(o-> list.add(o.toString()));
        return list;
    }

    /**
     * Returns non-template object vids whose isMonitored matches the argument, across all
     * discovery items.
     */
    @Transactional
    public List<String> getMonitoringObjectVids(Boolean isMonitored) {
        String sQuery = "Select m.sourceVid from Vmware_MonitoringObjects m where m.isMonitored = :isMonitored and m.isTemplate = false ORDER BY m.id";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("isMonitored", isMonitored);
        List dataList = nativeQuery.list();
        List<String> list = new  ArrayList<>(dataList.size());
        dataList.forEach(o-> list.add(o.toString()));
        return list;
    }

    /**
     * Returns the newest sample in [fromDate, toDate] for the vid and types, or null when the
     * range has none; both dates must be non-null because getMillis is called on them.
     */
    @Transactional
    public MonitoringCollectedDataDto getCollectedDataRadialBarChart(@NN String vid,
            @NN MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            @NN MonitoringCollectedData.COUNTER_TYPE counterType,
            DateTime fromDate,
            DateTime toDate) {

        String sQuery = "Select m.id, m.value, m.value1, m.value2, m.collectedDate " + 
                "from Vmware_MonitoringCollectedData m " +
                "where m.sourceVid = :sourceVid " +
                "and m.dataPointType = :dataPointType " +
                "and m.counterType = :counterType " +
                "and m.collectedDate >= :start and m.collectedDate <= :finish ORDER BY m.collectedDate ASC";
        
        
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("sourceVid", vid)
                .setParameter("dataPointType", dataPointType.ordinal())
                .setParameter("counterType", counterType.ordinal())
                .setParameter("start", fromDate.getMillis())
                .setParameter("finish", toDate.getMillis());
        
        List dataList = nativeQuery.list();
        
        if (dataList.size()==0) return null;

        MonitoringCollectedDataDto dto = new MonitoringCollectedDataDto();
        
        // Rows are sorted ascending, so the last element is the newest; every row in the range is
        // fetched to reach it.
        Object[] chunk = (Object[])dataList.get(dataList.size()-1);
        dto.setId(((Number)chunk[0]).longValue())
        .setValue(((Number)chunk[1]).doubleValue())
        .setValue1(chunk[2] != null ? ((Number)chunk[2]).longValue(): null)
        .setValue2(chunk[3] != null ? ((Number)chunk[3]).longValue(): null)
        .setCollectedDate(new DateTime(((BigInteger)chunk[4]).longValue()));
        
        return dto;
    }


    /**
     * Returns the earliest collectedDate of any sample of the vid and counter type, across all
     * data point types, or null if there is none.
     */
    @Transactional
    public DateTime getFirstDateTimeCollectedData(String vid, MonitoringCollectedData.COUNTER_TYPE counterType) {
        
        String sQuery = "Select m.collectedDate from Vmware_MonitoringCollectedData m " +
                "where m.sourceVid = :sourceVid and m.counterType = :counterType ORDER BY m.collectedDate ASC limit 1 ";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
        .setParameter("sourceVid", vid)
        .setParameter("counterType", counterType.ordinal());

        List dataList = nativeQuery.list();
        
        if (dataList.size()==0) return null;

        // LIMIT 1 makes the last element the only one; a null column value also gives null.
        return dataList.get(dataList.size()-1) != null ? new DateTime(((BigInteger)dataList.get(dataList.size()-1)).longValue()) : null;
        
    }

    /**
     * Averages value and value1 over all given vids for each exact collectedDate, so only samples
     * sharing a timestamp are combined; timestamps come oldest first and averages are not rounded.
     */
    @Transactional
    public MonitoringLineChartResponse getMonitoringReportCollectedDatas(@NN List<String> vids,
            @NN DateTime fromDate, @NN DateTime toDate, @NN MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            @NN MonitoringCollectedData.COUNTER_TYPE counterType) {
        String sQuery = "Select avg(m.value) value0, avg(m.value1) value1, m.collectedDate from Vmware_MonitoringCollectedData m "
                + "where m.sourceVid in (:sourceVid) and m.collectedDate >= :start and m.collectedDate <= :finish "
                + "and m.dataPointType = :dataPointType and m.counterType = :counterType group by m.collectedDate order by m.collectedDate asc";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("sourceVid", vids)
                .setParameter("start", fromDate.getMillis())
                .setParameter("finish", toDate.getMillis())
                .setParameter("dataPointType", dataPointType.ordinal())
                .setParameter("counterType", counterType.ordinal());

        List dataList = nativeQuery.list();
        MonitoringLineChartResponse dto = new MonitoringLineChartResponse();

        dataList.forEach(o -> {
            Object[] chunk = (Object[]) o;
            dto.getValues().add(((Number) chunk[0]).doubleValue());
            if (chunk[1] != null)
                dto.getValue1s().add(((Number) chunk[1]).longValue());
            dto.getDateTimes().add(new DateTime(((BigInteger) chunk[2]).longValue()));
        });
        return dto;
    }

    /**
     * Samples from all vids are averaged together per aggregateNumber-hour bucket, with the same
     * grouping expression, bucket label and two-decimal rounding as getMonitoringCollectedData.
     */
    @Transactional
    public MonitoringLineChartResponse getMonitoringReportCollectedDatas(@NN List<String> vids, @NN DateTime fromDate,
            @NN DateTime toDate, @NN MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            @NN MonitoringCollectedData.COUNTER_TYPE counterType, int aggregateNumber) {

        String sQuery = "select AVG(m.VALUE) value0, AVG(m.VALUE1) value1, MIN(m.collectedDate) collectedDate "
                + "from Vmware_MonitoringCollectedData m "
                + "where m.sourceVid in (:sourceVids) and m.collectedDate >= :start and m.collectedDate <= :finish "
                + "and m.dataPointType = :dataPointType and m.counterType = :counterType "
                + "group by (m.collectedDate/3600000/" + aggregateNumber + "*" + aggregateNumber + ") order by collectedDate asc";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("sourceVids", vids)
                .setParameter("start", fromDate.getMillis())
                .setParameter("finish", toDate.getMillis())
                .setParameter("dataPointType", dataPointType.ordinal())
                .setParameter("counterType", counterType.ordinal());

        List dataList = nativeQuery.list();
        MonitoringLineChartResponse dto = new MonitoringLineChartResponse();

        dataList.forEach(o -> {
            Object[] chunk = (Object[]) o;
            dto.getValues().add((double) Math.round(((Number) chunk[0]).doubleValue() * 100) / 100);
            if (chunk[1] != null)
                dto.getValue1s().add(((Number) chunk[1]).longValue());
            dto.getDateTimes().add(new DateTime(((BigInteger) chunk[2]).longValue()));
        });
        return dto;
    }

    /**
     * Counts matching samples per vid and returns the largest count, so three vids with 10, 40 and
     * 25 rows give 40; with no matching rows MAX is null and the method returns 0.
     */
    @Transactional
    public int getMonitoringReportCollectedDataCount(@NN List<String> vids,
            @NN DateTime fromDate,
            @NN DateTime toDate,
            @NN MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            @NN MonitoringCollectedData.COUNTER_TYPE counterType) {
        String sQuery = "select max(sCount) from (select count(m.sourceVid) as sCount, m.sourceVid from Vmware_MonitoringCollectedData m where m.sourceVid in :sourceVids and m.collectedDate >= :start and m.collectedDate <= :finish and m.dataPointType = :dataPointType and m.counterType = :counterType group by m.sourceVid) as rs";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("sourceVids", vids)
                .setParameter("start", fromDate.getMillis())
                .setParameter("finish", toDate.getMillis())
                .setParameter("dataPointType", dataPointType.ordinal())
                .setParameter("counterType", counterType.ordinal());

        Object object = nativeQuery.uniqueResult();
        return object != null ? ((Number) nativeQuery.uniqueResult()).intValue() : 0;
    }

    /**
     * Returns the plain average of value over all matching samples of all vids, or null when there
     * are none, since AVG over no rows is NULL; counterType must be non-null because its ordinal
     * is bound.
     */
    @Transactional
    public Double getMonitoringReportSummary(@NN List<String> vids, @NN DateTime fromDate, @NN DateTime toDate,
            @NN MonitoringCollectedData.DATA_POINT_TYPE dataPointType,
            MonitoringCollectedData.COUNTER_TYPE counterType) {
        String sQuery = "select AVG(m.VALUE) value0 from Vmware_MonitoringCollectedData m " +
                "where m.sourceVid in :sourceVids and m.collectedDate >= :start and m.collectedDate <= :finish " +
                "and m.dataPointType = :dataPointType and m.counterType = :counterType ";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("sourceVids", vids)
                .setParameter("start", fromDate.getMillis())
                .setParameter("finish", toDate.getMillis())
                .setParameter("dataPointType", dataPointType.ordinal())
                .setParameter("counterType", counterType.ordinal());

        // uniqueResult expects at most one row, and an aggregate without GROUP BY returns exactly
        // one.
        Object result = nativeQuery.uniqueResult();
        return result != null? ((Number) result).doubleValue() : null;
    }
}
