package com.company.product.services.bandwidth.core;

import com.company.product.services.bandwidth.core.call.SaveBandwidthThrottlingRuleRequest;
import com.company.product.services.bandwidth.core.event.BandwidthThrottlingRuleCreatedEvent;
import com.company.product.services.bandwidth.core.event.BandwidthThrottlingRuleRemovedEvent;
import com.company.product.services.bandwidth.core.event.BandwidthThrottlingRuleUpdatedEvent;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.sql.Time;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Bandwidth throttling rules: a rule caps the transfer speed of all jobs (GLOBAL) or of the jobs
 * it names (PERJOB), always or only in the window of its daily schedule. Every change is
 * sent as an (internal) event through the alerter, on which the allocator (BandwidthAllocationService) rebuilds its pools.
 */
@Service
public class BandwidthThrottlingService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Creates the rule (no id) or updates it. A rule waiting on a schedule keeps the schedule as
     * its daily schedule text; any other state has none. A global rule names no jobs.
     */
    public Long save(SaveBandwidthThrottlingRuleRequest request) throws Exception {
        final boolean isNew = request.getId() == null;
        final BandwidthThrottlingRule[] saved = new BandwidthThrottlingRule[1];
        gr.write(() -> {
            BandwidthThrottlingRule rule = isNew ? new BandwidthThrottlingRule() : gr.get(BandwidthThrottlingRule.class, request.getId());
            if (rule == null) {
                throw new BandwidthAllocationServiceException(Lang.get("common.no.item"));
            }
            if (isNew) {
                rule.setAdded(DatetimeUtils.getCurrentDatetime());
            }
            rule.setName(request.getName())
                .setType(request.getType())
                .setLimitNumber(request.getLimitNumber())
                .setLimitUnit(request.getLimitUnit())
                .setState(request.getState())
                .setSchedule(BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE.equals(request.getState())
                        ? toDailyScheduleString(request.getSchedule()) : null)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
            if (BandwidthThrottlingRule.TYPE.GLOBAL.equals(request.getType()) || request.getTargetVids() == null) {
                rule.setTargetVids(new HashSet<>());
            } else {
                rule.setTargetVids(new HashSet<>(request.getTargetVids()));
            }
            saved[0] = gr.save(rule);
        });
        alerter.l7info(isNew ? "services.bandwidth.throttling.rule.created" : "services.bandwidth.throttling.rule.updated",
                saved[0].getName(), saved[0].getId());
        alerter.eventInfo(EventConstants.SOURCE.JOB, isNew ? new BandwidthThrottlingRuleCreatedEvent(saved[0])
                : new BandwidthThrottlingRuleUpdatedEvent(saved[0]));
        return saved[0].getId();
    }

    public void remove(Long... ids) throws Exception {
        final List<BandwidthThrottlingRule> removed = new ArrayList<>();
        gr.write(() -> {
            for (BandwidthThrottlingRule rule : gr.get(BandwidthThrottlingRule.class, ids)) {
                removed.add(rule);
                gr.remove(rule);
            }
        });
        for (BandwidthThrottlingRule rule : removed) {
            alerter.l7info("services.bandwidth.throttling.rule.removed", rule.getName(), rule.getId());
            alerter.eventInfo(EventConstants.SOURCE.JOB, new BandwidthThrottlingRuleRemovedEvent(rule));
        }
    }

    /**
     * Disabled rules no longer limit anything; their queued requests are released.
     */
    public void disableSelectedRules(List<BandwidthThrottlingRule> rules) throws Exception {
        changeState(rules, false);
    }

    /**
     * Enabled rules limit again: always, or in their schedule's window when they have one.
     */
    public void enableSelectedRules(List<BandwidthThrottlingRule> rules) throws Exception {
        changeState(rules, true);
    }

    private void changeState(List<BandwidthThrottlingRule> rules, boolean enable) throws Exception {
        final List<BandwidthThrottlingRule> changed = new ArrayList<>();
        gr.write(() -> {
            for (BandwidthThrottlingRule rule : rules) {
                BandwidthThrottlingRule local = gr.reattach(rule);
                BandwidthThrottlingRule.STATE state = !enable ? BandwidthThrottlingRule.STATE.DISABLED
                        : local.getSchedule() != null ? BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE
                        : BandwidthThrottlingRule.STATE.ACTIVE;
                local.setState(state).setUpdated(DatetimeUtils.getCurrentDatetime());
                changed.add(gr.save(local));
            }
        });
        for (BandwidthThrottlingRule rule : changed) {
            alerter.eventInfo(EventConstants.SOURCE.JOB, new BandwidthThrottlingRuleUpdatedEvent(rule));
        }
    }

    /**
     * Keeps the rules that limit during the filter schedule's window: rules without a schedule
     * (they always limit) and rules whose schedule shares a day and a time span with it.
     */
    public void filterListByScheduleItems(List<BandwidthThrottlingRule> rules, Schedule filterSchedule) {
        if (filterSchedule == null) {
            return;
        }
        rules.removeIf(rule -> {
            Schedule schedule = rule.getSchedule();
            return schedule != null && !overlaps(schedule, filterSchedule);
        });
    }

    private static boolean overlaps(Schedule a, Schedule b) {
        int onA = a.getOn() == null ? ScheduleConstants.ALL_DAYS : a.getOn();
        int onB = b.getOn() == null ? ScheduleConstants.ALL_DAYS : b.getOn();
        if ((onA & onB) == 0) {
            return false;
        }
        long startA = seconds(a.getStartTime(), 0);
        long endA = seconds(a.getEndTime(), 24 * 3600);
        long startB = seconds(b.getStartTime(), 0);
        long endB = seconds(b.getEndTime(), 24 * 3600);
        return spans(startA, endA).stream().anyMatch(x -> spans(startB, endB).stream().anyMatch(y -> x[0] < y[1] && y[0] < x[1]));
    }

    /**
     * A window as one or two spans of the day (a window past midnight is split).
     */
    private static List<long[]> spans(long start, long end) {
        List<long[]> result = new ArrayList<>();
        if (end > start) {
            result.add(new long[] {start, end});
        } else {
            result.add(new long[] {start, 24 * 3600});
            result.add(new long[] {0, end});
        }
        return result;
    }

    private static long seconds(Time time, long fallback) {
        if (time == null) {
            return fallback;
        }
        java.time.LocalTime local = time.toLocalTime();
        return local.toSecondOfDay();
    }

    /**
     * The daily schedule text the rule stores: "start;timezone;on;end;everyWeeks".
     */
    static String toDailyScheduleString(Schedule schedule) {
        if (schedule == null || schedule.getStartTime() == null) {
            return null;
        }
        return schedule.getStartTime() + ";"
                + (schedule.getTimezone() == null ? "null" : schedule.getTimezone()) + ";"
                + (schedule.getOn() == null ? ScheduleConstants.ALL_DAYS : schedule.getOn()) + ";"
                + (schedule.getEndTime() == null ? "null" : schedule.getEndTime()) + ";"
                + (schedule.getEvery() == null ? 1 : schedule.getEvery());
    }
}
