/*
 * Manages transporter pools. Create and update first require a non-blank trimmed name that no
 * other pool holds. Remove first asks canRemove whether any job uses the pool. canSave reports,
 * for each host the pool would lose, which of the pool's jobs the load manager lists as assigned
 * to that host. The jobs using a pool are found in two steps: first the JobOptions pointing at the
 * pool, then the jobs holding those options. Failures reach callers as
 * TransporterPoolServiceException, carrying either its own message or a wrapped Throwable.
 */
package com.company.product.services.transporterPool.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.call.CreateTransporterPoolRequest;
import com.company.product.services.transporterPool.core.call.UpdateTransporterPoolRequest;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transporter pools: named groups of transporters a job can use instead of single transporters. A pool used by a
 * job cannot be removed, and a transporter cannot leave a pool while a job of that pool holds load on it.
 */
@Service
public class TransporterPoolService {

    @Autowired
    private GenericResolver gr;

    /**
     * Receives one l7info notice after each successful create, update and remove, with the pool
     * name as its argument.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Used only by canSave, for the ids of the jobs assigned to each leaving host.
     */
    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

    /**
     * Never returns null: a missing id ends in an exception whose message carries the id, which
     * update and canSave rely on.
     */
    public TransporterPool load(Long id) throws TransporterPoolServiceException {
        TransporterPool pool = gr.get(TransporterPool.class, id);
        if (pool == null) {
            throw new TransporterPoolServiceException(Lang.get("services.transporter.pool.not.found", String.valueOf(id)));
        }
        return pool;
    }

    public TransporterPool create(CreateTransporterPoolRequest request) throws TransporterPoolServiceException {
        // Called before the try block, so a blank or duplicate name reaches the caller with its
        // own message instead of as a wrapped Throwable.
        assertUniqueName(null, request.getName());
        try {
            TransporterPool pool = new TransporterPool()
                    .setName(request.getName().trim())
                    .setDescription(request.getDescription())
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            pool = gr.save(pool);
            alerter.l7info("services.transporter.pool.created", pool.getName());
            return pool;
        } catch (Throwable t) {
            throw new TransporterPoolServiceException(t);
        }
    }

    public TransporterPool update(UpdateTransporterPoolRequest request) throws TransporterPoolServiceException {
        TransporterPool pool = load(request.getId());
        // Passing this pool's id lets the pool keep its current name; only another pool with the
        // same trimmed name is a clash.
        assertUniqueName(pool.getId(), request.getName());
        try {
            pool.setName(request.getName().trim())
                    .setDescription(request.getDescription())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            pool = gr.save(pool);
            alerter.l7info("services.transporter.pool.updated", pool.getName());
            return pool;
        } catch (Throwable t) {
            throw new TransporterPoolServiceException(t);
        }
    }

    /**
     * Removes the pool after its transporters left it. Refused while a job uses the pool.
     */
    public void remove(TransporterPool pool) throws TransporterPoolServiceException {
        if (pool == null) {
            throw new TransporterPoolServiceException(Lang.get("common.no.item"));
        }
        OperationCheckResponse check = canRemove(pool);
        // Any job using the pool blocks removal; the message names only the pool, not the jobs.
        if (!check.isCanProceed()) {
            throw new TransporterPoolServiceException(Lang.get("services.transporter.pool.in.use", pool.getName()));
        }
        try {
            // Hosts are unlinked before the pool is removed, because each host holds the reference
            // to its pool and the pool lists none.
            gr.write(() -> {
                for (TransporterHost th : gr.getMultipleByAttribute(TransporterHost.class, null, "transporterPool", pool)) {
                    th.setTransporterPool(null);
                    gr.save(th);
                }
                gr.remove(gr.get(TransporterPool.class, pool.getId()));
            });
            alerter.l7info("services.transporter.pool.removed", pool.getName());
        } catch (Throwable t) {
            throw new TransporterPoolServiceException(t);
        }
    }

    /**
     * Blocking items: the jobs set to use the pool.
     */
    @Transactional(readOnly = true)
    public OperationCheckResponse canRemove(TransporterPool pool) throws TransporterPoolServiceException {
        try {
            // The blocking items are the jobs themselves, and jobs.isEmpty() is the third
            // argument, so remove accepts only a pool that no JobOptions points at.
            List<Job> jobs = getJobsUsingPool(pool);
            return new OperationCheckResponse(jobs, null, jobs.isEmpty());
        } catch (Throwable t) {
            throw new TransporterPoolServiceException(t);
        }
    }

