package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.OracleRmanDiscoveryService;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Backs up an Oracle database with RMAN on its host: the whole database, under a tag of the
 * product (NBR_ and the time of the run), so the backup is listed as a savepoint of the database;
 * then, as the job's archived log settings say, its archived logs are backed up and removed. RMAN
 * keeps the backup where the database's RMAN configuration puts it. After the backup the database
 * is read again, which records the new savepoint; a backup RMAN does not list then fails the
 * object. A database in NOARCHIVELOG mode cannot be backed up online and fails without retry.
 * Nothing stays open for the post run.
 */
@Component(OracleRmanBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class OracleRmanBackupDataCopy extends AbstractOracleRmanAction implements SupportsPostJoRun {

    public static final String BEAN_NAME = "OracleRmanBackupDataCopy";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    private static final String TAG_PREFIX = "NBR_";

    @Autowired
    private OracleRmanDiscoveryService oracleRmanDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            OracleRmanDatabase database = getDatabase(context);
            String tag = TAG_PREFIX + DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss").print(DatetimeUtils.getCurrentDatetime());

            ExecuteCommandResponse response = OracleRmanUtils.analyzeBackupResponse(
                    execute(database, OracleRmanConstants.COMMAND_TYPE.RMAN, OracleRmanConstants.COMMAND.BACKUP_DATABASE,
                            CollectionUtils.arl("'" + tag + "'")), tag);
            if (!response.isSuccess()) {
                String reason = OracleRmanUtils.getErrorReason(response.getOutput());
                // an online backup needs ARCHIVELOG mode; retrying does not help
                boolean canRetry = !OracleRmanUtils.isBackupArchiveLogFailedReason(reason);
                return toFailure(OracleRmanConstants.COMMAND.BACKUP_DATABASE, response, canRetry);
            }
            // the job's archived log settings: the logs are backed up, then removed from the database host
            JobOptions options = context.getJob().getJobOptions();
            List<OracleRmanConstants.COMMAND> logCommands = new ArrayList<>();
            if (options.isArchivedLogBackupMode()) {
                logCommands.add(OracleRmanConstants.COMMAND.BACKUP_ARCHIVELOG);
            }
            if (options.isArchivedLogTruncationMode()) {
                logCommands.add(OracleRmanConstants.COMMAND.DELETE_ARCHIVELOG);
            }
            for (OracleRmanConstants.COMMAND command : logCommands) {
                ExecuteCommandResponse logs = execute(database, OracleRmanConstants.COMMAND_TYPE.RMAN, command, null);
                if (!logs.isSuccess()) {
                    // an archived log that cannot be archived fails it again on a retry
                    String reason = OracleRmanUtils.getErrorReason(logs.getOutput());
                    return toFailure(command, logs, !OracleRmanUtils.isBackupArchiveLogFailedReason(reason));
                }
            }

            database = oracleRmanDiscoveryService.refresh(database);
            OracleRmanDatabaseSavepoint savepoint = findSavepoint(database, tag);
            if (savepoint == null) {
                return RunJobObjectActionResponse.failed(Lang.get("oracle.rman.services.jobrunner.jo.action.backup.not.listed", tag,
                        database.getName())).setCanRetry(true);
            }
            alerter.info("Oracle database " + database.getName() + " backed up as " + tag + " (" + InventoryTypeService.toVid(savepoint) + ")");
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    private OracleRmanDatabaseSavepoint findSavepoint(OracleRmanDatabase database, String tag) throws Exception {
        return gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                OracleRmanDatabase local = gr.reattach(database);
                if (local.getSavepoints() != null) {
                    for (OracleRmanDatabaseSavepoint savepoint : local.getSavepoints()) {
                        if (StringUtils.equalsIgnoreCase(savepoint.getName(), tag)) {
                            return (T) savepoint;
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * RMAN leaves nothing open once the script ended.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        return RunJobObjectActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }
}
