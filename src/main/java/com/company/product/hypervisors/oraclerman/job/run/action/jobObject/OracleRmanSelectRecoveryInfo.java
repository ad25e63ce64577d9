/*
 * Runs in two phases. First, a read closure on gr picks the savepoint and copies its id, tag, key
 * and SCN into a new OracleRmanRecoveryInfo. Then RMAN lists the control file backups,
 * selectControlFile picks one, and its trimmed piece completes the info before addActionState
 * stores it. OracleRmanRecoveryDataCopy reads that state by class and fails without it, so this
 * step has to run first for the same job object.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanBackupInfo;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Chooses what the recovery of an Oracle database restores: the savepoint the job object names, or
 * the database's latest one, and the control file backup that belongs to it (the first one RMAN
 * took at or after the backup's SCN, else the latest). The choice is kept in the job object's
 * context as {@link OracleRmanRecoveryInfo}. Without a savepoint, or without a control file
 * backup, the object fails without retry.
 */
@Component(OracleRmanSelectRecoveryInfo.BEAN_NAME)
@Scope("prototype")
public class OracleRmanSelectRecoveryInfo extends AbstractOracleRmanAction {

    public static final String BEAN_NAME = "OracleRmanSelectRecoveryInfo";

    /**
     * Only recovery jobs pass assertSupportedJob; any other type throws into the outer catch as a
     * retryable failure.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_ORACLE_DATABASE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            final SourceObject sourceObject = context.getSourceObject();
            OracleRmanRecoveryInfo info = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    SourceObject local = gr.reattach(sourceObject);
                    OracleRmanDatabase database = InventoryUtils.getExisting(gr, local.getSourceVid());
                    // A job object without a savepoint vid falls back to the database's last
                    // savepoint. A vid that resolves to anything other than an
                    // OracleRmanDatabaseSavepoint, or to null, gives a null savepoint, which fails
                    // below the same way as having no savepoint.
                    OracleRmanDatabaseSavepoint savepoint = local.getSavepointVid() == null ? database.getLastSavepoint()
                            : InventoryUtils.get(gr, local.getSavepointVid()) instanceof OracleRmanDatabaseSavepoint sp ? sp : null;
                    // The closure returns null instead of throwing, so the caller can name the
                    // database in a non-retryable failure.
                    return (T) (savepoint == null ? null : new OracleRmanRecoveryInfo()
                            .setSavepointId(savepoint.getId())
                            .setBackupTag(savepoint.getName())
                            .setBackupKey(savepoint.getKey())
                            .setScn(savepoint.getScn()));
                }
            });
            // The database is read outside the closure, because both the failure message and the
            // RMAN command need it.
            OracleRmanDatabase database = getDatabase(context);
            if (info == null) {
                return RunJobObjectActionResponse.failed(Lang.get("oracle.rman.services.jobrunner.jo.action.recovery.no.savepoint",
                        database.getName())).setCanRetry(false);
            }

            ExecuteCommandResponse response = execute(database, OracleRmanConstants.COMMAND_TYPE.RMAN,
                    OracleRmanConstants.COMMAND.LIST_BACKUP_CONTROLFILE, null);
            if (!response.isSuccess()) {
                // A failed listing may be retried, unlike a missing savepoint or a missing control
                // file below.
                return toFailure(OracleRmanConstants.COMMAND.LIST_BACKUP_CONTROLFILE, response, true);
            }
            // The database's timezone is passed to the parser together with the raw RMAN output.
            OracleRmanBackupInfo controlFile = selectControlFile(
                    OracleRmanUtils.extractBackupControlFile(response.getOutput(), database.getTimezone()), info.getScn());
            // A chosen entry without a backup piece counts as no control file, because the
            // recovery restores the control file by that piece name.
            if (controlFile == null || controlFile.getBackupPiece() == null) {
                return RunJobObjectActionResponse.failed(Lang.get("oracle.rman.services.jobrunner.jo.action.recovery.no.controlfile",
                        info.getBackupTag())).setCanRetry(false);
            }
            // The piece is trimmed because the data copy step quotes it into the RMAN script
            // exactly as stored.
            info.setControlFilePiece(controlFile.getBackupPiece().trim());
            context.addActionState(info);
            alerter.info("Oracle recovery of " + database.getName() + ": " + info);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * The available control file backup with the smallest SCN not below the backup's, else the one
     * with the highest SCN.
     */
    static OracleRmanBackupInfo selectControlFile(List<OracleRmanBackupInfo> controlFiles, Long scn) {
        OracleRmanBackupInfo atOrAfter = null;
        OracleRmanBackupInfo latest = null;
        for (OracleRmanBackupInfo cf : controlFiles) {
            // Unavailable entries and entries without an SCN take part in neither choice, so an
            // empty or fully skipped list returns null.
            if (!cf.isAvailable() || cf.getScn() == null) {
                continue;
            }
            // Strict comparisons keep the first of equal SCNs in list order, both here and in the
            // at-or-after choice.
            if (latest == null || cf.getScn() > latest.getScn()) {
                latest = cf;
            }
            // For example, a backup SCN of 1000 with control files at 900, 1005 and 1200 picks
            // 1005. With only 900 and 950, none is at or after 1000, so 950, the latest, is
            // returned. A null backup SCN skips this branch entirely, leaving only the latest.
            if (scn != null && cf.getScn() >= scn && (atOrAfter == null || cf.getScn() < atOrAfter.getScn())) {
                atOrAfter = cf;
            }
        }
        return atOrAfter != null ? atOrAfter : latest;
    }
}
