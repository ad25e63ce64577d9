/*
 * Reads and stores events for the console's collection of tenant data. read runs on the tenant
 * side and returns events updated after a given time in update order, as DTOs with enums reduced
 * to ordinals. getLatestUpdated gives the console's newest stored update time for a tenant, which
 * becomes the next read's starting point. save runs on the console and writes a received batch
 * into TenantEvents, keyed by tenant and event id. Together these make collection incremental:
 * each batch resumes strictly after the newest stored update time.
 */
package com.company.product.services.msptenantdata.tenantevent.core.operation;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantevent.core.call.TenantEventsCollectedData;
import com.company.product.services.msptenantdata.tenantevent.core.model.TenantEvents;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.settings.core.SettingsService;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Reads a tenant's events for the MSP console (in the tenant's own context) and stores the
 * collected ones on the console.
 */
@Service
public class CollectTenantEventDataService {

    static final String LIMIT_SETTING = "services.mt.data.collect.event.limit.config";
    /**
     * Batch size used when the setting is absent.
     */
    static final int DEFAULT_LIMIT = 500;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    public int getLimit() {
        return settingsService.getIntegerValue(LIMIT_SETTING, DEFAULT_LIMIT);
    }

    /**
     * The console's latest stored update of the tenant's events (millis), or null.
     */
    @Transactional(readOnly = true)
    public Long getLatestUpdated(String tid) {
        List<DateTime> latest = sessionFactory.getCurrentSession()
                .createQuery("select max(e.updated) from TenantEvents e where e.tenant.uuid = :tid", DateTime.class)
                .setParameter("tid", tid)
                .getResultList();
        // A tenant with no stored events returns null. read treats null as time 0, so the first
        // collection starts from the beginning.
        return latest.isEmpty() || latest.get(0) == null ? null : latest.get(0).getMillis();
    }

    /**
     * The events of the current tenant updated after the given time, oldest first, at most limit.
     */
    @Transactional(readOnly = true)
    public List<TenantEventDto> read(Long updatedAfter, int limit) {
        // Ordering by update time, then id, makes the cut at the limit deterministic. The next
        // call resumes strictly after the last stored update time.
        List<Event> events = new ArrayList<>(sessionFactory.getCurrentSession()
                .createQuery("from Event e where e.updated > :after order by e.updated asc, e.id asc", Event.class)
                .setParameter("after", new DateTime(updatedAfter == null ? 0L : updatedAfter))
                .setMaxResults(limit)
                .getResultList());
        // Because the next read uses updated > latest, events sharing the last time but cut off by
        // the limit would never be read. For example, with a limit of 3 and update times 10, 20,
        // 20, 20, the first query returns three events and this adds the fourth, so the batch can
        // exceed the limit.
        if (!events.isEmpty() && events.size() >= limit) {
            // the batch must not end partway through events sharing the same update time
            Event last = events.get(events.size() - 1);
            events.addAll(sessionFactory.getCurrentSession()
                    .createQuery("from Event e where e.updated = :updated and e.id > :id order by e.id asc", Event.class)
                    .setParameter("updated", last.getUpdated())
                    .setParameter("id", last.getId())
                    .getResultList());
        }
        List<TenantEventDto> result = new ArrayList<>(events.size());
        for (Event event : events) {
            // Only event fields are set here; row and tenant fields stay empty. Type, severity and
            // source become enum ordinals, and null stays null. The English title and description
            // are preferred when present.
            result.add(new TenantEventDto()
                    .setEventId(event.getId())
                    .setEventName(event.getName())
                    .setType(event.getType() == null ? null : event.getType().ordinal())
                    .setSeverity(event.getSeverity() == null ? null : event.getSeverity().ordinal())
                    .setSource(event.getSource() == null ? null : event.getSource().ordinal())
                    .setDismissible(event.getDismissible())
                    .setDismissed(event.getDismissed())
                    .setAdded(event.getAdded() == null ? null : event.getAdded().getMillis())
                    .setUpdated(event.getUpdated() == null ? null : event.getUpdated().getMillis())
                    .setInitiatedById(event.getTriggeredByUserId())
                    .setTitle(event.getEnglishTitle() != null ? event.getEnglishTitle() : event.getTitle())
                    .setDescription(event.getEnglishDescription() != null ? event.getEnglishDescription() : event.getDescription()));
        }
        return result;
    }

