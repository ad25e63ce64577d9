/*
 * Produces a tenant's figures and stores them on the console side. read runs against the current
 * session: it counts jobs, transporters, repositories, inventory items and running activities,
 * sums storage with addStorage, and sorts open error and warning alarms by source area.
 * toCollectedData packs that response into the per-area ItemStatistics and RepositoryStatistics
 * that are passed on. save writes those figures, plus a status order per area, into the tenant's
 * newest TenantStatistics row. It fails rather than create that row.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.operation;

import com.company.product.api.services.msptenantdata.tenantstatistic.call.CollectTenantStatisticDataResponse;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.ItemStatistics;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.RepositoryStatistics;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.TenantStatisticsCollectedData;
import com.company.product.services.msptenantdata.tenantstatistic.core.model.TenantStatistics;

import java.math.BigInteger;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Counts a tenant's figures for the MSP console (in the tenant's own context) and stores them in
 * the tenant's TenantStatistics row on the console. Open (undismissed) alarms are counted by the
 * area their source belongs to: jobs, transporters, repositories, inventory, or other.
 */
@Service
public class CollectTenantStatisticDataService {

    @Autowired
    private SessionFactory sessionFactory;

    @Transactional(readOnly = true)
    public CollectTenantStatisticDataResponse read() {
        Session session = sessionFactory.getCurrentSession();
        CollectTenantStatisticDataResponse response = new CollectTenantStatisticDataResponse()
                .setJobCount(count(session, "select count(j) from Job j"))
                .setTransporterCount(count(session, "select count(t) from TransporterHost t"))
                .setRepositoryCount(count(session, "select count(r) from BackupRepository r"))
                .setInventoryCount(count(session, "select count(d) from com.company.product.services.hypervisor.interfaces.DiscoveryItem d"));
        // A null result counts as no running activity.
        Long running = session.createQuery("select count(a) from Activity a where a.status = :running", Long.class)
                .setParameter("running", Activity.STATUS.RUNNING).getSingleResult();
        response.setRunningActivityCount(running == null ? 0 : running.intValue());
        addStorage(session, response);
        // Grouping by source and severity returns one row per pair, each with its alarm count,
        // instead of every alarm. Dismissed alarms and non-alarm events are excluded.
        List<Object[]> alarms = session.createQuery("select e.source, e.severity, count(e) from Event e"
                        + " where e.type = :alarm and e.dismissed = false group by e.source, e.severity", Object[].class)
                .setParameter("alarm", PlatformEventConstants.TYPE.ALARM)
                .getResultList();
        for (Object[] row : alarms) {
            EventConstants.SOURCE source = (EventConstants.SOURCE) row[0];
            PlatformEventConstants.SEVERITY severity = (PlatformEventConstants.SEVERITY) row[1];
            int n = ((Number) row[2]).intValue();
            boolean error = severity == PlatformEventConstants.SEVERITY.ERROR;
            boolean warning = severity == PlatformEventConstants.SEVERITY.WARNING;
            // Severities other than ERROR and WARNING are dropped entirely, from the tenant totals
            // as well as from the areas.
            if (!error && !warning) {
                continue;
            }
            // Every counted row goes to the tenant total and to exactly one area below. Tenant
            // errors therefore equal the sum of the five area error counts, and the same holds for
            // warnings.
            if (error) {
                response.setTenantErrorCount(response.getTenantErrorCount() + n);
            } else {
                response.setTenantWarningCount(response.getTenantWarningCount() + n);
            }
            // A null source is treated as DEFAULT and so falls to the other-source branch. For
            // example, a row (JOB_EXECUTION, ERROR, 4) adds 4 to tenant errors and 4 to job
            // errors.
            switch (source == null ? EventConstants.SOURCE.DEFAULT : source) {
                case JOB, JOB_EXECUTION -> {
                    if (error) response.setJobErrorCount(response.getJobErrorCount() + n);
                    else response.setJobWarningCount(response.getJobWarningCount() + n);
                }
                case TRANSPORTER -> {
                    if (error) response.setTransporterErrorCount(response.getTransporterErrorCount() + n);
                    else response.setTransporterWarningCount(response.getTransporterWarningCount() + n);
                }
                // Alarms from the BACKUP source count against repositories.
                case BACKUP -> {
                    if (error) response.setRepositoryErrorCount(response.getRepositoryErrorCount() + n);
                    else response.setRepositoryWarningCount(response.getRepositoryWarningCount() + n);
                }
                // Alarms from the DISCOVERY source count against inventory items.
                case DISCOVERY -> {
                    if (error) response.setInventoryErrorCount(response.getInventoryErrorCount() + n);
                    else response.setInventoryWarningCount(response.getInventoryWarningCount() + n);
                }
                default -> {
                    if (error) response.setOtherSourceErrorCount(response.getOtherSourceErrorCount() + n);
                    else response.setOtherSourceWarningCount(response.getOtherSourceWarningCount() + n);
                }
            }
        }
        return response;
    }

