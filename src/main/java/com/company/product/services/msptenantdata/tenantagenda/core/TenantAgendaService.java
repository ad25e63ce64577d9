/*
 * Reads and prunes the TenantAgenda rows stored on the console through the current Hibernate
 * session of the surrounding Spring transaction. getTenantCalendarEvents rebuilds a Schedule from
 * each stored job or repository maintenance entry, expands it into dated runs within a window,
 * caps the total at MAX_AGENDA_EVENTS and sorts the runs by start.
 * runRemoveOldestTenantAgendaList, prepareEmptyData and removeByTenant each delete rows in a write
 * transaction and return the count the delete reports, while the other two methods only read.
 */
package com.company.product.services.msptenantdata.tenantagenda.core;

import com.company.product.api.services.calendar.dto.CalendarEventDto;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantCalendarEvent;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The agenda entries the MSP console collected from its tenants (TenantAgenda rows).
 */
@Service
public class TenantAgendaService {

    /**
     * Key read by runRemoveOldestTenantAgendaList for how many rows to keep, with DEFAULT_MAX_ROWS
     * passed as the fallback to getIntegerValue.
     */
    static final String MAX_ROWS_SETTING = "services.mt.data.collect.agenda.max.rows";
    static final int DEFAULT_MAX_ROWS = 100_000;
    /** The most runs the agenda lists at once. */
    static final int MAX_AGENDA_EVENTS = 10_000;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Counts the rows of the tenant whose uuid is tid, not its numeric id; an unknown uuid gives
     * 0.
     */
    @Transactional(readOnly = true)
    public long getTotalTenantAgendasByTenant(String tid) {
        Long count = sessionFactory.getCurrentSession()
                .createQuery("select count(a) from TenantAgenda a where a.tenant.uuid = :tid", Long.class)
                .setParameter("tid", tid)
                .getSingleResult();
        return count == null ? 0L : count;
    }

    /**
     * The MSP console's agenda: the runs, from from to to, of the enabled schedules of the tenants'
     * jobs and repository maintenance as last collected, by schedule. A run with an estimated
     * duration ends after it.
     */
    @Transactional(readOnly = true)
    public List<TenantCalendarEvent> getTenantCalendarEvents(DateTime from, DateTime to) {
        List<TenantCalendarEvent> events = new ArrayList<>();
        // Only job and repository maintenance rows that have a schedule type, and whose schedule
        // is enabled or has no enabled flag, are expanded. The join fetch loads each tenant in the
        // same query, so setTenant below needs no extra load per row.
        for (TenantAgenda agenda : sessionFactory.getCurrentSession()
                .createQuery("from TenantAgenda a join fetch a.tenant where a.type in (:types) and a.schType is not null"
                        + " and (a.jobSchEnabled is null or a.jobSchEnabled = true)", TenantAgenda.class)
                .setParameterList("types", List.of(TenantAgenda.TYPE.JOB, TenantAgenda.TYPE.REPO_MAINTENANCE))
                .getResultList()) {
            // Jobs become JOB_RUN; every other row selected here is repository maintenance and is
            // mapped by its maintenance type.
            CalendarEventDto.TYPE type = agenda.getType() == TenantAgenda.TYPE.JOB ? CalendarEventDto.TYPE.JOB_RUN
                    : switch (agenda.getSchRepoMaintenanceType()) {
                        case SELF_HEAL -> CalendarEventDto.TYPE.BR_SELF_HEAL;
                        case SPACE_RECLAIM -> CalendarEventDto.TYPE.BR_SPACE_RECLAIM;
                        case VERIFICATION -> CalendarEventDto.TYPE.BR_BACKUP_VERIFICATION;
                    };
            Schedule schedule = new Schedule().setType(agenda.getSchType()).setStartTime(agenda.getSchStartTime())
                    .setEndTime(agenda.getSchEndTime()).setEvery(agenda.getSchEvery()).setEveryType(agenda.getSchEveryType())
                    .setOn(agenda.getOn()).setTimezone(agenda.getSchTimezone()).setReferenceTime(agenda.getSchReferenceTime())
                    .setEffectiveDate(agenda.getSchEffectiveDate()).setMonthlyEveryType(agenda.getSchMonthlyEveryType())
                    .setDayOfWeek(agenda.getSchDayOfWeek()).setDayOfMonth(agenda.getSchDayOfMonth()).setMonth(agenda.getSchMonth());
            // Steps from run to run, starting at from minus one millisecond. It stops at the first
            // run after to, at a null from getNextRun, or once MAX_AGENDA_EVENTS events exist
            // across all agendas. For example, if the first agenda fills all 10,000 slots, later
            // agendas add none.
            for (DateTime run = schedule.getNextRun(from.minusMillis(1)); run != null && !run.isAfter(to)
                    && events.size() < MAX_AGENDA_EVENTS; run = schedule.getNextRun(run)) {
                TenantCalendarEvent event = new TenantCalendarEvent().setTenant(agenda.getTenant());
                event.setType(type)
                        .setItemVid(agenda.getVid())
                        .setItemName(agenda.getName())
                        .setScheduleName(agenda.getSchName())
                        .setStart(run)
                        .setEnd(agenda.getJobSchEstimatedMillis() == null ? null : run.plus(agenda.getJobSchEstimatedMillis()));
                events.add(event);
            }
        }
        // Sorting happens only after collection, and the cap was applied in query order, so the
        // runs kept are not necessarily the earliest in the window.
        events.sort(Comparator.comparing(CalendarEvent::getStart));
        return events;
    }

    /**
     * Keeps the newest entries (by last update) up to the configured maximum and removes the
     * rest. Returns how many were removed.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public int runRemoveOldestTenantAgendaList() {
        int maxRows = settingsService.getIntegerValue(MAX_ROWS_SETTING, DEFAULT_MAX_ROWS);
        // setFirstResult(maxRows) skips the newest maxRows ids, ordered by lastUpdated and then by
        // higher id, so only the surplus comes back. For example, 100,050 rows with the default
        // give the 50 oldest ids; 100,000 rows or fewer give none and return 0.
        List<Long> ids = sessionFactory.getCurrentSession()
                .createQuery("select a.id from TenantAgenda a order by a.lastUpdated desc, a.id desc", Long.class)
                .setFirstResult(maxRows)
                .getResultList();
        if (ids.isEmpty()) {
            return 0;
        }
        // All surplus ids are bound into one IN list in a single delete, unlike
        // TenantEventService, which deletes in batches.
        return sessionFactory.getCurrentSession()
                .createQuery("delete from TenantAgenda a where a.id in (:ids)")
                .setParameterList("ids", ids)
                .executeUpdate();
    }

    /**
     * Removes entries that belong to no tenant any more.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public int prepareEmptyData() {
        // Targets rows whose tenant link is null and returns how many were deleted.
        return sessionFactory.getCurrentSession().createQuery("delete from TenantAgenda a where a.tenant is null").executeUpdate();
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public int removeByTenant(Long tenantId) {
        return sessionFactory.getCurrentSession()
                .createQuery("delete from TenantAgenda a where a.tenant.id = :tenantId")
                .setParameter("tenantId", tenantId)
                .executeUpdate();
    }
}