    /**
     * One response per transporter that the save would take out of the pool: it is blocked by the jobs of the pool
     * that hold load on it now.
     *
     * @param poolId                   the pool being saved, null for a new pool (nothing leaves it)
     * @param newTransportersInThePool ids of the transporters the pool is to hold
     */
    @Transactional(readOnly = true)
    public List<OperationCheckResponse> canSave(Long poolId, Collection<Long> newTransportersInThePool) throws TransporterPoolServiceException {
        List<OperationCheckResponse> responses = new ArrayList<>();
        // A new pool has no hosts yet, so nothing can leave it and the list is empty.
        if (poolId == null) {
            return responses;
        }
        try {
            TransporterPool pool = load(poolId);
            // Ids are normalized into Long through their text form and nulls are skipped; for
            // example, [3, null, 7] gives keep = {3, 7}.
            Set<Long> keep = new HashSet<>();
            if (newTransportersInThePool != null) {
                for (Object id : newTransportersInThePool) {
                    if (id != null) {
                        keep.add(Long.valueOf(String.valueOf(id)));
                    }
                }
            }
            List<Job> poolJobs = getJobsUsingPool(pool);
            for (TransporterHost th : gr.getMultipleByAttribute(TransporterHost.class, null, "transporterPool", pool)) {
                if (keep.contains(th.getId())) {
                    continue;
                }
                List<Long> busyJobIds = transporterLoadManagerService.getAssignedJobs(th);
                List<Identifiable> blocking = new ArrayList<>();
                for (Job job : poolJobs) {
                    // Example: the pool has hosts 3, 5 and 7, and keep = {3, 7}. Host 5 has
                    // assigned jobs [10, 12] and the pool's jobs are 10 and 11, so host 5's
                    // response lists job 10 and passes false as the third argument. A null list of
                    // assigned jobs blocks nothing.
                    if (busyJobIds != null && busyJobIds.contains(job.getId())) {
                        blocking.add(job);
                    }
                }
                responses.add(new OperationCheckResponse(blocking, null, blocking.isEmpty()).setCheckedItem(th));
            }
            return responses;
        } catch (TransporterPoolServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterPoolServiceException(t);
        }
    }

    /**
     * A null limit or a null count means no limit; otherwise the count must stay below the limit,
     * so maxCount 5 allows currentCount 4 and refuses 5.
     */
    public void assertCanAddMore(Integer maxCount, Integer currentCount) throws TransporterPoolServiceException {
        if (maxCount != null && currentCount != null && currentCount >= maxCount) {
            throw new TransporterPoolServiceException(Lang.get("services.transporter.pool.limit.reached", maxCount));
        }
    }

    /**
     * Two steps: every JobOptions whose transporterPool is this pool, then every Job whose
     * jobOptions is one of those; the result is empty when no options point at the pool.
     */
    private List<Job> getJobsUsingPool(TransporterPool pool) {
        List<Job> jobs = new ArrayList<>();
        for (JobOptions options : gr.getMultipleByAttribute(JobOptions.class, null, "transporterPool", pool)) {
            jobs.addAll(gr.getMultipleByAttribute(Job.class, null, "jobOptions", options));
        }
        return jobs;
    }

    private void assertUniqueName(Long id, String name) throws TransporterPoolServiceException {
        // Blank covers null, empty and whitespace-only names, so the trim calls in create and
        // update never see null.
        if (StringUtils.isBlank(name)) {
            throw new TransporterPoolServiceException(Lang.get("common.error.empty.value", "name"));
        }
        for (TransporterPool other : gr.getMultipleByAttribute(TransporterPool.class, null, "name", name.trim())) {
            // With id null, as create passes it, any stored pool already holding the trimmed name
            // is a clash; the message shows the name as given, untrimmed.
            if (!Objects.equals(other.getId(), id)) {
                throw new TransporterPoolServiceException(Lang.get("services.transporter.pool.name.exists", name));
            }
        }
    }
}