    /**
     * The capacity and used space (capacity less free space) of the tenant's own repositories and
     * of those allocated to it by the MSP, and how many of its own are cloud repositories.
     * Federated repositories are left out: their members are counted.
     */
    private static void addStorage(Session session, CollectTenantStatisticDataResponse response) {
        // Slot 0 sums capacity and slot 1 sums used space. BigInteger keeps the totals from
        // overflowing a long when many large repositories are added up.
        BigInteger[] own = {BigInteger.ZERO, BigInteger.ZERO};
        BigInteger[] allocated = {BigInteger.ZERO, BigInteger.ZERO};
        int localCloud = 0;
        for (BackupRepository br : session.createQuery("from BackupRepository r", BackupRepository.class).getResultList()) {
            if (br.isFederatedRepository()) {
                continue;
            }
            // Counted before the stats check, so a local cloud repository without stats still
            // counts; allocated repositories never do.
            if (!br.isAllocatedRepository() && BackupRepository.TYPE.isCloudRepository(br.getType())) {
                localCloud++;
            }
            BackupRepositoryStats stats = br.getStats();
            // A repository without stats or capacity adds nothing to either storage sum.
            if (stats == null || stats.getCapacity() == null) {
                continue;
            }
            // A missing free space counts as 0, so the whole capacity is taken as used. For
            // example, capacity 1000 with free 400 adds 1000 to the total and 600 to used.
            long free = stats.getFreeSpace() == null ? 0 : stats.getFreeSpace();
            // Allocated repositories go to the allocated sums, and all others to the tenant's own.
            BigInteger[] sums = br.isAllocatedRepository() ? allocated : own;
            sums[0] = sums[0].add(BigInteger.valueOf(stats.getCapacity()));
            sums[1] = sums[1].add(BigInteger.valueOf(stats.getCapacity() - free));
        }
        response.setTotalStorage(own[0]).setUsedStorage(own[1])
                .setAllocatedTotalStorage(allocated[0]).setAllocatedUsedStorage(allocated[1])
                .setLocalCloudRepositoryCount(localCloud);
    }

    public static TenantStatisticsCollectedData toCollectedData(CollectTenantStatisticDataResponse r) {
        // The tenant entry has a count of 1 and the other-source entry a count of 0. Each entry's
        // fourth number is errors plus warnings, e.g. 2 errors and 3 warnings give 5. Arguments
        // follow the constructor's order: tenant, inventory, transporters, repositories, jobs,
        // other, then the running activity count.
        return new TenantStatisticsCollectedData(
                new ItemStatistics(1, r.getTenantErrorCount(), r.getTenantWarningCount(), r.getTenantErrorCount() + r.getTenantWarningCount()),
                new ItemStatistics(r.getInventoryCount(), r.getInventoryErrorCount(), r.getInventoryWarningCount(), r.getInventoryErrorCount() + r.getInventoryWarningCount()),
                new ItemStatistics(r.getTransporterCount(), r.getTransporterErrorCount(), r.getTransporterWarningCount(), r.getTransporterErrorCount() + r.getTransporterWarningCount()),
                new RepositoryStatistics(r.getRepositoryCount(), r.getRepositoryErrorCount(), r.getRepositoryWarningCount(), r.getRepositoryErrorCount() + r.getRepositoryWarningCount(),
                        r.getTotalStorage(), r.getUsedStorage(), r.getAllocatedTotalStorage(), r.getAllocatedUsedStorage(), r.getLocalCloudRepositoryCount()),
                new ItemStatistics(r.getJobCount(), r.getJobErrorCount(), r.getJobWarningCount(), r.getJobErrorCount() + r.getJobWarningCount()),
                new ItemStatistics(0, r.getOtherSourceErrorCount(), r.getOtherSourceWarningCount(), r.getOtherSourceErrorCount() + r.getOtherSourceWarningCount()),
                r.getRunningActivityCount());
    }

