/*
 * Assigns expiration dates to savepoints by calendar buckets: days, weeks starting Monday, months
 * and years. Each unit is walked backward from the bucket holding the current time to the bucket
 * holding the oldest savepoint. calculateExpirationDate picks one savepoint per bucket for every
 * unit the request sets, and maps it to its timestamp plus that unit's count.
 * findBucketRepresentatives makes the same picks for a single unit and returns only the
 * timestamps. Both rely on findLatest, which scans the whole timestamp list for each bucket and
 * can prefer full savepoints over incremental ones.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateRequest;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SavepointRetentionMigrateService {

    @Autowired
    protected BackupObjectService backupObjectService;

    /**
     * Returns a map from each picked savepoint timestamp to its expiry; savepoints not picked in
     * any bucket have no entry. Units run in the order days, weeks, months, years, and a later
     * unit overwrites an earlier one for the same savepoint. So a savepoint that is both its day's
     * and its month's pick ends with the month-based date. Any failure, including a null savepoint
     * map or a null type, is rethrown wrapped in SavepointServiceException.
     */
    @Transactional(readOnly = true)
    public CalculateExpiredDateResponse calculateExpirationDate(CalculateExpiredDateRequest request) throws SavepointServiceException {

        try {
            DateTime nowTz = DatetimeUtils.getCurrentDatetime();

            Map<DateTime, Savepoint> spMap = request.getSavepointMap();
            List<DateTime> spIdList = new ArrayList<>(spMap.keySet()); // Savepoint들의 시간만 기록
            if (spIdList.isEmpty()) {
                // Collections.emptyMap is immutable, so callers cannot add to the response map in
                // this case.
                return new CalculateExpiredDateResponse(Collections.emptyMap());
            }
            // Sorting only guarantees that index 0 is the oldest savepoint, which fixes where each
            // backward walk stops; findLatest does not depend on the order.
            Collections.sort(spIdList); // 오름차순 정렬

            Map<DateTime, DateTime> expiredMap = new HashMap<>();

            // request에 days 보관 기준이 있을 때
            if (request.getDays() != null) {
                // The first window runs from today's midnight to the next midnight. Joda intervals
                // include their start and exclude their end, so a savepoint exactly at midnight
                // belongs to the day that begins then.
                DateTime to = nowTz.plusDays(1).withTimeAtStartOfDay();
                DateTime from = to.minusDays(1);

                // 가장 오래된 savepoint 날짜의 시작 시각
                DateTime min = spIdList.get(0).withTimeAtStartOfDay();
                // from이 min보다 이전이 될 때까지 하루씩 거슬러 올라가며 반복
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval interval = new Interval(from, to);
                    // 각 interval 안에서 가장 최근 savepoint를 반환 (full savepoint 우선)
                    DateTime latest = findLatest(interval, spIdList, spMap, request.isHasFullIncrementalSavepoint(), false);
                    // With days = 7, a day whose last savepoint is at 23:00 gets an expiry at
                    // 23:00 seven days later. Empty days return null and add nothing, but the walk
                    // still continues past them.
                    if (latest != null) {
                        DateTime expired = latest.plusDays(request.getDays());
                        expiredMap.put(latest, expired);
                    }
                    from = from.minusDays(1);
                    to = to.minusDays(1);
                }
            }
            // request에 weeks 보관 기준이 있을 때
            if (request.getWeeks() != null) {
                // withDayOfWeek(1) is the ISO Monday, so the first window runs from this week's
                // Monday midnight to next week's Monday. min is the Monday of the oldest
                // savepoint's week.
                DateTime to = nowTz.plusWeeks(1).withTimeAtStartOfDay().withDayOfWeek(1);
                DateTime from = to.minusWeeks(1);
                DateTime min = spIdList.get(0).withTimeAtStartOfDay().withDayOfWeek(1);
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval interval = new Interval(from, to);
                    // Passing true means that, when full and incremental savepoints coexist, only
                    // a full savepoint can represent a week, month or year. A bucket holding only
                    // incremental savepoints gets no entry.
                    DateTime latest = findLatest(interval, spIdList, spMap, request.isHasFullIncrementalSavepoint(), true);
                    if (latest != null) {
                        DateTime expired = latest.plusWeeks(request.getWeeks());
                        expiredMap.put(latest, expired);
                    }
                    to = to.minusWeeks(1);
                    from = from.minusWeeks(1);
                }
            }
            // request에 months 보관 기준이 있을 때
            if (request.getMonths() != null) {
                // Windows are whole calendar months, from the first of the current month to the
                // first of the next.
                DateTime to = nowTz.plusMonths(1).withTimeAtStartOfDay().withDayOfMonth(1);
                DateTime from = to.minusMonths(1);
                DateTime min = spIdList.get(0).withTimeAtStartOfDay().withDayOfMonth(1);
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval interval = new Interval(from, to);
                    DateTime latest = findLatest(interval, spIdList, spMap, request.isHasFullIncrementalSavepoint(), true);
                    if (latest != null) {
                        DateTime expired = latest.plusMonths(request.getMonths());
                        expiredMap.put(latest, expired);
                    }
                    to = to.minusMonths(1);
                    from = from.minusMonths(1);
                }
            }
            // request에 years 보관 기준이 있을 때
            if (request.getYears() != null) {
                // Windows are whole calendar years, each starting on the first day of a year.
                DateTime to = nowTz.plusYears(1).withTimeAtStartOfDay().withDayOfYear(1);
                DateTime from = to.minusYears(1);
                DateTime min = spIdList.get(0).withTimeAtStartOfDay().withDayOfYear(1);
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval interval = new Interval(from, to);
                    DateTime latest = findLatest(interval, spIdList, spMap, request.isHasFullIncrementalSavepoint(), true);
                    if (latest != null) {
                        DateTime expired = latest.plusYears(request.getYears());
                        expiredMap.put(latest, expired);
                    }
                    to = to.minusYears(1);
                    from = from.minusYears(1);

                    if (from.isBefore(min)) {
                        break;
                    }
                }
            }
            return new CalculateExpiredDateResponse(expiredMap);
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Returns the newest timestamp inside the half-open interval. If hasFullIncSp is set and the
     * interval holds a FULL savepoint, the newest FULL one wins even over a later incremental one.
     * With both flags set, only FULL savepoints count, so null is returned when none is present.
     * With hasFullIncSp false, fullSpOnly has no effect. Each call scans the whole list, so a walk
     * costs buckets times savepoints.
     */
    private DateTime findLatest(Interval interval, List<DateTime> spIdList, Map<DateTime, Savepoint> spMap, boolean hasFullIncSp, boolean fullSpOnly) {
        DateTime latest = null;
        DateTime latestFullSavepoint = null;

        for (DateTime timestamp : spIdList) {
            if (interval.contains(timestamp)) {
                if (hasFullIncSp) {
                    Savepoint savepoint = spMap.get(timestamp);
                    if (savepoint.getType().equals(Savepoint.TYPE.FULL)) {
                        if (latestFullSavepoint == null || timestamp.isAfter(latestFullSavepoint))
                            latestFullSavepoint = timestamp;
                    }
                }

                if (hasFullIncSp && fullSpOnly) {
                    continue;
                }

                if (latest == null ||
                        timestamp.isAfter(latest)) {
                    latest = timestamp;
                }
            }
        }

        if (latestFullSavepoint != null) {
            return latestFullSavepoint;
        }

        return latest;
    }


   /**
    * Chooses the bucket width for findBucketRepresentatives; each value has its own switch branch.
    */
   public enum BucketUnit {DAYS, WEEKS, MONTHS, YEARS}

    /**
     * Returns one timestamp per non-empty bucket, newest bucket first, for a single unit. It uses
     * the same windows and picking rules as calculateExpirationDate but computes no expiry, and an
     * empty map yields an empty list. Exceptions are not wrapped here.
     */
    public List<DateTime> findBucketRepresentatives( // representative : 대표자
            Map<DateTime, Savepoint> spMap,
            boolean hasFullInc,
            BucketUnit unit) {

    	List<DateTime> representatives = new ArrayList<>();
        List<DateTime> spIdList = new ArrayList<>(spMap.keySet());
        if (spIdList.isEmpty()) {
            return representatives;
        }

        Collections.sort(spIdList);
        DateTime nowTz = DatetimeUtils.getCurrentDatetime();

        // DAYS 외의 단위에서는 full savepoint만 대표로 삼는다.
        boolean fullSpOnly = unit != BucketUnit.DAYS;

        // Arrow cases do not fall through, so exactly one unit's walk runs. DAYS passes fullSpOnly
        // false, so a day may be represented by an incremental savepoint.
        switch (unit) {
            case DAYS -> {
                DateTime to = nowTz.plusDays(1).withTimeAtStartOfDay();
                DateTime min = spIdList.get(0).withTimeAtStartOfDay();
                DateTime from = to.minusDays(1);
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval i = new Interval(from, to);
                    DateTime latest = findLatest(i, spIdList, spMap, hasFullInc, fullSpOnly);
                    if (latest != null) {
                    	representatives.add(latest);
                    }
                    from = from.minusDays(1);
                    to = to.minusDays(1);
                }
            }
            case WEEKS -> {
                DateTime to = nowTz.plusWeeks(1).withTimeAtStartOfDay().withDayOfWeek(1);
                DateTime min = spIdList.get(0).withTimeAtStartOfDay().withDayOfWeek(1);
                DateTime from = to.minusWeeks(1);
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval i = new Interval(from, to);
                    DateTime latest = findLatest(i, spIdList, spMap, hasFullInc, fullSpOnly);
                    if (latest != null) {
                    	representatives.add(latest);
                    }
                    from = from.minusWeeks(1);
                    to = to.minusWeeks(1);
                }
            }
            case MONTHS -> {
                DateTime to = nowTz.plusMonths(1).withTimeAtStartOfDay().withDayOfMonth(1);
                DateTime min = spIdList.get(0).withTimeAtStartOfDay().withDayOfMonth(1);
                DateTime from = to.minusMonths(1);
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval i = new Interval(from, to);
                    DateTime latest = findLatest(i, spIdList, spMap, hasFullInc, fullSpOnly);
                    if (latest != null) {
                    	representatives.add(latest);
                    }
                    from = from.minusMonths(1);
                    to = to.minusMonths(1);
                }
            }
            case YEARS -> {
                DateTime to = nowTz.plusYears(1).withTimeAtStartOfDay().withDayOfYear(1);
                DateTime min = spIdList.get(0).withTimeAtStartOfDay().withDayOfYear(1);
                DateTime from = to.minusYears(1);
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval i = new Interval(from, to);
                    DateTime latest = findLatest(i, spIdList, spMap, hasFullInc, fullSpOnly);
                    if (latest != null) {
                    	representatives.add(latest);
                    }
                    if (from.isBefore(min)) {
                        break;
                    }
                    from = from.minusYears(1);
                    to = to.minusYears(1);
                }
            }
        }
        return representatives;
    }

}
