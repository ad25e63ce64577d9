package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.monitoring.alert.core.AlertTemplateService;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.monitoring.report.core.MonitoringReportService;
import com.company.product.services.util.logging.Alerter;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Narrows the removal plan of a discovery refresh: inventory items that were not found any more are
 * planned for removal (type to ids), and this operation takes out of the plan (spares) those that
 * are still referenced — by jobs (their objects, containers and replicas) and by whatever the
 * hypervisor type adds ({@link #removeAdditionalItems}, {@link #removeReferencedByMonitoring}).
 * Sparing an item spares what it depends on ({@link #removeFromList}). The plan is changed in place;
 * types left with no ids are dropped from it.
 */
public abstract class AbstractFilterRemoveListOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter<EventConstants.SOURCE> alerter;

    /**
     * For types that spare what monitoring uses ({@link #removeReferencedByMonitoring}).
     */
    @Autowired
    protected MonitoringService monitoringService;

    @Autowired
    protected AlertTemplateService alertTemplateService;

    @Autowired
    protected MonitoringReportService monitoringReportService;

    public void run(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        if (plannedForRemoval == null || plannedForRemoval.isEmpty()) {
            return;
        }
        try {
            removeReferencedByJobs(plannedForRemoval);
        } catch (Throwable t) {
            alerter.error(t);
            // without the job references nothing can be told safe to remove: keep everything this time
            plannedForRemoval.clear();
            return;
        }
        try {
            // in one session: the items kept (deployment infos, repositories) are loaded lazily
            gr.read(() -> removeAdditionalItems(plannedForRemoval));
        } catch (Throwable t) {
            alerter.error(t);
        }
        try {
            removeReferencedByMonitoring(plannedForRemoval);
        } catch (Throwable t) {
            alerter.error(t);
        }
        plannedForRemoval.values().removeIf(ids -> ids == null || ids.isEmpty());
    }

    /**
     * Spares the sources, containers and targets (replicas) of jobs.
     */
    protected void removeReferencedByJobs(Map<HasTypeId, Set<Long>> plannedForRemoval) throws Exception {
        // in one session: the job of each object is loaded lazily
        gr.read(() -> {
            for (JobObject jobObject : gr.getAll(JobObject.class)) {
                Job job = jobObject.getJob();
                String reason = Lang.get("services.discovery.ict.reason1", job != null ? job.getName() : "");
                removeFromList(jobObject.getSourceVid(), plannedForRemoval, reason);
                removeFromList(jobObject.getTargetVid(), plannedForRemoval, reason);
            }
            for (JobContainer jobContainer : gr.getAll(JobContainer.class)) {
                Job job = jobContainer.getJob();
                String reason = Lang.get("services.discovery.ict.reason1", job != null ? job.getName() : "");
                removeFromList(jobContainer.getSourceVid(), plannedForRemoval, reason);
            }
        });
    }

    /**
     * Spares the items the hypervisor type keeps for other reasons (repositories on its buckets,
     * deployed transporters...).
     */
    protected abstract void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval);

    /**
     * Takes the item (and what it depends on) out of the plan, logging the reason.
     */
    protected abstract void removeFromList(String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason);

    /**
     * Spares the items that monitoring uses; types without monitoring spare nothing.
     */
    protected void removeReferencedByMonitoring(Map<HasTypeId, Set<Long>> plannedForRemoval) throws Exception {
    }

    /**
     * Whether nothing is planned for removal any more.
     */
    protected boolean isEmpty(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        return plannedForRemoval == null || plannedForRemoval.values().stream().allMatch(ids -> ids == null || ids.isEmpty());
    }

    /**
     * A copy of the plan whose id sets can be walked while the plan itself changes.
     */
    protected Map<HasTypeId, Set<Long>> deepCopy(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        Map<HasTypeId, Set<Long>> copy = new LinkedHashMap<>();
        if (plannedForRemoval != null) {
            for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
                copy.put(entry.getKey(), entry.getValue() == null ? new HashSet<>() : new HashSet<>(entry.getValue()));
            }
        }
        return copy;
    }
}