    /**
     * Stores the figures in the tenant's TenantStatistics row (made when the collection started).
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
        try {
            // Only TenantStatisticsCollectedData is accepted; anything else, null included, is
            // answered as a failure before the database is touched.
            if (!(request.getCollectedData() instanceof TenantStatisticsCollectedData data)) {
                return TenantDataCollectedSaveResponse.failed("unexpected data: " + request.getCollectedData());
            }
            Session session = sessionFactory.getCurrentSession();
            // Prefers the UUID from the request's tenant DTO and falls back to the request's
            // tenant id.
            String tid = request.getTenantDataCollectDto() != null ? request.getTenantDataCollectDto().getUuid() : request.getTenantId();
            // The same newest-row lookup as TenantStatisticService.find; the row is the one
            // collectionStarted created.
            TenantStatistics statistics = session.createQuery("from TenantStatistics s where s.tenant.uuid = :tid order by s.id desc", TenantStatistics.class)
                    .setParameter("tid", tid).setMaxResults(1).getResultStream().findFirst().orElse(null);
            if (statistics == null) {
                return TenantDataCollectedSaveResponse.failed("no statistics row of tenant " + tid);
            }
            ItemStatistics tenant = data.getTenantStatistics();
            ItemStatistics jobs = data.getJobStatistics();
            ItemStatistics transporters = data.getTransporterStatistics();
            RepositoryStatistics repositories = data.getRepositoryStatistics();
            ItemStatistics inventory = data.getInventoryStatistics();
            ItemStatistics other = data.getOtherStatistics();
            // Overwrites every figure field with this collection's values. State, times and
            // lastDataUpdated are left to collectionStarted and collectionFinished. Available
            // storage is derived here as total less used, since it is not part of the sent data.
            statistics.setTenantErrorCount(tenant.getErrorCount()).setTenantWarningCount(tenant.getWarningCount()).setTenantStatusOrder(statusOrder(tenant))
                    .setJobCount(jobs.getCount()).setJobErrorCount(jobs.getErrorCount()).setJobWarningCount(jobs.getWarningCount()).setJobStatusOrder(statusOrder(jobs))
                    .setTransporterCount(transporters.getCount()).setTransporterErrorCount(transporters.getErrorCount())
                    .setTransporterWarningCount(transporters.getWarningCount()).setTransporterStatusOrder(statusOrder(transporters))
                    .setRepositoryCount(repositories.getCount()).setRepositoryErrorCount(repositories.getErrorCount())
                    .setRepositoryWarningCount(repositories.getWarningCount()).setRepositoryStatusOrder(statusOrder(repositories))
                    .setInventoryCount(inventory.getCount()).setInventoryErrorCount(inventory.getErrorCount())
                    .setInventoryWarningCount(inventory.getWarningCount()).setInventoryStatusOrder(statusOrder(inventory))
                    .setOtherSourceErrorCount(other.getErrorCount()).setOtherSourceWarningCount(other.getWarningCount())
                    .setTotalActivitiesRunning(data.getRunningActivityCount())
                    .setRepositoryUsedStorage(repositories.getUsedStorage())
                    .setRepositoryAvailableStorage(available(repositories.getTotalStorage(), repositories.getUsedStorage()))
                    .setRepositoryAllocatedUsedStorage(repositories.getAllocatedUsedStorage())
                    .setRepositoryAllocatedAvailableStorage(available(repositories.getAllocatedTotalStorage(), repositories.getAllocatedUsedStorage()))
                    .setLocalCloudRepositoryCount(repositories.getLocalCloudRepositoryCount());
            session.saveOrUpdate(statistics);
            // Reports the one row saved.
            return TenantDataCollectedSaveResponse.succeed(1);
        } catch (Throwable t) {
            // The exception is caught and not rethrown, so rollbackFor never fires. Marking the
            // transaction rollback-only here keeps partly applied changes out of the database
            // while a failure is still returned.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return TenantDataCollectedSaveResponse.failed(t);
        }
    }

    /**
     * The free part of total (null when the tenant sent no storage).
     */
    private static BigInteger available(BigInteger total, BigInteger used) {
        // For example, total 1000 and used 600 give 400; a null used is taken as 0, so the whole
        // total counts as free.
        return total == null ? null : total.subtract(used == null ? BigInteger.ZERO : used);
    }

    private static Integer statusOrder(ItemStatistics statistics) {
        // Errors outrank warnings: 1 error and 5 warnings give ERROR, 0 errors and 2 warnings give
        // WARNING, and null or zero counts give GOOD.
        if (statistics.getErrorCount() != null && statistics.getErrorCount() > 0) {
            return TenantStatistics.STATUS_ORDER.ERROR.getValue();
        }
        if (statistics.getWarningCount() != null && statistics.getWarningCount() > 0) {
            return TenantStatistics.STATUS_ORDER.WARNING.getValue();
        }
        return TenantStatistics.STATUS_ORDER.GOOD.getValue();
    }

    /**
     * The count of a count query; a query over an interface gives one count per entity class
     * implementing it, which are added up.
     */
    private static int count(Session session, String hql) {
        // A null count adds 0, and the per-class counts are summed as ints.
        return session.createQuery(hql, Long.class).getResultList().stream().mapToInt(n -> n == null ? 0 : n.intValue()).sum();
    }
}
