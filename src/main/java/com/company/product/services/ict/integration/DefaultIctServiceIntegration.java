/*
 * Runs ICT over a whole job in two phases. Inside one gr.read block it reattaches the job and
 * collects modifications per source object, either for the job itself or for each site recovery
 * action. Outside that block it hands them to apply operations that it looks up by bean name. A
 * stop request ends collection early and skips applying, and validateSourceObject runs a single
 * check without applying anything.
 */
package com.company.product.services.ict.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * ICT for every hypervisor type that has no integration of its own. For each source object of
 * the job (or of each action of a site recovery job) it runs the hypervisor's collect operation
 * (the bean named "&lt;HvType&gt;CollectJobIctChangesOperation"; else the default one for backup
 * copies and tape restores of backups, and the generic one for everything else),
 * then hands the collected changes to the hypervisor's apply operation
 * ("&lt;HvType&gt;ApplyJobIctChangesOperation", else the generic one).
 */
@Service
public class DefaultIctServiceIntegration implements IctServiceIntegration {

    /**
     * Bean names are built from these suffixes; findByPrefix matches them ignoring case and
     * underscores, so the hypervisor part of a name need only match the HvType constant loosely.
     */
    private static final String COLLECT_SUFFIX = "CollectJobIctChangesOperation";
    private static final String APPLY_SUFFIX = "ApplyJobIctChangesOperation";
    private static final String DEFAULT_COLLECT_BEAN = "Default" + COLLECT_SUFFIX;
    private static final String GENERIC_COLLECT_BEAN = "Generic" + COLLECT_SUFFIX;
    private static final String GENERIC_APPLY_BEAN = "Generic" + APPLY_SUFFIX;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterIct")
    private Alerter alerter;

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        try {
            Job job = request.getJob();
            List<IctModificationItem> jobItems = new ArrayList<>();
            List<SiteRecoveryAction> actions = new ArrayList<>();
            List<List<IctModificationItem>> actionItems = new ArrayList<>();

            // Collection runs on the reattached job inside the read, and the lambda fills the
            // outer lists, which the apply phase uses after the read has ended.
            gr.read(() -> {
                Job localJob = gr.reattach(job);
                if (localJob.getType() == Job.TYPE.SITE_RECOVERY) {
                    for (SiteRecoveryAction action : localJob.getActions()) {
                        if (action.getObjects() == null || action.getObjects().isEmpty()) {
                            continue;
                        }
                        // actions and actionItems grow together, so index i of one belongs to
                        // index i of the other; an action with no objects is left out of both.
                        actions.add(action);
                        actionItems.add(collect(request, action, action.getObjects(), action.getHvType()));
                    }
                } else {
                    jobItems.addAll(collect(request, localJob, localJob.getObjects(), localJob.getHvType()));
                }
            });

            // Once stopped, nothing is applied, even what was already collected.
            if (request.isStopped()) {
                return;
            }
            AbstractApplyJobIctChangesOperation applyOperation = findApplyOperation(job.getHvType());
            // The operation for the job's own hypervisor type decides whether anything is applied;
            // without one the item count is only logged. Example: a site recovery job with actions
            // holding 1 and 3 items and no job items logs 4.
            if (applyOperation == null) {
                int count = jobItems.size() + actionItems.stream().mapToInt(List::size).sum();
                alerter.l7info(Options.prefixedBy(job), "services.ict.job.no.apply", job.getHvType(), count);
                return;
            }
            if (job.getType() == Job.TYPE.SITE_RECOVERY) {
                for (int i = 0; i < actions.size(); i++) {
                    // Each action is applied by the operation of its own hypervisor type; an
                    // action whose type has none is passed over silently.
                    AbstractApplyJobIctChangesOperation actionApplyOperation = findApplyOperation(actions.get(i).getHvType());
                    if (actionApplyOperation != null) {
                        actionApplyOperation.runOnSiteRecoveryAction(actions.get(i), request.getReason(), actionItems.get(i));
                    }
                }
            } else {
                applyOperation.run(job, request.getReason(), jobItems);
            }
        } catch (IctServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Runs the collect operation on each object; objects the operation does not handle (another
     * hypervisor's items, unsupported job types) are left out.
     */
    private List<IctModificationItem> collect(RunIctOnJobRequest request, Identifiable parent,
                                              List<? extends SourceObject> objects, CommonConstants.HvType hvType) {
        List<IctModificationItem> items = new ArrayList<>();
        // The parent is either the job or one of its site recovery actions; any other type fails
        // the cast.
        Job job = parent instanceof Job ? (Job) parent : ((SiteRecoveryAction) parent).getJob();
        AbstractCollectIctChangesOperation collectOperation = findCollectOperation(hvType, job.getType());
        // Without a collect operation or objects the result is an empty list, not null.
        if (collectOperation == null || objects == null) {
            return items;
        }
        // The loop walks a copy, so changes to the object list during the checks do not disturb
        // it.
        for (SourceObject sourceObject : new ArrayList<>(objects)) {
            // The stop flag is checked before each object; the items collected so far are still
            // returned.
            if (request.isStopped()) {
                break;
            }
            RunIctOnSourceObjectRequest objectRequest = new RunIctOnSourceObjectRequest()
                    .setSourceObject(sourceObject)
                    .setSourceObjectParent(parent)
                    .setReason(request.getReason())
                    .setActivity(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()));
            try {
                RunIctOnSourceObjectResponse response = collectOperation.checkSourceObjectForIct(objectRequest);
                // Only objects with modifications yield an item; the run and retry decisions of
                // the response are not kept here.
                if (!response.getModifications().isEmpty()) {
                    items.add(new IctModificationItem(sourceObject, parent, response.getModifications()));
                }
            } catch (Throwable t) {
                // A failing object is logged and the loop goes on with the next one.
                alerter.l7warn(Options.prefixedBy(job), "services.ict.so.check.failed", sourceObject.getSourceVid(), t.getMessage());
            }
        }
        return items;
    }

    @Override
    public void runIctOnMonitoring(RunIctOnMonitoringRequest request) {
        alerter.l7info("services.ict.monitoring.none", request.getHvType(), request.getReason());
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        Identifiable parent = request.getSourceObjectParent();
        // The parent may be a site recovery action, a source object or the job itself; any other
        // type fails the cast.
        Job job = parent instanceof SiteRecoveryAction action ? action.getJob()
                : parent instanceof SourceObject so ? so.getJob() : (Job) parent;
        // A site recovery action carries its own hypervisor type; every other parent uses the
        // job's.
        CommonConstants.HvType hvType = parent instanceof SiteRecoveryAction action ? action.getHvType() : job.getHvType();
        AbstractCollectIctChangesOperation collectOperation = findCollectOperation(hvType, job.getType());
        if (collectOperation == null) {
            // nothing can be checked: the object runs as it is
            return new RunIctOnSourceObjectResponse();
        }
        return collectOperation.checkSourceObjectForIct(request);
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        return false;
    }

    private AbstractCollectIctChangesOperation findCollectOperation(CommonConstants.HvType hvType, Job.TYPE jobType) {
        // Beans are looked up afresh on every call.
        Map<String, AbstractCollectIctChangesOperation> beans = applicationContext.getBeansOfType(AbstractCollectIctChangesOperation.class);
        // copies of backups and tape restores of backups work on backups, whatever the hypervisor
        if (jobType == Job.TYPE.BACKUP_COPY || jobType == Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE) {
            // These job types always take the Default bean and never fall back to the generic one,
            // so they get null if it is absent.
            return beans.get(DEFAULT_COLLECT_BEAN);
        }
        AbstractCollectIctChangesOperation found = findByPrefix(beans, hvType, COLLECT_SUFFIX);
        // When no bean matches the hypervisor type, the generic operation is used, or null if
        // there is no generic bean either.
        return found != null ? found : beans.get(GENERIC_COLLECT_BEAN);
    }

    private AbstractApplyJobIctChangesOperation findApplyOperation(CommonConstants.HvType hvType) {
        Map<String, AbstractApplyJobIctChangesOperation> beans = applicationContext.getBeansOfType(AbstractApplyJobIctChangesOperation.class);
        AbstractApplyJobIctChangesOperation found = findByPrefix(beans, hvType, APPLY_SUFFIX);
        return found != null ? found : beans.get(GENERIC_APPLY_BEAN);
    }

    /**
     * The bean named after the hypervisor type (case and underscores ignored), e.g.
     * "OracleRmanApplyJobIctChangesOperation" for ORACLERMAN.
     */
    private static <T> T findByPrefix(Map<String, T> beans, CommonConstants.HvType hvType, String suffix) {
        // With no type nothing matches, and the callers fall back to the generic bean.
        if (hvType == null) {
            return null;
        }
        // Example: for a constant FOO_BAR and the apply suffix, the wanted name is
        // foobarapplyjobictchangesoperation, which a bean named FooBarApplyJobIctChangesOperation
        // or Foo_BarApplyJobIctChangesOperation matches.
        String wanted = (hvType.name().replace("_", "") + suffix).toLowerCase();
        // If several bean names normalise to the same string, the first one in the map's order is
        // returned.
        for (Map.Entry<String, T> entry : beans.entrySet()) {
            if (entry.getKey().replace("_", "").toLowerCase().equals(wanted)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
