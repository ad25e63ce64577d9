/*
 * Runs a log-truncation script on a guest machine and turns its outcome into a boolean result and
 * job alarms. truncate sets up the script executor for the guest, creates a working folder there
 * and hands off to truncateAction. truncateAction uploads three scripts, runs the batch file,
 * streams the guest log into the log-truncation alerter and judges the exit code and log size.
 * Failed outcomes go through processLogTruncationScriptExitCode, which maps known exit codes to
 * warning alarms. The working folder is removed and progress is set to 100 whatever the outcome.
 */
package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError104;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance, so the executor initialised in
 * truncate is not shared with another run through this bean.
 */
@Component
@Scope("prototype")
public class SqlLogTruncationService {

    @Autowired
    @Qualifier("GeneralScriptExecution")
    private ScriptExecution scriptExecution;

    @Autowired
    @Qualifier("AlerterLogTruncation")
    private Alerter alerterSql;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Classpath folder holding the bundled scripts that are copied to the guest.
     */
    private static final String SQL_RESOURCE_BASE_FOLDER = "scripting/sql/";

    private static final String TRUNCATE_SCRIPT_RESOURCE = SQL_RESOURCE_BASE_FOLDER + "truncate.ps1";
    private static final String TRUNCATE32_SCRIPT_RESOURCE = SQL_RESOURCE_BASE_FOLDER + "truncate32bit.ps1";
    private static final String TRUNCATE_BAT_RESOURCE = SQL_RESOURCE_BASE_FOLDER + "truncate.bat";

    /**
     * Guest-side paths. Every uploaded file and the log sit under TRUNCATION_BASE_FOLDER, which
     * truncate creates first and deletes at the end.
     */
    private static final String TRUNCATION_BASE_FOLDER = "c:\\sample_sql\\";
    private static final String TRUNCATE_BAT = "c:\\sample_sql\\truncate.bat";
    private static final String TRUNCATE_SCRIPT = "c:\\sample_sql\\truncate.ps1";
    private static final String TRUNCATE32_SCRIPT = "c:\\sample_sql\\truncate32bit.ps1";
    private static final String TRUNCATE_LOG = "c:\\sample_sql\\truncate.log";

    /**
     * Resolved once, when the class is initialised, and used as the action name in every alarm and
     * in exception processing.
     */
    private static final String ACTION_NAME = Lang.get("services.job.scripting.sql.title");

    /**
     * Returns true only when the script exits with 0 and leaves a non-empty log. Any exception,
     * including one rethrown from the log download, is passed to processException and turns into
     * false instead of propagating.
     */
    public boolean truncate(final Identifiable vmInfo, final Identifiable credential, final ProgressListener pl, JobObjectRunContext jobObjectRunContext) throws Exception {
        try {
            alerter.l7info("services.job.scripting.sql.run.truncation", vmInfo.getName());
            // init comes before every other executor call, because createFolder, uploadFile and
            // the later calls all rely on the guest and context it was given.
            scriptExecution.init(vmInfo, jobObjectRunContext);
            scriptExecution.createFolder(vmInfo, credential, TRUNCATION_BASE_FOLDER);
            return truncateAction(vmInfo, credential, pl);
        } catch (Exception e) {
            scriptExecution.processException(vmInfo, e, ACTION_NAME);
            return false;
        } finally {
            // Cleanup failures are swallowed so that they cannot replace the result or an
            // exception from the try block.
            try {
                scriptExecution.deleteFolder(vmInfo, credential, TRUNCATION_BASE_FOLDER);
            } catch (Exception e) {
                // ignore
            }
            // Progress always ends at 100, on success, failure or exception alike.
            pl.report(100);
        }
    }

    private boolean truncateAction(final Identifiable vmInfo, final Identifiable credential, final ProgressListener pl) throws Exception {

        // Each resource stream is closed right after its upload. All three files must be present
        // before the batch file starts.
        try (InputStream stream = StreamUtils.getResourceAsStream(TRUNCATE_SCRIPT_RESOURCE)) {
            scriptExecution.uploadFile(vmInfo, credential, stream, TRUNCATE_SCRIPT);
        }

        try (InputStream stream = StreamUtils.getResourceAsStream(TRUNCATE32_SCRIPT_RESOURCE)) {
            scriptExecution.uploadFile(vmInfo, credential, stream, TRUNCATE32_SCRIPT);
        }

        try (InputStream stream = StreamUtils.getResourceAsStream(TRUNCATE_BAT_RESOURCE)) {
            scriptExecution.uploadFile(vmInfo, credential, stream, TRUNCATE_BAT);
        }

        // The batch file runs with an empty argument string, and the progress listener is
        // forwarded. The exit code may be null, so each later check tests for null before
        // comparing.
        Integer exitCode = scriptExecution.startProgramInGuest(vmInfo, credential, TRUNCATE_BAT, "", pl);

        // Getting log files
        int logsLength = 0;
        // A failure while downloading the log is passed on when the exit code is 0, so its cause
        // is reported. Otherwise it is ignored, logsLength stays 0 and the exit code is reported.
        try (OutputStream os = alerterSql.getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
            logsLength = scriptExecution.downloadFileToStream(vmInfo, credential, TRUNCATE_LOG, os);
        } catch (Throwable th) {
            if (exitCode != null && exitCode == 0) {
                throw th;
            }
        }
        // Written on both paths, so the exit code and log length are recorded even when the run
        // counts as a failure.
        alerterSql.l7info("services.job.scripting.sql.truncation", exitCode, logsLength);

        // Example: exit code 0 with a 0-byte log is not a success. It reaches case 0 below and
        // raises the free-space warning.
        if (exitCode != null && exitCode == 0 && logsLength != 0) {
            return true;
        } else {
            processLogTruncationScriptExitCode(exitCode, vmInfo, logsLength);
            return false;
        }
    }

    /**
     * Raises at most one warning, based on exitCode and logsLength. Codes without a case (for
     * example 1, 9 or 11) raise nothing, yet truncateAction still returns false for them.
     */
    private void processLogTruncationScriptExitCode(Integer exitCode, Identifiable vmInfo, int logsLength) {
        String vmName = vmInfo.getName();

        // A null exit code is treated as 0. Example: null with logsLength 0 gives the free-space
        // warning, while null with a non-empty log gives no alarm at all.
        if (exitCode == null) {
            exitCode = 0;
        }

        switch (exitCode) {
            case 0:
                if (logsLength == 0) {
                    // Only this case is raised under the JOB source. Every other case uses
                    // JOB_EXECUTION.
                    alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.free.space")));
                }
                break;
            case 2:
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.sqlserver.not.found")));
                break;
            case 3:
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.connection")));
                break;
            case 4:
                // Codes 4, 6 and 8 use EventError104, while 2, 3, 5, 7 and 10 use EventError105,
                // each with its own reason key.
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError104(ACTION_NAME, vmName, Lang.get("notification.error104.reason.connection")));
                break;
            case 5:
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.sql.version")));
                break;
            case 6:
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError104(ACTION_NAME, vmName, Lang.get("notification.error104.reason.sql.version")));
                break;
            case 7:
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.sql.permission")));
                break;
            case 8:
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError104(ACTION_NAME, vmName, Lang.get("notification.error104.reason.sql.permission")));
                break;
            case 10:
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(ACTION_NAME, vmName, Lang.get("notification.error105.reason.powershell.version")));
                break;
            default:
                break;
        }
    }


}
