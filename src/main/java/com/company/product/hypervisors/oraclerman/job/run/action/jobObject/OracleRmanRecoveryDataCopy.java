/*
 * Runs a chain of checked steps through execute from AbstractOracleRmanAction, all sharing one
 * response variable. The OracleRmanRecoveryInfo that OracleRmanSelectRecoveryInfo stored in the
 * context supplies the control file piece. Restore and recover then run in a fixed order, a
 * SQL*Plus query compares SCNs, and only after that does RESETLOGS open the database. Each failure
 * returns at once, so no later step runs after a failed one. Only a failed control file restore is
 * marked retryable.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.OracleRmanDiscoveryService;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanControlFileInfo;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Recovers an Oracle database in place from the backup OracleRmanSelectRecoveryInfo chose: RMAN
 * restores the control file from its backup piece, restores the data files and recovers them with
 * the archived logs; when every data file header agrees with the control file the database is
 * opened with RESETLOGS and read again. A step that fails stops the recovery there.
 */
@Component(OracleRmanRecoveryDataCopy.BEAN_NAME)
@Scope("prototype")
public class OracleRmanRecoveryDataCopy extends AbstractOracleRmanAction implements SupportsPostJoRun {

    public static final String BEAN_NAME = "OracleRmanRecoveryDataCopy";

    /**
     * assertSupportedJob checks the job against this set before any command reaches the host.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_ORACLE_DATABASE);

    @Autowired
    private OracleRmanDiscoveryService oracleRmanDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            // The state is looked up by its class. If OracleRmanSelectRecoveryInfo did not store
            // one, nothing is restored and the object fails before any command runs.
            OracleRmanRecoveryInfo info = context.getActionState(OracleRmanRecoveryInfo.class);
            if (info == null) {
                return RunJobObjectActionResponse.failed("No backup was selected for the recovery").setCanRetry(false);
            }
            OracleRmanDatabase database = getDatabase(context);

            // The piece name is wrapped in single quotes as the single script parameter; for
            // example, a piece /u01/bkp/cf1 is passed as '/u01/bkp/cf1'.
            ExecuteCommandResponse response = execute(database, OracleRmanConstants.COMMAND_TYPE.RMAN,
                    OracleRmanConstants.COMMAND.RESTORE_CONTROLFILE, CollectionUtils.arl("'" + info.getControlFilePiece() + "'"));
            if (!response.isSuccess()) {
                // This step is retryable, unlike every step after it, because it is the first
                // command run.
                return toFailure(OracleRmanConstants.COMMAND.RESTORE_CONTROLFILE, response, true);
            }
            // The list fixes the order, so restore must succeed before recover runs. The first
            // failure returns without retry.
            for (OracleRmanConstants.COMMAND command : CollectionUtils.arl(OracleRmanConstants.COMMAND.RESTORE_DATABASE,
                    OracleRmanConstants.COMMAND.RECOVER_DATABASE)) {
                response = execute(database, OracleRmanConstants.COMMAND_TYPE.RMAN, command, null);
                if (!response.isSuccess()) {
                    return toFailure(command, response, false);
                }
            }

            // This check runs through SQL*Plus instead of RMAN. Its output is parsed into one
            // entry per file, holding the SCN the control file records and the SCN in the data
            // file header.
            response = execute(database, OracleRmanConstants.COMMAND_TYPE.SQLPLUS, OracleRmanConstants.COMMAND.CHECK_CONTROLFILE, null);
            if (!response.isSuccess()) {
                return toFailure(OracleRmanConstants.COMMAND.CHECK_CONTROLFILE, response, false);
            }
            List<OracleRmanControlFileInfo> files = OracleRmanUtils.extractControlFileInfo(response.getOutput());
            for (OracleRmanControlFileInfo file : files) {
                // Objects.equals treats two nulls as equal, so a file with both SCNs missing
                // passes, while one null and one value fails. For example, a control file SCN of
                // 5000 against a header SCN of 4990 stops the recovery before the open. An empty
                // list passes straight through to the open.
                if (!Objects.equals(file.getControlFileScn(), file.getDataFileScn())) {
                    return RunJobObjectActionResponse.failed(Lang.get("oracle.rman.services.jobrunner.jo.action.recovery.inconsistent",
                            file.getFile(), file.getControlFileScn(), file.getDataFileScn())).setCanRetry(false);
                }
            }

            // RESETLOGS is reached only after every listed file matched.
            response = execute(database, OracleRmanConstants.COMMAND_TYPE.RMAN, OracleRmanConstants.COMMAND.OPEN_RESETLOGS, null);
            if (!response.isSuccess()) {
                return toFailure(OracleRmanConstants.COMMAND.OPEN_RESETLOGS, response, false);
            }
            // Refresh errors are caught here so they do not reach the outer catch, which would
            // turn a finished recovery into a failure.
            try {
                oracleRmanDiscoveryService.refresh(database);
            } catch (Exception e) {
                // the database is recovered; the next discovery reads it
                alerter.warn(e);
            }
            // The log uses the name of the database read before the refresh.
            alerter.info("Oracle database " + database.getName() + " recovered from " + info.getBackupTag());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Any other throwable, including an unsupported job type or a missing database, fails
            // the object without retry.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * RMAN leaves nothing open once the scripts ended.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        return RunJobObjectActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Same weight as the backup data copy step, compared with 2 for the refresh step.
        return 100;
    }
}
