/*
 * Runs SQL Server browsing and item-recovery scripts on a Windows host. It copies batch and
 * PowerShell scripts from the classpath into a folder on the host's C$ share over SMB, runs the
 * batch through the Windows agent, and reads the script logs back. Instance, database and table
 * listing, and database and table recovery or export, all pass through executeScript, which clears
 * the folder afterwards. Exit codes become exceptions for browsing calls and RecoveryResponse
 * reasons for recovery calls, and transient failures are retried. The AgentSessionContext carries
 * state between calls: discovered instances, cached DatabaseInfo per path, and an abandoned-script
 * flag that halts further items and keeps the folder.
 */
package com.company.product.services.rts.mssql.core;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.services.agent.AgentService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFileRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.DatabaseInfoResult;
import com.company.product.services.rts.rts.core.call.ListItemsResult;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DatabaseInfo;
import com.company.product.services.rts.util.ExecuteScriptResponse;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup its own instance, and with it its own deploymentService,
 * since that field is built with new rather than injected.
 */
@Component
@Scope("prototype")
public class SqlRecoveryService {

    /**
     * Used only by getCredential, to load a stored credential by id when the request carries the
     * placeholder password.
     */
    @Autowired
    protected GenericResolver gr;

    /**
     * Receives progress messages, warnings and every caught Throwable. Most failures in this class
     * are logged here before being rethrown or folded into a RecoveryResponse.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    /**
     * Runs the uploaded batch file on the target host and reports exit code, delivery state and
     * wait timeout.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    /**
     * Handles every SMB operation here: creating and deleting the script folder, uploading
     * scripts, writing the parameter and stop files, and downloading logs.
     */
    private SmbDeploymentService deploymentService = new SmbDeploymentServiceImpl();

    /**
     * Returned by listInstances outside production mode, after a 300 ms pause, so no host is
     * contacted.
     */
    private static final String[] EMULATED_INSTANCES = new String[] {"SQL2008", "SQL2008R2", "SQL2012", "SQL2014", "SQL2016", "SQL2017"};

    /**
     * Counts total attempts, including the first. Three attempts mean at most two waits of
     * RETRY_DELAY.
     */
    private final int MAX_RETRY_COUNT = 3;
    /**
     * Milliseconds between attempts, so two retries add up to 120 s of waiting.
     */
    private final int RETRY_DELAY = 60000;

    /**
     * Written into the script folder when sendParametersViaFile is set, one parameter per line.
     */
    private static final String PARAMS = "params.txt";

    /**
     * Classpath prefix. Each script file name is appended to it to open the resource that gets
     * uploaded.
     */
    private static final String RESOURCE_FOLDER = "scripting/olr/sql/";
    /**
     * MessageFormat pattern where {0} is the host name. Every upload, download and delete targets
     * this share folder.
     */
    private static final String SMB_FOLDER = "smb://{0}/C$/acme_sql/";
    /**
     * Local path of the same folder on the host, as seen through the C$ administrative share. It
     * prefixes the batch name in the command the agent runs.
     */
    private static final String SCRIPT_FOLDER = "c:/acme_sql/";

    /**
     * Instance listing has one batch for both bitnesses. Its two logs are read as the 64-bit and
     * 32-bit instance lists.
     */
    private static final String LIST_INSTANCES_BAT = "listinstances.bat";
    private static final String LIST_INSTANCES_PS1 = "listinstances.ps1";
    private static final String LIST_INSTANCES_LOG = "listinstances.log";
    private static final String LIST_INSTANCES32_LOG = "listinstances32.log";

    /**
     * Each remaining operation has a 64-bit and a 32-bit batch, chosen by
     * context.is32BitInstance(). Both share one PowerShell script and one log name.
     */
    private static final String LIST_DATABASES_BAT = "listdatabases.bat";
    private static final String LIST_DATABASES32_BAT = "listdatabases32.bat";
    private static final String LIST_DATABASES_PS1 = "listdatabases.ps1";
    private static final String LIST_DATABASES_LOG = "listdatabases.log";

    private static final String LIST_TABLES_BAT = "listtables.bat";
    private static final String LIST_TABLES32_BAT = "listtables32.bat";
    private static final String LIST_TABLES_PS1 = "listtables.ps1";
    private static final String LIST_TABLES_LOG = "listtables.log";
    /**
     * Passed as the second log of the table listing, which is fetched and logged but never parsed.
     */
    private static final String LIST_TABLES_ERROR_LOG = "error.log";

    private static final String GET_INFO_BAT = "getinfo.bat";
    private static final String GET_INFO32_BAT = "getinfo32.bat";
    private static final String GET_INFO_PS1 = "getinfo.ps1";
    private static final String GET_INFO_LOG = "getinfo.log";
    /**
     * Passed as the first log to getinfo, so this file is the one parsed into DatabaseInfo.
     * GET_INFO_LOG is passed second and only logged.
     */
    private static final String GET_INFO_RESULT = "result.log";

    private static final String EXPORT_DATABASE_BAT = "exportdatabase.bat";
    private static final String EXPORT_DATABASE32_BAT = "exportdatabase32.bat";
    private static final String EXPORT_DATABASE_PS1 = "exportdatabase.ps1";
    private static final String EXPORT_DATABASE_LOG = "exportdatabase.log";

    private static final String RECOVER_DATABASE_BAT = "recoverdatabase.bat";
    private static final String RECOVER_DATABASE32_BAT = "recoverdatabase32.bat";
    private static final String RECOVER_DATABASE_PS1 = "recoverdatabase.ps1";
    private static final String RECOVER_DATABASE_LOG = "recoverdatabase.log";

    private static final String EXPORT_TABLES_BAT = "exporttables.bat";
    private static final String EXPORT_TABLES32_BAT = "exporttables32.bat";
    private static final String EXPORT_TABLES_PS1 = "exporttables.ps1";
    private static final String EXPORT_TABLES_LOG = "exporttables.log";

    private static final String RECOVER_TABLES_BAT = "recovertables.bat";
    private static final String RECOVER_TABLES32_BAT = "recovertables32.bat";
    private static final String RECOVER_TABLES_PS1 = "recovertables.ps1";
    private static final String RECOVER_TABLES_LOG = "recovertables.log";

