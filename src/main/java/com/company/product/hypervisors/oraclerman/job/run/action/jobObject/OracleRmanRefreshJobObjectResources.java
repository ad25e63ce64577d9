package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.hypervisors.oraclerman.discovery.core.OracleRmanDiscoveryService;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Reads the Oracle database of a backup or recovery job object afresh from its host before the job
 * works on it: its state, size and log mode, and the backups RMAN lists for it (the savepoints). A
 * database the product cannot log in to fails the object without retry; other errors may be
 * retried, except before a recovery, which goes on from the backups the inventory knows.
 */
@Component(OracleRmanRefreshJobObjectResources.BEAN_NAME)
@Scope("prototype")
public class OracleRmanRefreshJobObjectResources extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "OracleRmanRefreshJobObjectResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.RECOVERY_ORACLE_DATABASE);

    @Autowired
    private OracleRmanDiscoveryService oracleRmanDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            OracleRmanDatabase database = com.company.product.services.inventory.core.InventoryUtils.getExisting(gr,
                    context.getSourceObject().getSourceVid());
            try {
                database = oracleRmanDiscoveryService.refresh(database);
            } catch (Exception e) {
                alerter.error(e);
                Throwable cause = Utils.getRootCause(e);
                boolean login = cause instanceof com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseLoginException;
                if (!login && context.getJob().getType() == Job.TYPE.RECOVERY_ORACLE_DATABASE) {
                    // a database to recover may well be unreadable; the recovery works from its backups
                    alerter.warn("Oracle database {0} could not be read before its recovery: {1}", database.getName(),
                            Utils.getDescription(cause));
                    return RunJobObjectActionResponse.succeeded();
                }
                return RunJobObjectActionResponse.failed(Lang.get("oracle.rman.error.refresh.database", database.getName(),
                        Utils.getDescription(cause))).setCanRetry(!login);
            }
            alerter.info("Oracle database " + database.getName() + " refreshed: " + database.getState());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }
}
