/*
 * Runs file-level restore and directory listing on a target host by turning a file recovery
 * request into a script request, then either uploading and running the scripts in Windows
 * PowerShell/batch or Linux shell form, or copying the files from a proxy transporter when the
 * backup is mounted there. recover and listFilesystem are the entry points; both build an
 * ExecuteRequest, choose the Windows or Linux branch from the session context, and pass the
 * ScriptResponse through checkScriptResponse. That check turns script result codes into
 * FileRecoveryServiceException messages, which recover then turns into an error RecoveryResponse.
 * getNumberWindowsDriveLetter runs a single PowerShell command and parses its numeric output.
 */
package com.company.product.services.rts.file.recovery;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.file.upload.FileRecoveryUploadList;
import com.company.product.services.rts.rts.core.call.ListItemsResult;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.recovery.AbstractRecoveryService;
import com.company.product.services.rts.rts.core.recovery.ExecuteRequest;
import com.company.product.services.rts.rts.core.recovery.ScriptResponse;
import com.company.product.services.rts.rts.core.recovery.ScriptResponseData;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each injection or lookup instead of
 * sharing a singleton.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FileRecoveryService extends AbstractRecoveryService
{
    /**
     * Matched as plain text inside exception messages in recover; it is not a message this class
     * produces.
     */
    private static final String PERMISSION_DENINED = "Permission denied";

    /**
     * It is embedded between double quotes in the command line built by
     * getNumberWindowsDriveLetter, so it must not contain a double quote of its own. Its output
     * must be a bare integer, or the parser rejects it.
     */
    private static final String PS_DRIVE_LETTER_COUNT_SCRIPT =
            "& { $u=0; for($j=67;$j -le 90;$j++){ if(Get-PSDrive -Name ([char]$j) -PSProvider FileSystem -ErrorAction SilentlyContinue){$u++} }; Write-Output $u }";


    /**
     * Never throws: every failure is logged and turned into a RecoveryResponse flagged as an
     * error. A run with no failure returns a default RecoveryResponse.
     */
    public RecoveryResponse recover(AgentSessionContext context, FileRecoveryRequest recoveryRequest)
    {
        getAlerter().l7info("services.rts.file.recovery.request", recoveryRequest);

        RecoveryResponse recoveryResponse = null;
        try
        {
            // The script request is built before the recovery type is checked, so an unsupported
            // type can still fail inside generateRecoveryRequest first. That failure ends in the
            // Throwable branch.
            final ExecuteRequest executeRequest = new ExecuteRequest()
                .addScriptRequest(generateRecoveryRequest(context, recoveryRequest))
                .setContext(context)
                .setPath(recoveryRequest.getPath())
                .setOverwriteBehaviour(recoveryRequest.getOverwriteBehaviour());

            ScriptResponse response;
            switch (recoveryRequest.getRecoveryType())
            {
                case ORIGINAL:
                case CUSTOM:
                    response = recoverToLocation(executeRequest);
                    // recoverToWindows and recoverToLinux already check the response once. This
                    // second check passes the same result through the same code mapping again.
                    checkScriptResponse(context, response);
                    break;
                default:
                    throw new FeatureNotSupportedException("not supported recovery type " + recoveryRequest.getRecoveryType());
            }
        }
        catch (RecoveryServerUnreachableException e)
        {
            getAlerter().error(e);
            recoveryResponse = new RecoveryResponse(true, Utils.getDescription(e)).setInterrupted(true);
        }
        catch (FileRecoveryServiceException e)
        {
            getAlerter().error(e);
            // transform known errors to human readable messages
            if (e.getMessage() != null
                    && e.getMessage().contains(IOException.class.getName())
                    && e.getMessage().contains(PERMISSION_DENINED))
            {
                recoveryResponse = new RecoveryResponse(true, Lang.get("services.rts.file.os.credentials.not.enough.permission"));
            }
            else
            {
                recoveryResponse = new RecoveryResponse(true, Utils.getDescription((e)));
            }

        }
        catch (Throwable t)
        {
            getAlerter().error(t);
            // Unexpected errors reach the caller with no message, only the error flag.
            recoveryResponse = new RecoveryResponse(true, null);
        }

        return recoveryResponse == null ? new RecoveryResponse() : recoveryResponse;
    }

    /**
     * Enum values are sent by their names. Debug mode, the log file name and the script name are
     * fixed for every request.
     */
    private RecoveryScriptRequest generateRecoveryRequest(AgentSessionContext context, FileRecoveryRequest request)
    {
        RecoveryScriptRequest scriptRequest = new RecoveryScriptRequest();
        scriptRequest
                .setRecoveryType(request.getRecoveryType().name())
                .setOverwriteBehaviour(request.getOverwriteBehaviour().name())
                .setFiles(getFiles(context, request))
                .setFileTypes(getFileTypes(context, request))
                .setDebug(true)
                .setLogFile("script.log");

        switch (request.getRecoveryType())
        {
            case ORIGINAL:
                // Restoring to the original location also needs the disk mapping and the mounted
                // partitions of the host.
                scriptRequest.setMapping(getDisks(context)).setMounted(getPartitions(context));
                break;
            case CUSTOM:
                scriptRequest
                        .setLocation(request.getLocation().name())
                        .setPath(context.isWindows() ? request.getPath() : request.getPath().replace('\\', '/'));

                if (request.getLocation() == FileRecoveryRequest.LOCATION.CIFS)
                {
                    // Credentials are added only for a CIFS target. Other locations carry no
                    // credentials in the script request.
                    scriptRequest.setCredentials(getCredential(request.getCredentialDto()));
                }
                break;
            default:
                break;
        }

        scriptRequest.setScriptName("request.json");
        return scriptRequest;
    }

    /**
     * When the backup is mounted on a proxy transporter, the proxy's operating system decides the
     * branch, not the target host's.
     */
    private ScriptResponse recoverToLocation(ExecuteRequest request) throws FileRecoveryServiceException
    {
        boolean isWindows = request.getContext().isMountToProxyTransporter() ?
                request.getContext().isProxyTransporterWindows() : request.getContext().isWindows();

        return isWindows ? recoverToWindows(request) : recoverToLinux(request);

    }

    private ScriptResponse recoverToWindows(ExecuteRequest request) throws FileRecoveryServiceException
    {
        try
        {
            ScriptResponse response;
            // In the proxy case no script runs on the target. The files are copied from the proxy
            // transporter to the target agent, and a success response with code 0 is built
            // locally.
            if (request.getContext().isMountToProxyTransporter())
            {
                // Relies on the first script request in the list being the RecoveryScriptRequest
                // added by recover.
                final RecoveryScriptRequest scriptRequest = (RecoveryScriptRequest) request.getRequestList().get(0);
                final List<String> listSystemFilePath = scriptRequest.getFiles();
                final List<String> listSystemFilePathFixed = new ArrayList<>();
                List<Integer> listSystemFilePathType = new ArrayList<>();
                for (int i = 0; i < listSystemFilePath.size(); i++)
                {
                    // replaceAll takes a regular expression, and in its replacement "\\\\" stands
                    // for one backslash, so "dir/a.txt" becomes "dir\a.txt".
                    String pathFixed = listSystemFilePath.get(i).replaceAll("/", "\\\\");
                    listSystemFilePathFixed.add(pathFixed);
                    // Types are copied index by index, so getFileTypes must hold at least as many
                    // entries as getFiles.
                    listSystemFilePathType.add(scriptRequest.getFileTypes().get(i));
                }

                final TransporterHost targetVmAgent = request.getContext().getTransporterHost();
                final TransporterHost sourceTransporter = request.getContext().getProxyTransporterHost();
                transferFileFromTransporterToVmAgent(sourceTransporter, targetVmAgent, listSystemFilePathFixed, listSystemFilePathType, request.getPath(),
                        DtoHelperService.convertTo(FlrConstants.OVERWRITE_BEHAVIOUR.class, request.getOverwriteBehaviour()));
                response = new ScriptResponse().setResponse(ExecuteCommandResponse.success(0));
            }
            else
            {
                request
                        .addUploadResource(FileRecoveryUploadList.RTSUTILS_PSM1.getUploadResource())
                        .addUploadResource(FileRecoveryUploadList.LOGSERVICE_PSM1.getUploadResource())
                        .addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_PS1.getUploadResource())
                        .addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_BAT.getUploadResource().setSystemPath("c:\\acme_rts\\"));
                // When the session has no username, an extra batch file that moves the scripting
                // files is uploaded as well.
                if (request.getContext().getCredential().getUsername() == null)
                {
                    request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_BAT.getUploadResource());
                }

                response = uploadAndExecuteScriptsWindows(request);
            }

            checkScriptResponse(request.getContext(), response);

            return response;
        }
        catch (FileRecoveryServiceException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
    }

    private ScriptResponse recoverToLinux(ExecuteRequest request) throws FileRecoveryServiceException
    {
        try
        {
            ScriptResponse response;
            if (request.getContext().isMountToProxyTransporter())
            {
                final RecoveryScriptRequest scriptRequest = (RecoveryScriptRequest) request.getRequestList().get(0);
                final List<String> listSystemFilePath = scriptRequest.getFiles();
                // Unlike the Windows branch, Linux keeps the paths exactly as converted by
                // getFiles.
                List<Integer> listSystemFilePathType = new ArrayList<>();
                for (int i = 0; i < listSystemFilePath.size(); i++)
                    listSystemFilePathType.add(scriptRequest.getFileTypes().get(i));

                final TransporterHost targetVmAgent = request.getContext().getTransporterHost();
                final TransporterHost sourceTransporter = request.getContext().getProxyTransporterHost();
                transferFileFromTransporterToVmAgent(sourceTransporter, targetVmAgent, listSystemFilePath, listSystemFilePathType, request.getPath(),
                        DtoHelperService.convertTo(FlrConstants.OVERWRITE_BEHAVIOUR.class, request.getOverwriteBehaviour()));
                response = new ScriptResponse().setResponse(ExecuteCommandResponse.success(0));
            }
            else
            {
                request
                        .addUploadResource(FileRecoveryUploadList.JSON_SH.getUploadResource())
                        .addUploadResource(FileRecoveryUploadList.MOUNT_SH.getUploadResource());

                // The physical mode applies only with a transporter VID, a username, and a
                // transporter host that is not a VMAGENT. It uses the "-s --physical" flag and the
                // transporter script directory. Every other case runs the agent copy with "-s".
                if (request.getContext().getTransporterVid() != null && request.getContext().getCredential().getUsername() != null
                        && !request.getContext().getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT))
                {
                    request.addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_SH.getUploadResource()
                            .addParameter("-s --physical")
                            .setSystemPath("/opt/acme/transporter/scripts/"));
                }
                else
                {
                    request.addUploadResource(FileRecoveryUploadList.FILE_RECOVERY_SERVICE_SH.getUploadResource()
                            .addParameter("-s")
                            .setSystemPath("/opt/acme/agent/scripts/"));
                }

                if (request.getContext().getCredential().getUsername() == null)
                {
                    request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_SH.getUploadResource());
                }


                response = uploadAndExecuteScriptsLinux(request);

            }
            checkScriptResponse(request.getContext(), response);

            return response;
        }
        catch (FileRecoveryServiceException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }

    }

    /**
     * A DISK entry expands to one entry per partition returned by RtsUtils.convertDisk, so the
     * result can be longer than the request's path list. Item types other than the three handled
     * add nothing.
     */
    private List<String> getFiles(AgentSessionContext context, FileRecoveryRequest request)
    {
        List<String> result = new ArrayList<>();
        for (String filePath : request.getPaths())
        {
            switch (RtsUtils.getItemType(filePath))
            {
                case FILE:
                    result.add(RtsUtils.convertPath(context, filePath));
                    break;
                case PARTITION:
                    result.add(RtsUtils.convertPartition(context, filePath));
                    break;
                case DISK:
                    for (String partition : RtsUtils.convertDisk(context, filePath))
                        result.add(partition);
            }
        }

        return result;
    }

    /**
     * Reads getPathObjects by index up to the expanded file count, so that list must have at least
     * that many entries or get(i) throws.
     */
    private List<Integer> getFileTypes(AgentSessionContext context, FileRecoveryRequest request)
    {
        List<Integer> result = new ArrayList<>();

        List<String> files = getFiles(context, request);
        for (int i = 0; i < files.size(); i++)
            result.add(request.getPathObjects().get(i).getType());

        return result;
    }

    public ListItemsResult listFilesystem(AgentSessionContext context, String path) throws FileRecoveryServiceException
    {
        final ExecuteRequest executeRequest = new ExecuteRequest()
                .setContext(context)
                .addScriptRequest(generateListRequest(path));

        ScriptResponse response = context.isWindows() ?
                listFilesystemWindows(executeRequest) :
                listFilesystemLinux(executeRequest);
        checkScriptResponse(context, response);

        // A failed response with no result code that checkScriptResponse rejects still ends here,
        // with an exception that has no message.
        if (response.isFailed())
            throw new FileRecoveryServiceException();

        List logs = response.getResult(String.class).getData();
        // A null or empty data list becomes an empty result, never null.
        return new ListItemsResult(logs != null && !logs.isEmpty() ? logs : Collections.emptyList());
    }

    private ListScriptRequest generateListRequest(String path)
    {
        return new ListScriptRequest()
                .setDebug(true)
                .setPath(path.endsWith("\\") ? path.substring(0, path.length() - 1) : path)
                .setLogFile("script.log")
                .setScriptName("request.json");
    }

    private ScriptResponse listFilesystemWindows(ExecuteRequest request) throws FileRecoveryServiceException
    {
        final AgentSessionContext context = request.getContext();
        // The finally block clears the running-script flag on every exit, including failures
        // during upload or execution.
        checkRunningScript(context);

        ScriptResponse response;
        try
        {
            request
                    .addUploadResource(FileRecoveryUploadList.RTSUTILS_PSM1.getUploadResource())
                    .addUploadResource(FileRecoveryUploadList.LOGSERVICE_PSM1.getUploadResource())
                    .addUploadResource(FileRecoveryUploadList.LIST_FILESYSTEM_PS1.getUploadResource())
                    .addUploadResource(FileRecoveryUploadList.LIST_FILESYSTEM_BAT.getUploadResource().setSystemPath("c:\\acme_rts\\"));
            if (request.getContext().getCredential().getUsername() == null)
            {
                request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_BAT.getUploadResource());
            }

            response = uploadAndExecuteScriptsWindows(request);
        }
        catch (Throwable t)
        {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
        finally
        {
            context.setRunningScript(false);
        }

        return response;
    }

    private ScriptResponse listFilesystemLinux(ExecuteRequest request) throws FileRecoveryServiceException
    {
        final AgentSessionContext context = request.getContext();
        try
        {
            request
                    .addUploadResource(FileRecoveryUploadList.JSON_SH.getUploadResource())
                    .addUploadResource(FileRecoveryUploadList.LIST_FILESYSTEM_SH.getUploadResource()
                            .addParameter(context.getTransporterVid() != null && context.getCredential().getUsername() != null && !context.getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT) ?
                                    "-s --physical" : "-s")
                            .setSystemPath(context.getTransporterVid() != null && context.getCredential().getUsername() != null && !context.getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT) ?
                                    "/opt/acme/transporter/scripts/" : "/opt/acme/agent/scripts/"));
            if (request.getContext().getCredential().getUsername() == null)
            {
                request.addUploadResource(FileRecoveryUploadList.MOVE_ALL_RTS_SCRIPTING_FILES_SH.getUploadResource());
            }

            return uploadAndExecuteScriptsLinux(request);
        }
        catch (Throwable t)
        {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
    }

    @Override
    protected void checkScriptResponse(AgentSessionContext context, ScriptResponse scriptResponse) throws FileRecoveryServiceException
    {
        // The base class checks run first. The code mapping below applies only when a result
        // exists and reports failure.
        super.checkScriptResponse(context, scriptResponse);

        if (scriptResponse.getResult() != null)
        {
            final ScriptResponseData<Object> responseData = scriptResponse.getResult(Object.class);

            if (responseData.isSuccess())
                return;

            switch (responseData.getCode())
            {
                // Code 3 is reported as a location problem, with no detail from the script.
                case 3:
                    throw new
                            FileRecoveryServiceException(Lang.get("services.rts.file.location"));

                case 12:

                    final StringBuilder sb = new StringBuilder();
                    int n = 0;
                    // Each warning is logged and joined with newlines, with no newline before the
                    // first one. For example, warnings "a" and "b" give "a\nb", and no warnings
                    // give an empty message.
                    for (String errMessage : responseData.getWarnings())
                    {
                        getAlerter().error(errMessage);
                        sb.append(n++ > 0 ? '\n' : "").append(errMessage);
                    }

                    throw new FileRecoveryServiceException(sb.toString());


                case 1:
                case 2:
                // Codes 1, 2 and every unlisted code share the general error text, which includes
                // the script's own message.
                default:
                    throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error.argument", responseData.getMessage()));

            }
        }
    }

    /**
     * Executes PowerShell command to count the file system drive letters C to Z in use on the server.
     *
     * @param context The current AgentSessionContext containing connection and credential information.
     * @return The number of drive letters currently in use by the server.
     * @throws FileRecoveryServiceException If the PowerShell command fails or the output is malformed.
     */
    public int getNumberWindowsDriveLetter(AgentSessionContext context) throws FileRecoveryServiceException
    {
        final String buildWindowsDriveLetterCountCommand = "powershell.exe -command \"" + PS_DRIVE_LETTER_COUNT_SCRIPT + "\"";

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream())
        {
            // Runs cmd.exe /C through the transporter proxy using the host's credentials and
            // collects standard output into the buffer.
            executeCommand(
                    context.getTransporterHostProxyInfo(),
                    context.getTransporterHost(),
                    context.getHostInfo().getUsername(),
                    context.getHostInfo().getPassword(),
                    "cmd.exe",
                    new String[]{"/C", buildWindowsDriveLetterCountCommand},
                    outputStream);

            // Trimming removes the trailing line break, so output such as "3" followed by CR LF
            // parses as 3.
            String output = new String(outputStream.toByteArray(), StandardCharsets.UTF_8).trim();

            if (output.isEmpty() || !output.matches("\\d+"))
            {
                throw new FileRecoveryServiceException(Lang.get("services.rts.recovery.server.can.not.run.powershell.command"));
            }

            // A digit string too long for an int throws NumberFormatException here, which the
            // catch below wraps.
            return Integer.parseInt(output);
        }
        catch (Throwable t)
        {
            // Every failure is wrapped here, including the exception thrown above for non-numeric
            // output, which then becomes the cause.
            throw new FileRecoveryServiceException(t);
        }
    }

}