    private static final String CLEANUP_BAT = "cleanup.bat";
    private static final String CLEANUP32_BAT = "cleanup32.bat";
    private static final String CLEANUP_PS1 = "cleanup.ps1";
    private static final String CLEANUP_LOG = "cleanup.log";

    /**
     * Read as the second log of the recovery and export scripts. For exit code 12, processResponse
     * uses its text as the failure reason.
     */
    private static final String ERROR_LOG = "error.log";

    /**
     * These two helper batches are uploaded on every script run, next to the operation's own
     * scripts.
     */
    private static final String TEST_PATH_BAT = "testpath.bat";
    private static final String COPY_BAT = "zcopy.bat";
    private static final String NETUSE_BAT = "netuse.bat";

    /**
     * Creating this empty file in the script folder asks a running database recover or export
     * script to stop.
     */
    private static final String STOP_SIGNAL = "stop.signal";
    /**
     * Text the stopping script must write into its first log. stopWasHandled looks for it as a
     * substring.
     */
    private static final String STOP_ACK_MARKER = "Stop signal handled.";
    /**
     * Wait of 180 s for the acknowledgement. With the 15 s poll interval that allows about twelve
     * polls, plus a final check after the deadline.
     */
    private static final int STOP_ACK_TIMEOUT = 180000;
    private static final int STOP_ACK_POLL_INTERVAL = 15000;


    /**
     * Lists instances from both logs of one retried script run, 64-bit first and then 32-bit. Each
     * name is also registered in the context with its bitness, which later calls use to pick the
     * 32-bit batch variants. No parameters are sent.
     */
    public List<String> listInstances(AgentSessionContext context) throws RtsItemRecoveryServiceException {
        if (!VersionService.isProductionMode()) {
            Utils.sleepPeacefully(300);
            return Arrays.asList(EMULATED_INSTANCES);
        }

        // Only this browsing call retries: a failure with exit code -1 or 4 and an unknown
        // delivery state is re-run up to three times in total.
        ExecuteScriptResponse response = repeatWhileTransient(() ->
            executeScript(context,
                LIST_INSTANCES_BAT,
                LIST_INSTANCES_PS1,
                LIST_INSTANCES_LOG,
                LIST_INSTANCES32_LOG,
                null,
                false)
        );

        // Timeout is tested before failure, so a timed-out run always gets the timeout message
        // whatever its exit code.
        if (response.getCommandResponse().isWaitTimedOut()) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.sql.script.timeout"));
        }

        if (response.getCommandResponse().isFailed()) {
            // Exit codes map to messages: -1 to connection timeout with link requirements, 2 to no
            // instances, 10 to the PowerShell version error. Any other code throws an exception
            // with no message.
            switch (response.getCommandResponse().getExitCode()) {
                case -1: throw new RtsItemRecoveryServiceException(Lang.get("services.rts.recovery.server.connection.timeout", Lang.get("services.rts.link.requirements")));
                case 2: throw new RtsItemRecoveryServiceException(Lang.get("services.rts.sql.no.instances"));
                case 10: throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.powershell.version"));
                default: throw new RtsItemRecoveryServiceException();
            }
        }

        String logs = response.getLog();
        String logs32 = response.getLog2();

        // A successful run with both logs empty or missing still counts as an error, since at
        // least one instance list is expected.
        if ((logs == null || logs.isEmpty()) && (logs32 == null || logs32.isEmpty())) {
            throw new RtsItemRecoveryServiceException();
        }

        // A name found in both logs ends up twice in the result and is registered once for each
        // bitness.
        List<String> result = new LinkedList<>();

        if (logs != null && !logs.isEmpty()) {
            List<String> instances = MsSqlUtils.parseOutput(logs);
            for (String instance : instances) {
                context.addInstance(instance, AgentSessionContext.INSTANCE_TYPE.X64);
            }
            result.addAll(instances);
        }

        if (logs32 != null && !logs32.isEmpty()) {
            List<String> instances = MsSqlUtils.parseOutput(logs32);
            for (String instance : instances) {
                context.addInstance(instance, AgentSessionContext.INSTANCE_TYPE.X86);
            }
            result.addAll(instances);
        }

