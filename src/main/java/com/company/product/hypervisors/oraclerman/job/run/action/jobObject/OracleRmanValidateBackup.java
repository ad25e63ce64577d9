/*
 * Runs as one action of an Oracle database recovery job, on the recovery info an earlier step left
 * in the object's action state. It sends two RMAN listings through the inherited execute helper
 * and parses each output with OracleRmanUtils in the database's timezone. The backup listing must
 * contain the chosen tag as an available entry. The incarnation listing must not show a current
 * incarnation whose reset SCN is above the backup's SCN. A listing command that fails goes through
 * toFailure, and any throwable is reported to alerter and returned as a retryable failure.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanBackupInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseIncarnation;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Checks, right before an Oracle database is restored, that the chosen backup can be restored: RMAN
 * still lists it as available, and it belongs to the database's current incarnation (a backup
 * taken before the last OPEN RESETLOGS cannot be recovered in place). Either failure ends the
 * object without retry.
 */
@Component(OracleRmanValidateBackup.BEAN_NAME)
@Scope("prototype")
public class OracleRmanValidateBackup extends AbstractOracleRmanAction {

    public static final String BEAN_NAME = "OracleRmanValidateBackup";

    /**
     * Only Oracle database recovery jobs are accepted; assertSupportedJob checks the job against
     * this set before anything else runs.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_ORACLE_DATABASE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            // The recovery info is looked up by its class. Null means no backup was chosen, and
            // the object fails without running any command.
            OracleRmanRecoveryInfo info = context.getActionState(OracleRmanRecoveryInfo.class);
            if (info == null) {
                return RunJobObjectActionResponse.failed("No backup was selected for the recovery").setCanRetry(false);
            }
            OracleRmanDatabase database = getDatabase(context);

            // The null last argument means no extra parameters are added to the RMAN command.
            ExecuteCommandResponse backups = execute(database, OracleRmanConstants.COMMAND_TYPE.RMAN, OracleRmanConstants.COMMAND.LIST_BACKUP, null);
            if (!backups.isSuccess()) {
                // A failed listing is reported with its command name and response, so the message
                // tells which listing broke.
                return toFailure(OracleRmanConstants.COMMAND.LIST_BACKUP, backups, true);
            }
            // One matching entry is enough, but the loop still visits every entry because |= does
            // not stop early. For example, "TAG1" AVAILABLE followed by "tag1" EXPIRED stays true.
            boolean listed = false;
            for (OracleRmanBackupInfo backup : OracleRmanUtils.extractSavepointList(backups.getOutput(), database.getTimezone())) {
                listed |= StringUtils.equalsIgnoreCase(backup.getName(), info.getBackupTag()) && backup.isAvailable();
            }
            if (!listed) {
                return RunJobObjectActionResponse.failed(Lang.get("oracle.rman.services.jobrunner.jo.action.recovery.backup.unavailable",
                        info.getBackupTag(), database.getName())).setCanRetry(false);
            }

            ExecuteCommandResponse incarnations = execute(database, OracleRmanConstants.COMMAND_TYPE.RMAN,
                    OracleRmanConstants.COMMAND.LIST_INCARNATION, null);
            if (!incarnations.isSuccess()) {
                return toFailure(OracleRmanConstants.COMMAND.LIST_INCARNATION, incarnations, true);
            }
            // Only the CURRENT incarnation is compared. If either SCN is null the check is skipped
            // and the backup passes. For example, backup SCN 1000 against reset SCN 1500 fails
            // because 1000 < 1500, while 2000 passes.
            for (OracleRmanDatabaseIncarnation incarnation : OracleRmanUtils.extractIncarnation(incarnations.getOutput(), database.getTimezone())) {
                if (incarnation.getStatus() == OracleRmanDatabaseIncarnation.STATUS.CURRENT && incarnation.getResetScn() != null
                        && info.getScn() != null && info.getScn() < incarnation.getResetScn()) {
                    return RunJobObjectActionResponse.failed(Lang.get("oracle.rman.services.jobrunner.jo.action.recovery.backup.incarnation",
                            info.getBackupTag(), incarnation.getIncKey())).setCanRetry(false);
                }
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