    /**
     * Stores the collected events on the console: an event already stored (same tenant and event
     * id) is updated, any other added.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
        try {
            // Any other data type is answered with a failure without touching the database.
            if (!(request.getCollectedData() instanceof TenantEventsCollectedData data)) {
                return TenantDataCollectedSaveResponse.failed("unexpected data: " + request.getCollectedData());
            }
            Session session = sessionFactory.getCurrentSession();
            // The tenant uuid comes from the collect DTO when present, otherwise from the
            // request's tenant id.
            String tid = request.getTenantDataCollectDto() != null ? request.getTenantDataCollectDto().getUuid() : request.getTenantId();
            Tenant tenant = session.createQuery("from Tenant t where t.uuid = :tid", Tenant.class).setParameter("tid", tid)
                    .getResultStream().findFirst().orElse(null);
            if (tenant == null) {
                return TenantDataCollectedSaveResponse.failed("no tenant " + tid);
            }
            for (TenantEventDto dto : data.getEvents()) {
                // Existing rows are matched on tenant and event id; if duplicates exist, only the
                // first found is updated.
                TenantEvents stored = session.createQuery("from TenantEvents e where e.tenant.id = :tenantId and e.eventId = :eventId", TenantEvents.class)
                        .setParameter("tenantId", tenant.getId())
                        .setParameter("eventId", dto.getEventId())
                        .setMaxResults(1)
                        .getResultStream().findFirst().orElse(null);
                if (stored == null) {
                    stored = new TenantEvents().setTenant(tenant).setEventId(dto.getEventId());
                }
                // Every field is overwritten on each collection, so the latest copy from the
                // tenant wins. Type and severity ordinals are mapped back to enums, while source
                // stays a number.
                stored.setEventName(dto.getEventName())
                        .setTitle(dto.getTitle())
                        .setDescription(truncate(dto.getDescription()))
                        .setType(enumAt(com.company.product.services.event.PlatformEventConstants.TYPE.values(), dto.getType()))
                        .setSeverity(enumAt(com.company.product.services.event.PlatformEventConstants.SEVERITY.values(), dto.getSeverity()))
                        .setSource(dto.getSource())
                        .setDismissible(dto.getDismissible())
                        .setDismissed(dto.getDismissed())
                        .setInitiatedById(dto.getInitiatedById())
                        .setAdded(dto.getAdded() == null ? null : new DateTime(dto.getAdded()))
                        .setUpdated(dto.getUpdated() == null ? null : new DateTime(dto.getUpdated()));
                // Written within the transaction. If any event fails, the catch block rolls back
                // the whole batch.
                session.saveOrUpdate(stored);
            }
            // The count is the number of events received, whether each one was added or updated.
            return TenantDataCollectedSaveResponse.succeed(data.getNewRecordSize());
        } catch (Throwable t) {
            // The Throwable is caught, so rollbackFor never sees it. Marking the transaction here
            // is what discards the events already written.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return TenantDataCollectedSaveResponse.failed(t);
        }
    }

    private static String truncate(String description) {
        // Longer text keeps only its first DESCRIPTION_LEN characters. Null and shorter text pass
        // through unchanged.
        return description == null || description.length() <= TenantEvents.DESCRIPTION_LEN ? description : description.substring(0, TenantEvents.DESCRIPTION_LEN);
    }

    private static <E> E enumAt(E[] values, Integer ordinal) {
        // An ordinal outside the array gives null instead of throwing. For example, ordinal 3 with
        // three constants gives null, and ordinal 2 gives the last constant.
        return ordinal == null || ordinal < 0 || ordinal >= values.length ? null : values[ordinal];
    }
}