        return result;
    }


    /**
     * Lists databases of one instance through a single, non-retried script run. The instance is
     * the only command-line parameter. A successful run with an empty log yields an empty list
     * rather than an error.
     */
    public List<String> listDatabases(AgentSessionContext context, String instance) throws RtsItemRecoveryServiceException {
        String[] parameters = new String[] {MsSqlUtils.convertInstance(instance)};
        MsSqlUtils.convertParameters(parameters);

        ExecuteScriptResponse response = executeScript(context, context.is32BitInstance() ? LIST_DATABASES32_BAT : LIST_DATABASES_BAT, LIST_DATABASES_PS1, LIST_DATABASES_LOG, null, parameters, false);

        if (response.getCommandResponse().isWaitTimedOut()) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.sql.script.timeout"));
        }

        if (response.getCommandResponse().isFailed()) {
            throw new RtsItemRecoveryServiceException();
        }

        String logs = response.getLog();
        if (logs == null || logs.isEmpty()) {
            return new ArrayList<>();
        }

        return MsSqlUtils.parseOutput(logs);
    }


    /**
     * Lists tables of the database at path. DatabaseInfo comes from getDatabaseInfo, cached per
     * path. The script receives the instance, the database name and the extra file list from that
     * info. Permission and stopped-instance problems come back inside the result so the caller can
     * show them. Other failures throw.
     */
    public ListItemsResult listTables(AgentSessionContext context, String path) throws RtsItemRecoveryServiceException {
        DatabaseInfoResult result = getDatabaseInfo(context, path);

        // Permission and stopped-instance errors return early. Any other error type falls through
        // to the generic exception below.
        if (result.getError() != null && result.getError() == DatabaseInfoResult.ERROR.PERMISSIONS) {
            return new ListItemsResult(ListItemsResult.ERROR.PERMISSIONS);
        }

        if (result.getError() != null && result.getError() == DatabaseInfoResult.ERROR.STOPPED_INSTANCE) {
            return new ListItemsResult(ListItemsResult.ERROR.STOPPED_INSTANCE);
        }

        if (result.getError() != null) {
            throw new RtsItemRecoveryServiceException();
        }

        DatabaseInfo info = result.getDatabaseInfo();

        // Parameter order is fixed: instance, then database name, then the variable-length file
        // list. The script reads them by position.
        List<String> parameters = new ArrayList<>(5);
        parameters.add(MsSqlUtils.convertInstance(context.getInstance()));
        parameters.add(info.getName());
        Collections.addAll(parameters, info.getMountedFiles());
        String[] params = parameters.toArray(new String[parameters.size()]);
        MsSqlUtils.convertParameters(params);

        ExecuteScriptResponse response = executeScript(context, context.is32BitInstance() ? LIST_TABLES32_BAT : LIST_TABLES_BAT, LIST_TABLES_PS1, LIST_TABLES_LOG, LIST_TABLES_ERROR_LOG, params, false);

        // Exit code 4 from the table script means missing permissions and must be tested before
        // the generic failure check below. The null test keeps the Integer comparison from
        // unboxing null.
        if (response.getCommandResponse().isFailed() && response.getCommandResponse().getExitCode() != null && response.getCommandResponse().getExitCode() == 4) {
            return new ListItemsResult(ListItemsResult.ERROR.PERMISSIONS);
        }

        if (response.getCommandResponse().isFailed()) {
            throw new RtsItemRecoveryServiceException();
        }

        String logs = response.getLog();
        if (logs == null || logs.isEmpty()) {
            return new ListItemsResult(Collections.<String> emptyList());
        }

        // strip the byte order mark
        if (logs.startsWith("\uFEFF")) {
            // replace removes every U+FEFF in the log, not only the leading one.
            logs = logs.replace("\uFEFF", "");
        }

        return new ListItemsResult(MsSqlUtils.parseOutput(logs));
    }


    /**
     * Returns DatabaseInfo for a database path, running getinfo only on a cache miss. Only
     * successful results are cached, so permission and stopped-instance outcomes run the script
     * again next time. Mount paths from RtsUtils are appended after convertParameters, so they go
     * to the script unconverted.
     */
    private DatabaseInfoResult getDatabaseInfo(AgentSessionContext context, String path) throws RtsItemRecoveryServiceException {
        if (context.hasDatabaseInfo(path)) {
            return new DatabaseInfoResult(context.getDatabaseInfo(path));
        }

        alerter.l7info("services.rts.sql.database.info", path);

        List<String> mountPaths = RtsUtils.getMountedPartitions(context);

        String[] parameters = new String[] {MsSqlUtils.convertInstance(context.getInstance()), RtsUtils.convertPath(context, path)};
        MsSqlUtils.convertParameters(parameters);

        ExecuteScriptResponse response = executeScript(context, context.is32BitInstance() ? GET_INFO32_BAT : GET_INFO_BAT,
            GET_INFO_PS1, GET_INFO_RESULT, GET_INFO_LOG,
            ArrayUtils.addAll(parameters, mountPaths.toArray(new String[mountPaths.size()])),
            false);

        // Exit code 4 maps to a permissions result and exit code 5 to a stopped-instance result.
        // Any other failure throws.
        if (response.getCommandResponse().isFailed() && response.getCommandResponse().getExitCode() != null && response.getCommandResponse().getExitCode() == 4) {
            return new DatabaseInfoResult(DatabaseInfoResult.ERROR.PERMISSIONS);
        }

        if (response.getCommandResponse().isFailed() && response.getCommandResponse().getExitCode() != null && response.getCommandResponse().getExitCode() == 5) {
            return new DatabaseInfoResult(DatabaseInfoResult.ERROR.STOPPED_INSTANCE);
        }

        if (response.getCommandResponse().isFailed()) {
            throw new RtsItemRecoveryServiceException();
        }

        String logs = response.getLog();
        if (logs == null || logs.isEmpty()) {
            throw new RtsItemRecoveryServiceException();
        }

        // strip the byte order mark
        if (logs.startsWith("\uFEFF")) {
            logs = logs.replace("\uFEFF", "");
        }
        String[] lines = logs.split("\n");

        int index = 0;
        for (int i = 2; i < lines.length; i++) {
            lines[i] = lines[i].replace("\\\\", "\\");
            if (lines[i].isEmpty()) {
                index = i;
                break;
            }
        }

        DatabaseInfo info;
        try {
            info = new DatabaseInfo(lines[0], Arrays.copyOfRange(lines, 2, index), Arrays.copyOfRange(lines, index + 1, lines.length));
        } catch (Exception ex) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.sql.database.info.error"));
        }

        // Cached under the request path, so later listTables and recovery calls for the same path
        // skip the script.
        context.addDatabaseInfo(path, info);

        return new DatabaseInfoResult(info);
    }


    /**
     * Dispatches on recovery level, then on location in the helpers. A null result becomes an
     * empty RecoveryResponse. Unsupported levels throw FeatureNotSupportedException to the caller
     * instead of returning a failed response.
     */
    public RecoveryResponse recover(AgentSessionContext context, SqlRecoveryRequest request, ItemRecoveryOperation op) {
        alerter.l7info("services.rts.sql.recovery.request", request);
        RecoveryResponse response;
        switch (request.getRecoveryLevel()) {
        case DATABASE:
            response = recoverDatabases(context, request, op);
            break;
        case TABLE:
            response = recoverTables(context, request, op);
            break;
        default:
            throw new FeatureNotSupportedException("not supported recovery level " + request.getRecoveryLevel());
        }
        return response == null ? new RecoveryResponse() : response;
    }

    /**
     * ORIGINAL and CUSTOM share doRecoverDatabases, which reads the location again to pick target
     * instance and folder. EXPORT goes to doExportDatabases.
     */
    private RecoveryResponse recoverDatabases(AgentSessionContext context, SqlRecoveryRequest request, ItemRecoveryOperation op) {
        RecoveryResponse response;

        switch (request.getLocation()) {
        case ORIGINAL:
            response = doRecoverDatabases(context, request, op);
            break;
        case CUSTOM:
            response = doRecoverDatabases(context, request, op);
            break;
        case EXPORT:
            response = doExportDatabases(context, request, op);
            break;
        default:
            throw new FeatureNotSupportedException("not supported recovery type " + request.getLocation());
        }
        return response;
    }

    /**
     * Maps the CIFS export share with the request's credentials by running the net use batch with
     * the path, user name and password on the command line. Its response is discarded and any
     * failure is only logged, so export goes ahead and the export script reports a share problem
     * itself.
     */
    private void mountCifs(AgentSessionContext context, SqlRecoveryRequest request) {

        Credential cred = getCredential(request.getCredentialDto());
        // One trailing backslash is removed, for example "\\\\srv\\share\\" becomes
        // "\\\\srv\\share". The same trimming is repeated in each export and recovery path.
        String exportPath = request.getExportPath().endsWith("\\")
                ? request.getExportPath().substring(0, request.getExportPath().length() - 1)
                : request.getExportPath();

        List<String> parameters = new ArrayList<>(5);
        parameters.add(exportPath);

        // The password is escaped for the batch command line: "&" becomes "^^^&" and a double
        // quote becomes backslash-quote, so "a&b" is sent as "a^^^&b".
        String password = cred.getPassword().replace("&", "^^^&");
        password = password.replace("\"", "\\\"");

        parameters.add(cred.getUsername());
        parameters.add(password);
        String[] params = parameters.toArray(new String[parameters.size()]);

        try {
            executeWithRetries(context, NETUSE_BAT, null, null, null, params, false);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Exports each requested database through the export script, one retried run per path, with
     * parameters sent in params.txt. Failures of one path are folded into one response and the
     * loop continues. A permission or stopped-instance result stops the loop and replaces any
     * reason gathered so far.
     */
    private RecoveryResponse doExportDatabases(AgentSessionContext context, SqlRecoveryRequest request, ItemRecoveryOperation op) {
        RecoveryResponse recoveryResponse = null;

        for (String path : request.getPaths()) {
            // Checked before each item, so a stop request or an abandoned script lets the current
            // item finish and skips the rest.
            if (shouldStopProcessingItems(op, context)) {
                break;
            }

            try {
                DatabaseInfoResult result = getDatabaseInfo(context, path);

                if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.PERMISSIONS) {
                    recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.permissions"));
                    break;
                }

                if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.STOPPED_INSTANCE) {
                    recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.connection"));
                    break;
                }

                DatabaseInfo info = result.getDatabaseInfo();

                // try to mount with new credentials
                if (SqlRecoveryRequest.EXPORT_TYPE.CIFS == request.getExportType()) {
                    mountCifs(context, request);
                }

                List<String> parameters = new ArrayList<>(5);
                Credential cred = null;
                String exportPath = request.getExportPath().endsWith("\\") ?
                        request.getExportPath().substring(0, request.getExportPath().length() - 1) : request.getExportPath();
                // First two characters of the first file path are the drive, for example
                // "D:\\Data\\Sales.mdf" gives "D:".
                String originalVolume = info.getFiles()[0].substring(0, 2);

                // LOCAL and CIFS send the same seven leading parameters. CIFS adds user name and
                // password after them. The extra file list always comes last, so its length can
                // vary.
                switch (request.getExportType()) {
                    case LOCAL:
                        parameters.add(MsSqlUtils.convertInstance(context.getInstance()));
                        parameters.add(request.getScope().toString());
                        parameters.add(info.getName());
                        parameters.add(request.getOverwriteBehaviour().toString());
                        parameters.add(request.getExportType().toString());
                        parameters.add(exportPath);
                        parameters.add(originalVolume);
                        break;
                    case CIFS:
                        cred = getCredential(request.getCredentialDto());
                        parameters.add(MsSqlUtils.convertInstance(context.getInstance()));
                        parameters.add(request.getScope().toString());
                        parameters.add(info.getName());
                        parameters.add(request.getOverwriteBehaviour().toString());
                        parameters.add(request.getExportType().toString());
                        parameters.add(exportPath);
                        parameters.add(originalVolume);
                        parameters.add(cred.getUsername());
                        parameters.add(cred.getPassword());
                        break;
                    default:
                        throw new FeatureNotSupportedException("not supported export type " + request.getExportType());
                }

                parameters.addAll(Arrays.asList(info.getMountedFiles()));

                String[] params = parameters.toArray(new String[parameters.size()]);

                // Parameters go through a file (last argument true), so the password is not
                // escaped here as it is in mountCifs.
                RecoveryResponse response = executeWithRetries(
                        context,
                        context.is32BitInstance() ? EXPORT_DATABASE32_BAT : EXPORT_DATABASE_BAT,
                        EXPORT_DATABASE_PS1,
                        EXPORT_DATABASE_LOG,
                        ERROR_LOG,
                        params,
                        true);

                // Only failed responses are merged. The first becomes the result, and later
                // reasons are appended to it through updateReason.
                if (response != null && response.isFailed()) {
                    if (recoveryResponse == null) {
                        recoveryResponse = response;
                    } else {
                        updateReason(recoveryResponse, response.getReason());
                    }
                }
            } catch (Throwable t) {
                alerter.error(t);
                if (recoveryResponse == null) {
                    recoveryResponse = new RecoveryResponse(true, Utils.getDescription(t));
                } else {
                    updateReason(recoveryResponse, Utils.getDescription(t));
                }
                continue;
            }
        }
        return recoveryResponse == null ? new RecoveryResponse() : recoveryResponse;
    }

    /**
     * Restores each requested database into the original or a custom instance with one retried
     * script run per path and parameters on the command line. Results are merged as in the export
     * loop. The cleanup script runs afterwards unless a script was abandoned.
     */
    private RecoveryResponse doRecoverDatabases(AgentSessionContext context, SqlRecoveryRequest request, ItemRecoveryOperation op) {
        RecoveryResponse recoveryResponse = null;

        for (String path : request.getPaths()) {
            if (shouldStopProcessingItems(op, context)) {
                break;
            }

            try {
                DatabaseInfoResult result = getDatabaseInfo(context, path);

                if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.PERMISSIONS) {
                    recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.permissions"));
                    break;
                }

                if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.STOPPED_INSTANCE) {
                    recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.connection"));
                    break;
                }

                DatabaseInfo info = result.getDatabaseInfo();

                String instance;
                String recoveryPath;
                switch (request.getLocation()) {
                case ORIGINAL:
                    instance = context.getInstance();
                    // Original target folder is the directory of the first file, for example
                    // "D:\\Data\\Sales.mdf" gives "D:\\Data".
                    recoveryPath = info.getFiles()[0].substring(0, info.getFiles()[0].lastIndexOf("\\"));
                    break;
                case CUSTOM:
                    instance = request.getCustomInstance();
                    recoveryPath = request.getExportPath().endsWith("\\") ?
                        request.getExportPath().substring(0, request.getExportPath().length() - 1) : request.getExportPath();
                    break;
                default:
                    throw new FeatureNotSupportedException("Not supported recovery type " + request.getLocation());
                }

                String[] options = new String[]{
                    MsSqlUtils.convertInstance(instance),
                    request.getScope().toString(),
                    info.getName(),
                    request.getOverwriteBehaviour().toString(),
                    recoveryPath};
                // Extra files follow the five fixed options, so the script reads the first five by
                // position and treats the rest as that list.
                String[] parameters = ArrayUtils.addAll(options, info.getMountedFiles());

                MsSqlUtils.convertParameters(parameters);

                RecoveryResponse response = executeWithRetries(
                    context,
                    context.is32BitInstance() ? RECOVER_DATABASE32_BAT : RECOVER_DATABASE_BAT,
                    RECOVER_DATABASE_PS1,
                    RECOVER_DATABASE_LOG,
                    ERROR_LOG,
                    parameters,
                    false);

                if (response != null && response.isFailed()) {
                    if (recoveryResponse == null) {
                        recoveryResponse = response;
                    } else {
                        updateReason(recoveryResponse, response.getReason());
                    }
                }
            } catch (Throwable t) {
                alerter.error(t);
                if (recoveryResponse == null) {
                    recoveryResponse = new RecoveryResponse(true, Utils.getDescription(t));
                } else {
                    updateReason(recoveryResponse, Utils.getDescription(t));
                }
                continue;
            }
        }
        // Runs after the loop even when it ended on a break or a stop request.
        cleanupUnlessScriptUnaccountedFor(context);
        return recoveryResponse == null ? new RecoveryResponse() : recoveryResponse;
    }


    /**
     * Same location dispatch as recoverDatabases, but for table-level items.
     */
    private RecoveryResponse recoverTables(AgentSessionContext context, SqlRecoveryRequest request, ItemRecoveryOperation op) {
        RecoveryResponse response = null;
        switch (request.getLocation()) {
        case ORIGINAL:
            response = doRecoverTables(context, request, op);
            break;
        case CUSTOM:
            response = doRecoverTables(context, request, op);
            break;
        case EXPORT:
            response = doExportTables(context, request, op);
            break;
        default:
            throw new FeatureNotSupportedException("not supported recovery type " + request.getLocation());
        }

        return response;
    }

    /**
     * Restores selected tables grouped by database path, with one retried script run per database.
     * Paths are visited in HashMap order, not request order. Errors merge as in the database loops
     * and cleanup follows unless a script was abandoned.
     */
    private RecoveryResponse doRecoverTables(AgentSessionContext context, SqlRecoveryRequest request, ItemRecoveryOperation op) {
        RecoveryResponse recoveryResponse = null;

        Map<String, List<String>> tableMapping = parseTables(request.getPaths());
        for (String path : tableMapping.keySet()) {
            if (shouldStopProcessingItems(op, context)) {
                break;
            }

            try {
                DatabaseInfoResult result = getDatabaseInfo(context, path);

                if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.PERMISSIONS)
                {
                    recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.permissions"));
                    break;
                }

                if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.STOPPED_INSTANCE) {
                    recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.connection"));
                    break;
                }

                DatabaseInfo info = result.getDatabaseInfo();

                List<String> parameters = new ArrayList<>(5);
                switch (request.getLocation()) {
                case ORIGINAL:
                    parameters.add(MsSqlUtils.convertInstance(context.getInstance()));
                    break;
                case CUSTOM:
                    parameters.add(MsSqlUtils.convertInstance(request.getCustomInstance()));
                    break;
                default:
                    throw new FeatureNotSupportedException("Not supporter recovery type " + request.getLocation());
                }
                parameters.add(request.getScope().toString());
                parameters.add(info.getName());
                // Fourth parameter is the target database: the source name for ORIGINAL, the
                // request's target database for CUSTOM.
                switch (request.getLocation()) {
                case ORIGINAL:
                    parameters.add(info.getName());
                    break;
                case CUSTOM:
                    parameters.add(request.getTargetDatabase());
                    break;
                default:
                    throw new FeatureNotSupportedException("Not supporter recovery type " + request.getLocation());
                }
                parameters.add(request.getOverwriteBehaviour().toString());
                Collections.addAll(parameters, info.getMountedFiles());
                // Literal "Tables" separates the variable-length file list from the
                // variable-length table list, so the script can split the two.
                parameters.add("Tables");
                parameters.addAll(tableMapping.get(path));
                String[] params = parameters.toArray(new String[parameters.size()]);

                RecoveryResponse response = executeWithRetries(
                    context,
                    context.is32BitInstance() ? RECOVER_TABLES32_BAT : RECOVER_TABLES_BAT,
                    RECOVER_TABLES_PS1, RECOVER_TABLES_LOG,
                    ERROR_LOG,
                    params,
                    true);

                if (response != null && response.isFailed()) {
                    if (recoveryResponse == null) {
                        recoveryResponse = response;
                    } else {
                        updateReason(recoveryResponse, response.getReason());
                    }
                }
            } catch (Throwable t) {
                alerter.error(t);
                if (recoveryResponse == null) {
                    recoveryResponse = new RecoveryResponse(true, Utils.getDescription(t));
                } else {
                    updateReason(recoveryResponse, Utils.getDescription(t));
                }
                continue;
            }
        }
        cleanupUnlessScriptUnaccountedFor(context);
        return recoveryResponse == null ? new RecoveryResponse() : recoveryResponse;
    }

    /**
     * Exports selected tables grouped by database path, sending parameters through params.txt.
     * CIFS exports map the share and add user name and password before the file list. Errors merge
     * as in the other loops, followed by cleanup unless a script was abandoned.
     */
    private RecoveryResponse doExportTables(AgentSessionContext context, SqlRecoveryRequest request, ItemRecoveryOperation op) {
        RecoveryResponse recoveryResponse = null;

        Map<String, List<String>> tableMapping = parseTables(request.getPaths());
        for (String path : tableMapping.keySet()) {
            if (shouldStopProcessingItems(op, context)) {
                break;
            }

            try {
                DatabaseInfoResult result = getDatabaseInfo(context, path);

                if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.PERMISSIONS) {
                    recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.permissions"));
                    break;
                }

                if (result.isFailed() && result.getError() == DatabaseInfoResult.ERROR.STOPPED_INSTANCE) {
                    recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.sql.instance.connection"));
                    break;
                }

                DatabaseInfo info = result.getDatabaseInfo();

                String exportPath = request.getExportPath().endsWith("\\") ?
                        request.getExportPath().substring(0, request.getExportPath().length() - 1) : request.getExportPath();

                List<String> parameters = new ArrayList<>(5);
                parameters.add(MsSqlUtils.convertInstance(context.getInstance()));
                parameters.add(request.getScope().toString());
                parameters.add(info.getName());
                parameters.add(request.getOverwriteBehaviour().toString());
                parameters.add(request.getExportType().toString());
                parameters.add(exportPath);

                // try to mount with new credentials
                if (SqlRecoveryRequest.EXPORT_TYPE.CIFS == request.getExportType()) {
                    mountCifs(context, request);
                }

                if (request.getExportType() == SqlRecoveryRequest.EXPORT_TYPE.CIFS) {
                    Credential cred = getCredential(request.getCredentialDto());
                    parameters.add(cred.getUsername());
                    parameters.add(cred.getPassword());
                }

                Collections.addAll(parameters, info.getMountedFiles());
                parameters.add("Tables");
                parameters.addAll(tableMapping.get(path));
                String[] params = parameters.toArray(new String[parameters.size()]);

                RecoveryResponse response = executeWithRetries(
                        context,
                        context.is32BitInstance() ? EXPORT_TABLES32_BAT : EXPORT_TABLES_BAT,
                        EXPORT_TABLES_PS1, EXPORT_TABLES_LOG,
                        ERROR_LOG,
                        params,
                        true);

                if (response != null && response.isFailed()) {
                    if (recoveryResponse == null) {
                        recoveryResponse = response;
                    } else {
                        updateReason(recoveryResponse, response.getReason());
                    }
                }
            } catch (Throwable t) {
                alerter.error(t);
                if (recoveryResponse == null) {
                    recoveryResponse = new RecoveryResponse(true, Utils.getDescription(t));
                } else {
                    updateReason(recoveryResponse, Utils.getDescription(t));
                }
                continue;
            }
        }
        cleanupUnlessScriptUnaccountedFor(context);
        return recoveryResponse == null ? new RecoveryResponse() : recoveryResponse;
    }

    /**
     * True when the user asked to stop or an earlier script could not be confirmed stopped. Every
     * recovery loop checks it before each item.
     */
    boolean shouldStopProcessingItems(ItemRecoveryOperation op, AgentSessionContext context) {
        return op.getRequest().isStop() || context.isAbandonedScript();
    }

    /**
     * Cleanup is skipped while a script is marked abandoned, so its working folder on the host is
     * not touched.
     */
    void cleanupUnlessScriptUnaccountedFor(AgentSessionContext context) {
        if (context.isAbandonedScript()) {
            alerter.l7warn("services.rts.sql.cleanup.skipped", context.getHostInfo().getHost());
            return;
        }
        doCleanup(context);
    }

    /**
     * Runs the cleanup script for the session's instance with retries. Its result is ignored and
     * any error is only logged, so a cleanup problem never changes the recovery outcome.
     */
    void doCleanup(AgentSessionContext context) {
        try {
            String[] params = new String[]{MsSqlUtils.convertInstance(context.getInstance())};
            MsSqlUtils.convertParameters(params);
            executeWithRetries(
                context,
                context.is32BitInstance() ? CLEANUP32_BAT : CLEANUP_BAT,
                CLEANUP_PS1,
                CLEANUP_LOG,
                null,
                params,
                false);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Retries transient failures, then turns the last attempt's exit code into a RecoveryResponse.
     * An exception from the script run itself propagates to the caller.
     */
    private RecoveryResponse executeWithRetries(AgentSessionContext context, String bat, String ps1, String log1, String log2, String[] parameters, boolean sendParametersViaFile) throws RtsItemRecoveryServiceException {
        return processResponse(repeatWhileTransient(() ->
            executeScript(context, bat, ps1, log1, log2, parameters, sendParametersViaFile)));
    }

    /**
     * Re-runs the attempt while it fails with exit code -1 or 4 and an unknown delivery state,
     * up to MAX_RETRY_COUNT attempts in total.
     */
    ExecuteScriptResponse repeatWhileTransient(ScriptAttempt attempt) throws RtsItemRecoveryServiceException {
        // Example: attempts 1 and 2 fail with -1 and unknown delivery and are each followed by a
        // 60 s wait. The third response is returned whatever it holds, because the count reaches
        // MAX_RETRY_COUNT.
        int attempts = 0;
        while (true) {
            ExecuteScriptResponse response = attempt.run();
            if (++attempts >= MAX_RETRY_COUNT || !isWorthAnotherAttempt(response.getCommandResponse())) {
                return response;
            }
            sleepBetweenAttempts();
        }
    }

    boolean isWorthAnotherAttempt(ExecuteCommandResponse response) {
        // A success, a missing exit code or any delivery state other than UNKNOWN (ACCEPTED
        // included) stops retrying. A command the agent accepted is therefore never run twice.
        Integer exitCode = response.getExitCode();
        if (!response.isFailed() || ExecuteCommandResponse.DELIVERY.UNKNOWN != response.getDelivery() || exitCode == null) {
            return false;
        }
        return exitCode == -1 || exitCode == 4;
    }

    void sleepBetweenAttempts() {
        try {
            // On interrupt the flag is restored and the method returns early, so the next attempt
            // starts at once instead of after the full delay.
            Thread.sleep(RETRY_DELAY);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Lets repeatWhileTransient re-run a script call that throws the checked
     * RtsItemRecoveryServiceException, which a Supplier could not do.
     */
    @FunctionalInterface
    interface ScriptAttempt {

        ExecuteScriptResponse run() throws RtsItemRecoveryServiceException;

    }

    /*
     * Drops a stop marker into the script folder on the host. Scripts that watch
     * the marker acknowledge it by writing STOP_ACK_MARKER to their log.
     */
    public void sendStopSignal(AgentSessionContext context) throws RtsItemRecoveryServiceException {
        alerter.l7info("services.rts.sql.script.stop");

        HostInfo hostInfo = context.getHostInfo();
        // Built from the host name the same way as in executeScript, so the marker lands in the
        // folder the running script uses.
        String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
        String file = smbPath + STOP_SIGNAL;

        try {
            // Only the file's existence matters, so the stream is closed with no content.
            // discardStaleStopSignal removes it at the start of the next script.
            OutputStream stream = deploymentService.createFile(new CreateFileRequest(hostInfo, file));
            stream.close();
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Only the database recover and export batches, in both bitnesses, are treated as watching the
     * marker. Other scripts that time out are not asked to stop.
     */
    static boolean watchesStopSignal(String bat) {
        return RECOVER_DATABASE_BAT.equals(bat) || RECOVER_DATABASE32_BAT.equals(bat)
            || EXPORT_DATABASE_BAT.equals(bat) || EXPORT_DATABASE32_BAT.equals(bat);
    }

    /**
     * Sends the stop marker, then polls the first log for the acknowledgement until the deadline,
     * with one final check after it. Returns true only when the marker text is found. A null log,
     * an exception or a missing acknowledgement returns false, and the caller then marks the
     * script abandoned.
     */
    private boolean askRunningScriptToStop(AgentSessionContext context, String log) {
        HostInfo hostInfo = context.getHostInfo();
        String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
        // The deadline is fixed before the signal is sent, so the SMB write counts against the
        // acknowledgement wait.
        long deadline = System.currentTimeMillis() + stopAckTimeout();
        try {
            sendStopSignal(context);
            while (log != null && System.currentTimeMillis() < deadline) {
                if (stopWasHandled(hostInfo, smbPath + log)) {
                    alerter.l7info("services.rts.sql.script.stop.acknowledged", hostInfo.getHost());
                    return true;
                }
                sleepBetweenStopChecks();
            }
            if (log != null && stopWasHandled(hostInfo, smbPath + log)) {
                alerter.l7info("services.rts.sql.script.stop.acknowledged", hostInfo.getHost());
                return true;
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        alerter.l7warn("services.rts.sql.script.stop.unconfirmed", hostInfo.getHost());
        return false;
    }

    /**
     * Package-private and non-final, so code in the package can shorten the wait by overriding it.
     */
    int stopAckTimeout() {
        return STOP_ACK_TIMEOUT;
    }

    void sleepBetweenStopChecks() {
        Utils.sleepPeacefully(STOP_ACK_POLL_INTERVAL);
    }

    /**
     * Downloads the whole log and looks for the acknowledgement substring. SMB errors propagate to
     * askRunningScriptToStop, which logs them and reports the stop as unconfirmed.
     */
    boolean stopWasHandled(HostInfo hostInfo, String path) throws SmbDeploymentServiceException {
        String[] logs = deploymentService.downloadFile(new DownloadFileRequest(hostInfo, new String[] {path}));
        return logs != null && logs.length > 0 && logs[0] != null && logs[0].contains(STOP_ACK_MARKER);
    }

    /**
     * Runs one script on a Windows host. It creates the share folder, clears any stale stop
     * marker, uploads the batch, the optional PowerShell script and the two helpers, optionally
     * writes params.txt, and runs the batch through the agent. Up to two logs are downloaded
     * afterwards. The folder is deleted in finally unless the context marks the script abandoned,
     * and the running-script flag is always reset.
     */
    ExecuteScriptResponse executeScript(AgentSessionContext context, String bat, String ps1, String log1, String log2, String[] parameters, boolean sendParametersViaFile) throws RtsItemRecoveryServiceException {
        if (!context.isWindows()) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.sql.supported.only.on.windows"));
        }

        RtsUtils.checkRunningScript(context, alerter);

        HostInfo hostInfo = context.getHostInfo();
        String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());

        StopListener stopListener = null;

        // parameters may carry credentials, so only their count is logged
        alerter.l7info("services.rts.sql.script.processing1", bat, parameters == null ? "" : parameters.length + " parameter(s)");

        try {
            deploymentService.createFolder(new CreateFolderRequest(hostInfo, smbPath));

            // remove a stop marker left over from an earlier script
            if (!context.isAbandonedScript()) {
                discardStaleStopSignal(hostInfo, smbPath);
            }

            if (bat != null) {
                String path = smbPath + bat;
                try (InputStream inputStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + bat)) {
                    deploymentService.uploadFile(new UploadFileRequest(hostInfo, path, inputStream, null));
                }
            }
            if (ps1 != null) {
                String path = smbPath + ps1;
                try (InputStream inputStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + ps1)) {
                    deploymentService.uploadFile(new UploadFileRequest(hostInfo, path, inputStream, null));
                }
            }

            String path = smbPath + TEST_PATH_BAT;
            try (InputStream inputStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + TEST_PATH_BAT)) {
                deploymentService.uploadFile(new UploadFileRequest(hostInfo, path, inputStream, null));
            }

            path = smbPath + COPY_BAT;
            try (InputStream inputStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + COPY_BAT)) {
                deploymentService.uploadFile(new UploadFileRequest(hostInfo, path, inputStream, null));
            }

            // With a parameter file the batch runs with no command-line arguments, matching the
            // branch below.
            if (sendParametersViaFile && parameters != null) {
                sendParameters(hostInfo, parameters);
            }

            ExecuteCommandResponse response;

            if (parameters == null || sendParametersViaFile) {
                response = windowsAgentService.runCommand(hostInfo, SCRIPT_FOLDER + bat, stopListener);
            } else {
                response = windowsAgentService.runCommand(hostInfo, SCRIPT_FOLDER + bat, parameters, stopListener);
            }

            // Exit code -1 with delivery other than ACCEPTED returns at once with no logs, which
            // lets the retry loop run the script again. When delivery was ACCEPTED, the script may
            // still be running, so watching scripts are asked to stop and the context is marked
            // abandoned if the stop is not confirmed.
            if (response.isFailed() && response.getExitCode() != null && response.getExitCode() == -1) {
                if (ExecuteCommandResponse.DELIVERY.ACCEPTED != response.getDelivery()) {
                    return new ExecuteScriptResponse(null, null, response);
                }
                if (watchesStopSignal(bat)) {
                    context.setAbandonedScript(!askRunningScriptToStop(context, log1));
                }
            }

            String output1 = null;
            String output2 = null;

            // Each log is optional. A missing file or a download error leaves that output null
            // instead of failing the run, and only the first downloaded entry is used.
            if (log1 != null) {
                try {
                    String[] logs = deploymentService.downloadFile(new DownloadFileRequest(hostInfo, new String[] {smbPath+ log1}));
                    output1 = logs == null ? null : logs[0];
                } catch (Exception e) {
                    // do nothing
                }
            }
            if (log2 != null) {
                try {
                    String[] logs = deploymentService.downloadFile(new DownloadFileRequest(hostInfo, new String[] {smbPath + log2}));
                    output2 = logs == null ? null : logs[0];
                } catch (Exception e) {
                    // do nothing
                }
            }

            alerter.l7info("services.rts.sql.script.logs", log1, output1, log2, output2);

            return new ExecuteScriptResponse(output1, output2, response);
        } catch (Throwable t) {
            alerter.error(t);
            throw new RtsItemRecoveryServiceException(t);
        } finally {
            // Keeping the folder leaves the scripts and the stop marker for a script that may
            // still be running. cleanup is skipped for the same reason.
            if (context.isAbandonedScript()) {
                alerter.l7warn("services.rts.sql.script.folder.kept", hostInfo.getHost(), SCRIPT_FOLDER);
            } else {
                try {
                    deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, smbPath));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            context.setRunningScript(false);
        }
    }

    // Best effort: failures are only logged
    private void discardStaleStopSignal(HostInfo hostInfo, String smbPath) {
        // Checks for the marker first, so the usual case of no leftover file makes no delete call.
        try {
            String file = smbPath + STOP_SIGNAL;
            if (deploymentService.checkFile(new CheckFileRequest(hostInfo, file))) {
                alerter.l7warn("services.rts.sql.script.stop.stale", hostInfo.getHost());
                deploymentService.deleteFile(new DeleteFileRequest(hostInfo, new String[] {file}));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Writes params.txt into the host's script folder, each parameter followed by a newline, using
     * the platform default charset. Example: ["SQL1", "Full"] becomes "SQL1\nFull\n". Any failure
     * is wrapped so executeScript aborts before the batch runs.
     */
    private void sendParameters(HostInfo hostInfo, String[] params) throws RtsItemRecoveryServiceException {
        String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
        String filePath = smbPath + PARAMS;
        try {
            try (OutputStream stream = deploymentService.createFile(new CreateFileRequest(hostInfo, filePath))) {
                for (String param : params) {
                    stream.write(param.getBytes());
                    stream.write("\n".getBytes());
                }
            }
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Groups table paths by database path, splitting at the last "/". Example:
     * "/db/sales.mdf/Orders" and "/db/sales.mdf/Items" give the key "/db/sales.mdf" with
     * ["Orders", "Items"]. A table listed twice appears twice in its list.
     */
    private Map<String, List<String>> parseTables(List<String> pathList) {
        Map<String, List<String>> result = new HashMap<>();
        for (String path : pathList) {
            String mdfPath = path.substring(0, path.lastIndexOf("/"));
            String tableName = path.substring(path.lastIndexOf("/") + 1);

            if (!result.containsKey(mdfPath)) {
                result.put(mdfPath, new ArrayList<>(1));
            }

            List<String> tables = result.get(mdfPath);
            tables.add(tableName);
        }
        return result;
    }

    /**
     * Only PASSWORD credentials are supported. When the DTO's password equals the placeholder
     * constant, user name and password are read from the stored credential with the DTO's id.
     * Otherwise the DTO's own values are used. Other types throw FeatureNotSupportedException.
     */
    private Credential getCredential(CredentialDto credentialDto) {
        switch (credentialDto.getType()) {
        case PASSWORD:
            if ("$FAKE_PASSWORD$".equals(credentialDto.getPassword())) {
                com.company.product.services.credential.core.model.Credential dbCredential = gr.get(com.company.product.services.credential.core.model.Credential.class, credentialDto.getId());
                return new Credential(null, dbCredential.getUsername(), dbCredential.getPassword());
            } else {
                return new Credential(null, credentialDto.getUsername(), credentialDto.getPassword());
            }
        default:
            throw new FeatureNotSupportedException("not supported credentials type " + credentialDto.getType());
        }
    }

    /**
     * Maps the final script result to a RecoveryResponse. Timeout wins over any exit code. Codes 4
     * and -1 share the connection message. Code 1 is built with false as its first argument,
     * unlike every other code, and the recovery loops merge only failed responses. Code 12 uses
     * the second log, error.log, as the reason text.
     */
    RecoveryResponse processResponse(ExecuteScriptResponse response) {
        if (response.getCommandResponse().isWaitTimedOut()) {
            return new RecoveryResponse(true, Lang.get("services.rts.sql.script.timeout"));
        }

        switch (response.getCommandResponse().getExitCode()) {
            case 0:
                return new RecoveryResponse();
            case 1:
                return new RecoveryResponse(false, Lang.get("services.rts.sql.file.exist"));
            case 2:
                return new RecoveryResponse(true, Lang.get("services.rts.sql.not.enough.permissions"));
            case 4:
            case -1:
                return new RecoveryResponse(true, Lang.get("services.rts.sql.connection"));
            case 5:
                return new RecoveryResponse(true, Lang.get("services.rts.sql.location"));
            case 6:
                return new RecoveryResponse(true, Lang.get("services.rts.sql.location.db"));
            case 7:
                return new RecoveryResponse(true, Lang.get("services.rts.sql.read.only"));
            case 8:
                return new RecoveryResponse(true, Lang.get("services.rts.sql.version"));
            case 9:
                return new RecoveryResponse(true, Lang.get("services.rts.sql.device"));
            case 10:
                return new RecoveryResponse(true, Lang.get("services.rts.error.powershell.version"));
            case 11:
                return new RecoveryResponse(true, Lang.get("services.rts.error.free.space"));
            case 12:
                // Reason becomes the script's own error text with the byte order mark removed, or
                // an empty string when no second log was read.
                String log = response.getLog2();
                // strip the byte order mark
                if (log != null && log.startsWith("\uFEFF")) {
                    log = log.replace("\uFEFF", "");
                }
                return new RecoveryResponse(true, log == null ? "" : log);
            default:
                return new RecoveryResponse(true, Lang.get("services.rts.sql.general.error"));
        }
    }

    /**
     * Combines the existing and the new reason through the localized template. Repeated calls
     * nest, so the reason grows by one entry per failed item.
     */
    private void updateReason(RecoveryResponse response, String reason) {
        response.setReason(Lang.get("services.rts.sql.reason", response.getReason(), reason));
    }

}
