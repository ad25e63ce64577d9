package com.company.product.services.msptenantdata.tenantagenda.core.operation;

import com.company.product.api.services.msptenantdata.tenantagenda.call.TenantAgendaCollectRequest;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectedData;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaDeletableInfo;
import com.company.product.services.settings.core.SettingsService;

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
 * Reads a tenant's agenda (the schedules of its jobs) for the MSP console, in the tenant's own
 * context, and tells the console where its stored copy stands.
 */
@Service
public class CollectTenantAgendaDataService {

    static final String LIMIT_SETTING = "services.mt.data.collect.agenda.limit.config";
    static final int DEFAULT_LIMIT = 500;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    public int getTenantDataCollectAgendaLimit() {
        return settingsService.getIntegerValue(LIMIT_SETTING, DEFAULT_LIMIT);
    }

    /**
     * Where the console's copy of the tenant's agenda stands (the latest update stored), or null
     * when nothing is stored yet. Runs on the console.
     */
    @Transactional(readOnly = true)
    public TenantAgendaCollectRequest getLatestUpdated(String tid) {
        List<DateTime> latest = sessionFactory.getCurrentSession()
                .createQuery("select max(a.lastUpdated) from TenantAgenda a where a.tenant.uuid = :tid", DateTime.class)
                .setParameter("tid", tid)
                .getResultList();
        if (latest.isEmpty() || latest.get(0) == null) {
            return null;
        }
        return new TenantAgendaCollectRequest().setLastUpdated(latest.get(0));
    }

    /**
     * Reads the agenda in the current (tenant's) context.
     */
    public TenantDataCollectResponse collect(TenantAgendaCollectRequest request) {
        try {
            return TenantDataCollectResponse.finish(read(request));
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    /**
     * The agenda entries of the current tenant updated after request.lastUpdated, oldest update
     * first, at most request.limit of them (a batch does not end partway through entries updated at
     * the same time), and the list of all entries that exist, so the console can drop the ones that
     * no longer do.
     */
    public TenantAgendaCollectedData read(TenantAgendaCollectRequest request) throws Exception {
        int limit = request.getLimit() > 0 ? request.getLimit() : getTenantDataCollectAgendaLimit();
        long after = request.getLastUpdated() == null ? -1L : request.getLastUpdated().getMillis();
        List<TenantAgendaCollectInfo> infos = new ArrayList<>();
        List<TenantAgendaDeletableInfo> existing = new ArrayList<>();
        gr.read(() -> {
            for (Job job : gr.getAll(Job.class)) {
                if (job.getJobSchedules() == null) {
                    continue;
                }
                for (JobScheduleProperties schedule : job.getJobSchedules()) {
                    DateTime updated = schedule.getLastUpdated() != null ? schedule.getLastUpdated() : new DateTime(0L);
                    TenantAgendaCollectInfo info = TenantAgendaCollectInfo.create(job, schedule, 0L, updated);
                    existing.add(new TenantAgendaDeletableInfo().setVid(info.getVid()).setJobSchId(info.getJobSchId())
                            .setType(info.getType()).setRepoMaintenanceType(info.getSchRepoMaintenanceType())
                            .setIdItemExecution(info.getIdItemExecution()));
                    if (updated.getMillis() > after) {
                        infos.add(info);
                    }
                }
            }
        });
        infos.sort(Comparator.comparing(info -> info.getLastUpdated().getMillis()));
        int end = Math.min(limit, infos.size());
        while (end > 0 && end < infos.size() && infos.get(end).getLastUpdated().getMillis() == infos.get(end - 1).getLastUpdated().getMillis()) {
            end++;
        }
        return new TenantAgendaCollectedData(new ArrayList<>(infos.subList(0, end)), limit, existing);
    }
}
