/*
 * Pushes JSON request files and helper scripts to a Windows or Linux host, runs them and gathers
 * their result and log for recovery operations. The route depends on whether the session's
 * credential has a username. With a username, files travel over the host's C$ administrative share
 * (Windows) or through the Linux agent service. Without one, files go through the tenant's plugin
 * transporter service to the transporter, commands run there, and the result is taken from the
 * captured command output. A running-script flag on each AgentSessionContext, guarded by the
 * context's lock, keeps scripts on one host from running at the same time: checkRunningScript
 * claims it, and the cleanup steps release it. The class also maps command exit codes to
 * exceptions, sends stop signals, formats disk and partition mappings, and copies files from a
 * transporter to a VM agent in batches.
 */
package com.company.product.services.rts.rts.core.recovery;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFileRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.file.recovery.FileRecoveryServiceException;
import com.company.product.services.rts.file.recovery.RecoveryServerUnreachableException;
import com.company.product.services.rts.file.upload.FileRecoveryUploadList;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.upload.UploadResource;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base class for concrete recovery services, which reuse its upload, execute and cleanup steps.
 * Subclasses can hook into the end of a Windows script run by overriding onScriptCompleted.
 */
@SuppressWarnings("WeakerAccess")
public abstract class AbstractRecoveryService {
    /**
     * Resolver used to reload transporter hosts from inventory, to load stored credentials and to
     * convert hosts to plugin types.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Main progress and error log; transferLog also streams downloaded log files into its INFO
     * output stream.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;
    /**
     * Only used as the second sink of the plugin log service built for the tenant's transporter
     * plugin.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    /**
     * Runs the mover and stop-signal batch files on Windows hosts and downloads result and log
     * text from them.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;
    /**
     * Uploads request files, scripts and stop files to Linux hosts, runs scripts there and
     * downloads their output.
     */
    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;
    @Autowired
    private PluginService pluginService;
    /**
     * Built on first use by getDeploymentService rather than injected; stays null until then.
     */
    private SmbDeploymentService deploymentService;

    /**
     * File name written into the scripts folder to signal a stop request, either as an empty file
     * over SMB or from a classpath resource.
     */
    private static final String STOP_SIGNAL = "stop.signal";
    /**
     * MessageFormat pattern whose {0} is replaced by the host name, so every Windows file path is
     * built on that host's C$ administrative share folder.
     */
    private static final String SMB_FOLDER = "smb://{0}/C$/vendor_rts/";
    //Linux script folder used with a VM agent or without credentials
    protected static final String LINUX_AGENT_PATH = "/opt/vendor/agent/scripts/";
    //Linux script folder used for non-VM-agent transporters reached with credentials
    protected static final String LINUX_TRANSPORTER_PATH = "/opt/vendor/transporter/scripts/";
    /**
     * Local Windows form of the folder that the SMB pattern reaches over the share.
     */
    protected static final String WINDOWS_AGENT_PATH = "c:\\vendor_rts\\";
    protected static final String REQUEST_JSON = "request.json";
    private static final String RESULT_JSON = "result.json";
    protected static final String SCRIPT_LOG = "script.log";
    protected static final String ROBOCOPY_LOG = "robocopy.log";
    /**
     * Classpath resource whose content is uploaded as the stop file on Linux hosts.
     */
    private static final String STOP_SIGNAL_RESOURCE = "scripting/rts/file/stop.signal";

    protected static final String CMD_EXE = "cmd.exe";
    private static final String BIN_SH = "/bin/sh";
    /**
     * Run through cmd.exe /C on the agent route to delete the whole Windows scripts folder with
     * its subfolders, without prompting.
     */
    private static final String REMOVE_RTS_FOLDER_CMD = "rmdir /s /q C:\\vendor_rts";
    /**
     * Removes the two batch files left by the agent route; the names are relative, so they resolve
     * against the command's working directory.
     */
    private static final String DELETE_RTS_FILES_CMD = "del movertsscriptingfiles.bat sendstopsignal.bat";
    private static final String SCRIPTS_FOLDER = "scripts";
    private static final String MOVE_RTS_SCRIPTING_FILES_SH = "movertsscriptingfiles.sh";
    private static final String ERROR_LOG = "error.log";
    private static final String FILERECOVERYSERVICE_SH = "filerecoveryservice.sh";
    private static final String MOUNT_SH = "mount.sh";
    private static final String JSON_SH = "json.sh";
    private static final String LISTFILESYSTEM_SH = "listfilesystem.sh";

    private static final String REMOVE_COMMAND = "rm";
    private static final String MOVE_RTS_SCRIPTING_FILES_BAT = "movertsscriptingfiles.bat";
    private static final String GRANT_FILE_PERMISSION = "Grant permission for %s";
    /**
     * Always followed by a space and an absolute script path, then run as one /bin/sh -c argument.
     */
    private static final String GRANT_777_PERMISSION = "chmod 777";
    private static final String SEND_STOP_SIGNAL_SH = "sendstopsignal.sh";
    private static final String SEND_STOP_SIGNAL_BAT = "sendstopsignal.bat";
    private static final String REMOVE_TEMP_SCRIPT = "Remove temporary script.";

    /**
     * Each tenant gets its own transporter service, created on the first get() for that tenant
     * from a new Universal plugin instance. A plugin setup failure becomes an unchecked
     * RuntimeException at the get() call, so the checked-exception handling of the callers does
     * not catch it.
     */
    private final TenantLocal<TransporterService> pluginTransporterService = new TenantLocal<TransporterService>() {
        @Override
        protected TransporterService initialValue() {
            try {
                // Routes plugin log output to both the FLR and dump alerters.
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);

                UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(
                        PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
                return plugin.getTransporterService();
            } catch (PluginServiceException e) {
                throw new RuntimeException("Fatal error: cannot setup plugin transporter service for the tenant", e);
            }
        }
    };

    protected GenericResolver getResolver() {
        return gr;
    }

    protected Alerter getAlerter() {
        return alerter;
    }

    protected AgentService getWindowsAgentService() {
        return windowsAgentService;
    }

    protected AgentService getLinuxAgentService() {
        return linuxAgentService;
    }

    /**
     * Creates the SMB service on first call; later calls return the same instance.
     */
    protected SmbDeploymentService getDeploymentService() {
        if (null == deploymentService) {
            deploymentService = new SmbDeploymentServiceImpl();
        }
        return deploymentService;
    }

    /**
     * Runs the Windows scripts: uploads the requests and scripts, runs each resource flagged for
     * execution through cmd.exe, fills a ScriptResponse, then runs cleanup. SMB and plugin errors
     * produce a failed response, while other errors are thrown.
     */
    protected ScriptResponse uploadAndExecuteScriptsWindows(ExecuteRequest request) throws FileRecoveryServiceException {
        ScriptResponse scriptResponse = new ScriptResponse();
        AgentSessionContext context = request.getContext();
        boolean keepScripts = request.isKeepScripts();
        // Script upload is skipped only when the caller keeps scripts and an earlier run marked
        // them deployed. For example, two keepScripts calls on one context upload scripts once;
        // the second call still uploads fresh requests.
        boolean reuseDeployedScripts = keepScripts && context.isScriptsDeployed();

        try (OutputStream dumpStream = new ByteArrayOutputStream()) {

            // A credential with a username selects the SMB route. The folder is created if needed
            // and the old result.json is deleted first, so a result left from an earlier run
            // cannot be read back as this run's result.
            if (request.getContext().getCredential().getUsername() != null) {
                createAgentFolder(context.getHostInfo());
                deleteResultFile(context.getHostInfo());
                uploadRequests(context, request.getRequestList());
                if (!reuseDeployedScripts) {
                    uploadScriptsWindows(context, request.getUploadResourceList());
                }
            } else {
                // Without a username, requests and scripts go to the transporter through the
                // plugin service; no SMB folder or result-file reset is done.
                uploadRequestsViaAgent(context, request.getRequestList());
                if (!reuseDeployedScripts) {
                    uploadScriptsWindowsViaAgent(context, request.getUploadResourceList());
                }
            }

            // Marked only after every upload has succeeded, so the next keepScripts call can skip
            // the script upload.
            if (keepScripts) {
                context.setScriptsDeployed(true);
            }

            // Each executed script overwrites the response fields, so the returned response
            // describes the last executed resource in the list.
            for (UploadResource script : request.getUploadResourceList()) {
                if (script.isExecute()) {
                    getAlerter().l7info("services.rts.file.script.processing1", script.getName());
                    // /C makes cmd.exe run the script's system path and then exit, so the command
                    // returns when the script finishes.
                    String[] args = {"/C", script.getSystemPath()};
                    // Output of every execution goes into the single dumpStream opened for this
                    // call.
                    ExecuteCommandResponse response = executeCommand(context.getTransporterHostProxyInfo(),
                            context.getTransporterHost(),
                            context.getHostInfo().getUsername(), context.getHostInfo().getPassword(),
                            CMD_EXE,
                            args, dumpStream);

                    String result;
                    String log;
                    // With credentials, the script writes result.json and script.log into the
                    // share folder and they are read back. Otherwise the JSON result is found
                    // inside the captured console output, which also serves as the log.
                    if (context.getCredential().getUsername() != null) {
                        result = getFileContent(context, RESULT_JSON);
                        log = transferLog(context, SCRIPT_LOG);
                    } else {
                        String outputString = dumpStream.toString();
                        result = getJsonFromContent(outputString);
                        log = outputString;
                    }
                    scriptResponse.setLog(log)
                            .setResult(result)
                            .setResponse(response);
                    // On failure, robocopy.log is also streamed into the alerter; its summary
                    // string is not kept in the response.
                    if (scriptResponse.isFailed()) {
                        transferLog(context, ROBOCOPY_LOG);
                    }
                }
            }
        } catch (SmbDeploymentServiceException | GenericException e) {
            scriptResponse.setLog(e.getMessage())
                    .setResult("")
                    .setResponse(ExecuteCommandResponse.failed(1));
        } catch (FileRecoveryServiceException e) {
            getAlerter().error(e);
            throw e;
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        } finally {
            // The hook runs even after a failure, with whatever response fields were set. Its own
            // errors are only logged so that script cleanup still happens.
            try {
                onScriptCompleted(request, scriptResponse);
            } catch (Throwable t) {
                getAlerter().error(t);
            }

            // Kept scripts stay on the host for reuse and only the running flag is cleared.
            // Otherwise removeScriptsWindows deletes the files and clears both the running and
            // deployed flags.
            if (keepScripts) {
                context.setRunningScript(false);
            } else {
                removeScriptsWindows(context);
            }
        }
        return scriptResponse;
    }

    /**
     * Default does nothing; called from the finally block of the Windows run with the request and
     * the response built so far.
     */
    protected void onScriptCompleted(ExecuteRequest request, ScriptResponse response) {

    }

    /**
     * Copies each resource from the upload resource store to the host's share folder, naming the
     * file after the resource.
     */
    private void uploadScriptsWindows(AgentSessionContext context, List<UploadResource> scriptList)
            throws SmbDeploymentServiceException, IOException {
        HostInfo hostInfo = context.getHostInfo();
        String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
        for (UploadResource script : scriptList) {
            String path = smbPath + script.getName();
            getAlerter().l7info("services.rts.file.script.upload", script.getResourcePath(), path);
            InputStream inputStream = StreamUtils.getUploadResourceStream(script.getResourcePath());
            // The available() byte count is used only for the upload log message.
            int size = inputStream.available();
            getDeploymentService().uploadFile(new UploadFileRequest(hostInfo, path, inputStream, null));
            getAlerter().l7info("services.rts.file.script.upload.data", script.getResourcePath(), size);
        }
    }

    /**
     * Uploads one classpath script to the transporter through the plugin service under the bare
     * script name. The vmagent or agent folder name appears only in the log line.
     */
    private void uploadScriptsViaAgent(AgentSessionContext context, Credential credential, UploadResource script) throws GenericException, IOException {
        TransporterHost th = getTransporterFromContext(context);

        if (th == null) {
            throw new GenericException(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
        }

        String scriptName = script.getName();
        String fullPath = script.getResourcePath();

        try (InputStream inputStream = StreamUtils.getResourceAsStream(fullPath)) {
            // Only picks the folder name shown in the log message; the upload target is the script
            // name alone.
            String folder = context.isWindows() ? "vmagent" : "agent";
            alerter.l7info("services.rts.file.script.upload", fullPath, folder + "/" + scriptName);
            int size = inputStream.available();
            uploadFileViaAgent(th, credential, inputStream, scriptName,null);
            alerter.l7info("services.rts.file.script.upload.data", fullPath, size);
        } catch (IOException t) {
            // Rewrapped so the caller sees a new IOException whose cause is the original.
            throw new IOException(t);
        }
    }

    /**
     * Uploads the scripts one by one through the transporter. The moment the mover batch file is
     * uploaded, it is run through the Windows agent service, so list order matters: resources
     * listed after the mover are uploaded after it has already run.
     */
    private void uploadScriptsWindowsViaAgent(AgentSessionContext context, List<UploadResource> scriptList) throws
            GenericException, IOException {
        // Password-type credential with a null username and password, which is what the
        // transporter route sends.
        String username = null;
        String password = null;
        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(username)
                .setPassword(password);
        StopListener stopListener = null;
        for (UploadResource script : scriptList) {
            String scriptName = script.getName();
            uploadScriptsViaAgent(context, credential, script);
            if (scriptName.equalsIgnoreCase(MOVE_RTS_SCRIPTING_FILES_BAT)) {
                getAlerter().l7info("services.rts.file.script.processing1", script.toString());
                try {
                    ExecuteCommandResponse response = windowsAgentService.runCommand(context.getHostInfo(),
                            ".\\" + scriptName,
                            new String[]{}, stopListener);
                    getAlerter().l7info("services.rts.file.script.finish", MOVE_RTS_SCRIPTING_FILES_BAT, response.toString());
                } catch (AgentServiceException e) {
                    getAlerter().l7error("services.rts.file.script.finish", MOVE_RTS_SCRIPTING_FILES_BAT, e.getCause().getMessage());
                }
            }
        }
    }

    /**
     * Builds a plugin execute request from the host, credentials, program and arguments, with the
     * command output written to outputStream. When a proxy transporter is given, its proxy info is
     * attached to the request's host info. The request runs through the tenant's transporter
     * service.
     */
    public ExecuteCommandResponse executeCommand(TransporterHost proxyTransporter, TransporterHost th, String username,
                                                 String password,
                                                 String scriptPath, String[] args,
                                                 OutputStream outputStream) throws GenericException {
        ExecuteCommandRequest request = new ExecuteCommandRequest(
                PluginDtoHelperService.toPluginType(th), username, password, scriptPath, args,
                outputStream, null);

        if (proxyTransporter != null) {
            request.getHostInfo().setTransporterHostProxyInfo(
                    proxyTransporter.toTransporterHostProxyInfo());
        }
        return pluginTransporterService.get().executeCommand(request);
    }

    /**
     * Convenience overload without a proxy that never propagates GenericException. It logs either
     * the response or the exception cause's message under the script-finish key, labelled with
     * scriptName.
     */
    public void executeCommand(TransporterHost th, String username,
                               String password,
                               String scriptPath, String[] args,
                               OutputStream outputStream, String scriptName) {
        try {
            ExecuteCommandResponse response = executeCommand(null, th, username, password, scriptPath, args, outputStream);
            getAlerter().l7info("services.rts.file.script.finish", scriptName, response.toString());
        } catch (GenericException e) {
            getAlerter().l7info("services.rts.file.script.finish", scriptName, e.getCause().getMessage());
        }
    }

    /**
     * Runs in two passes. The first uploads every script and makes the JSON helper, mount and
     * mover scripts executable with chmod 777 right after each upload. The second runs the mover
     * through /bin/sh, so it starts only after all scripts have been uploaded and made executable.
     */
    private void uploadScriptsLinuxViaAgent(AgentSessionContext context, List<UploadResource> scriptList) throws
            GenericException, IOException {
        String username = null;
        String password = null;
        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(username)
                .setPassword(password);
        TransporterHost th = getTransporterFromContext(context);

        if (th == null) {
            throw new GenericException(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
        }
        for (UploadResource script : scriptList) {
            String scriptName = script.getName();
            uploadScriptsViaAgent(context, credential, script);
            if (scriptName.equalsIgnoreCase(JSON_SH) || scriptName.equalsIgnoreCase(MOUNT_SH) ||
                    scriptName.equalsIgnoreCase(MOVE_RTS_SCRIPTING_FILES_SH)) {
                getAlerter().info(String.format(GRANT_FILE_PERMISSION, script));
                // For mount.sh the arguments become "-c" followed by "chmod 777 " and the script's
                // absolute path in the agent folder, run as one shell command.
                String[] args = {"-c", GRANT_777_PERMISSION + " /opt/vendor/agent/" + scriptName};
                executeCommand(th, username, password, BIN_SH, args,
                        new ByteArrayOutputStream(), scriptName);
            }
        }
        for (UploadResource script : scriptList) {
            String scriptName = script.getName();
            if (scriptName.equalsIgnoreCase(MOVE_RTS_SCRIPTING_FILES_SH)) {
                getAlerter().l7info("services.rts.file.script.processing1", scriptName);
                // Passed as the script file argument to /bin/sh, so the script does not need its
                // own execute bit to run.
                String[] args = {"/opt/vendor/agent/" + scriptName};
                executeCommand(th, username, password, BIN_SH, args,
                        new ByteArrayOutputStream(), scriptName);
            }
        }
    }

    /**
     * A username in the session credential selects the agent or transporter route; otherwise the
     * VM agent route is used.
     */
    protected ScriptResponse uploadAndExecuteScriptsLinux(ExecuteRequest request) throws FileRecoveryServiceException {
        if (request.getContext().getCredential().getUsername() != null) {
            return uploadAndExecuteScriptsLinuxViaAgentOrTransporter(request);
        } else {
            return uploadAndExecuteScriptsLinuxViaVmAgent(request);
        }
    }

    /**
     * VM agent route. It waits for the host's running flag, uploads requests and scripts through
     * the transporter, and runs each executable resource as /bin/sh with the system path and "-s",
     * with no credentials. The result is taken from that run's captured output.
     */
    private ScriptResponse uploadAndExecuteScriptsLinuxViaVmAgent(ExecuteRequest request) throws FileRecoveryServiceException {
        ScriptResponse scriptResponse = new ScriptResponse();
        AgentSessionContext context = request.getContext();
        checkRunningScript(context);

        try {
            uploadRequestsViaAgent(context, request.getRequestList());
            uploadScriptsLinuxViaAgent(context, request.getUploadResourceList());
            for (UploadResource script : request.getUploadResourceList()) {
                if (script.isExecute()) {
                    getAlerter().l7info("services.rts.file.script.processing1", script.getName());
                    String[] args = {script.getSystemPath(), "-s"};
                    // Each run gets its own stream, so the parsed JSON and log come only from that
                    // script's output.
                    OutputStream dumpStream = new ByteArrayOutputStream();
                    ExecuteCommandResponse response = executeCommand(context.getTransporterHostProxyInfo(),
                            context.getTransporterHost(),
                            null, null,
                            BIN_SH,
                            args, dumpStream);

                    String result;
                    String log;
                    if (context.getCredential().getUsername() != null) {
                        result = getFileContent(context, RESULT_JSON);
                        log = transferLog(context, SCRIPT_LOG);
                    } else {
                        String outputString = dumpStream.toString();
                        result = getJsonFromContent(outputString);
                        log = outputString;
                    }
                    scriptResponse.setLog(log)
                            .setResult(result)
                            .setResponse(response);
                }
            }
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        } finally {
            removeScriptsLinux(context);
        }
        return scriptResponse;
    }

    /**
     * Credential route. After claiming the running flag and uploading requests, each resource is
     * uploaded into the Linux folder for this context. If it is executable, it runs immediately
     * through the Linux agent service with its own parameters. The finally block releases the flag
     * but leaves the uploaded files in place.
     */
    private ScriptResponse uploadAndExecuteScriptsLinuxViaAgentOrTransporter(ExecuteRequest request) throws FileRecoveryServiceException {
        ScriptResponse scriptResponse = new ScriptResponse();
        AgentSessionContext context = request.getContext();
        StopListener stopListener = null;
        checkRunningScript(context);

        try {
            uploadRequests(context, request.getRequestList());
            for (UploadResource script : request.getUploadResourceList()) {
                String path = getLinuxAgentFolderPath(context) + script.getName();
                getAlerter().l7info("services.rts.file.script.upload", script.getResourcePath(), path);
                InputStream inputStream = StreamUtils.getUploadResourceStream(script.getResourcePath());
                int size = inputStream.available();
                getLinuxAgentService().uploadStream(context.getHostInfo(), path, inputStream, null);
                getAlerter().l7info("services.rts.file.script.upload.data", script.getResourcePath(), size);

                if (script.isExecute()) {
                    getAlerter().l7info("services.rts.file.script.processing1", script.toString(true));
                    ExecuteCommandResponse response =
                            getLinuxAgentService().runCommand(context.getHostInfo(), script.getSystemPath(),
                                    script.getParametersAsArray(), stopListener);
                    // The log and result are read after each executed script, so later executable
                    // resources overwrite the fields of earlier ones.
                    scriptResponse.setLog(transferLog(context, SCRIPT_LOG))
                            .setResult(getFileContent(context, RESULT_JSON))
                            .setResponse(response);
                }
            }
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        } finally {
            context.setRunningScript(false);
        }
        return scriptResponse;
    }

    /**
     * Logs the script's log and result, then throws if the command response is missing or failed,
     * using the exit-code rules of the operating system that actually ran the script.
     */
    protected void checkScriptResponse(AgentSessionContext context, ScriptResponse scriptResponse) throws FileRecoveryServiceException {
        if (scriptResponse.getLog() != null) {
            getAlerter().info(scriptResponse.getLog());
        }
        if (scriptResponse.getResult() != null) {
            getAlerter().info(scriptResponse.getResult());
        }

        // When mounting to a proxy transporter, the proxy's OS decides. For example, a Linux VM
        // mounted through a Windows proxy is checked with the Windows rules.
        boolean isWindows = context.isMountToProxyTransporter() ? context.isProxyTransporterWindows() : context.isWindows();

        if (isWindows) {
            checkWindowsResponse(scriptResponse.getResponse());
        } else {
            checkLinuxResponse(scriptResponse.getResponse());
        }
    }

    /**
     * A null response or any failed exit code other than -1 gives the general error. Exit code -1
     * gives RecoveryServerUnreachableException with the timeout message.
     */
    private void checkLinuxResponse(ExecuteCommandResponse response) throws FileRecoveryServiceException {
        if (response == null) {
            throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error"));
        }
        if (response.isFailed()) {
            if (response.getExitCode() == -1) {
                throw new RecoveryServerUnreachableException(Lang.get("services.rts.timeout.error"));
            } else {
                throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error"));
            }
        }
    }

    /**
     * Same mapping as the Linux check, written as a switch on the exit code of a failed response.
     */
    private void checkWindowsResponse(ExecuteCommandResponse response) throws FileRecoveryServiceException {
        if (response == null) {
            throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error"));
        }
        if (response.isFailed()) {
            switch (response.getExitCode()) {
                case -1:
                    throw new RecoveryServerUnreachableException(Lang.get("services.rts.timeout.error"));
                default:
                    throw new FileRecoveryServiceException(Lang.get("services.rts.file.general.error"));
            }
        }
    }

    /**
     * Downloads a result file as text from the share folder (Windows) or the context's Linux
     * folder. A null or empty name, or any download error, gives "" after logging, so an empty
     * result can mean the file is missing.
     */
    private String getFileContent(AgentSessionContext context, String fileName) {
        String logContent = "";
        StopListener stopListener = null;
        if (fileName == null || "".equals(fileName)) {
            return logContent;
        }
        HostInfo hostInfo = context.getHostInfo();
        try {

            if (context.isWindows()) {
                String downloadPath = MessageFormat.format(SMB_FOLDER + fileName, hostInfo.getHost());
                logContent = getWindowsAgentService().downloadText(hostInfo, downloadPath, stopListener);
            } else {
                String downloadPath = getLinuxAgentFolderPath(context) + fileName;
                logContent = getLinuxAgentService().downloadText(hostInfo, downloadPath, stopListener);
            }
        } catch (Exception e) {
            getAlerter().error(e);
        }
        return logContent;
    }

    /**
     * Streams a log file from the host into the alerter's INFO output and returns a localized
     * summary with the transferred size in readable units. It never throws: a missing file name or
     * a download error returns a localized error message instead.
     */
    private String transferLog(AgentSessionContext context, String fileName) {
        StopListener stopListener = null;
        if (fileName == null || "".equals(fileName)) {
            return Lang.get("services.rts.log.transfer.error", Lang.get("services.rts.log.file.not.specified"));
        }
        HostInfo hostInfo = context.getHostInfo();
        try (OutputStream os = getAlerter().getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
            int transferred;

            if (context.isWindows()) {
                String downloadPath = MessageFormat.format(SMB_FOLDER + fileName, hostInfo.getHost());
                transferred = getWindowsAgentService().downloadToStream(hostInfo, downloadPath, os, stopListener);
            } else {
                String downloadPath = getLinuxAgentFolderPath(context) + fileName;
                transferred = getLinuxAgentService().downloadToStream(hostInfo, downloadPath, os, stopListener);
            }

            return Lang.get("services.rts.log.transferred", fileName, RenderingUtils.prettyBytes((long) transferred));

        } catch (Exception e) {
            getAlerter().error(e);
            return Lang.get("services.rts.log.transfer.error", e.getMessage());
        }
    }

    /**
     * Claims the per-context running flag, waiting if another script holds it. The check and the
     * set happen together under the context's lock, so two callers cannot both see the flag clear
     * and claim it.
     */
    protected void checkRunningScript(AgentSessionContext context) {
        synchronized (context.getLOCK()) {
            if (!context.isRunningScript()) {
                context.setRunningScript(true);
                return;
            }
        }
        getAlerter().l7info("services.rts.file.script.waiting.start", context.getHostInfo().getHost());
        boolean interrupted = false;
        // Polls every 15 seconds with no timeout; the loop only exits once the flag is seen clear
        // and claimed.
        while (true) {
            try {
                // Sleeps outside the lock so that the script holding the flag can clear it in the
                // meantime.
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                // An interrupt does not end the wait; it is remembered and restored once the flag
                // has been claimed.
                interrupted = true;
            }

            synchronized (context.getLOCK()) {
                if (!context.isRunningScript()) {
                    context.setRunningScript(true);
                    break;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        getAlerter().l7info("services.rts.file.script.waiting.finish", context.getHostInfo().getHost());
    }

    /**
     * Turns the disk mapping of the virtual mount session into "key=value" strings. Both sides are
     * lowercased and then passed through reverseDiskId. The order follows the map's iteration
     * order.
     */
    protected List<String> getDisks(AgentSessionContext context) {

        Map<String, String> diskMapping = RtsUtils.getDiskMapping(context.getVirtualMountSessionContext());
        List<String> result = new ArrayList<>();
        if (!diskMapping.isEmpty()) {
            for (String key : diskMapping.keySet()) {
                result.add(RtsUtils.reverseDiskId(key.toLowerCase()) + "=" + RtsUtils.reverseDiskId(diskMapping.get(key).toLowerCase()));
            }
        }
        return result;
    }

    /**
     * Same "key=value" form for the mounted partitions, with keys and values taken as they are.
     */
    protected List<String> getPartitions(AgentSessionContext context) {
        Map<String, String> partitionMapping = RtsUtils.getMountedPartitionsMapping(context.getVirtualMountSessionContext());
        List<String> result = new ArrayList<>();
        if (!partitionMapping.isEmpty()) {
            for (String key : partitionMapping.keySet()) {
                result.add(key + "=" + partitionMapping.get(key));
            }
        }
        return result;
    }

    /**
     * Serializes each script request to UTF-8 JSON and uploads it under the last path component of
     * its name. For example, "scripts/request.json" becomes request.json inside the target folder.
     * Windows hosts receive it over SMB after the folder is ensured, and Linux hosts through the
     * agent service. Any failure is logged and wrapped.
     */
    protected void uploadRequests(AgentSessionContext context,
                                  List<ScriptRequest> scriptRequestList) throws FileRecoveryServiceException {
        try {
            for (ScriptRequest scriptRequest : scriptRequestList) {
                String requestName = scriptRequest.getScriptName();
                InputStream is = new ByteArrayInputStream(convertRequestToJson(scriptRequest)
                        .getBytes(StandardCharsets.UTF_8));
                String folder = context.isWindows() ? MessageFormat.format(SMB_FOLDER, context.getHostInfo().getHost())
                        : getLinuxAgentFolderPath(context);
                getAlerter().l7info("services.rts.file.request.upload", requestName, folder, is.available());
                HostInfo hostInfo = context.getHostInfo();
                requestName = FilenameUtils.getName(requestName);
                if (context.isWindows()) {
                    // The folder check runs again for each request, so the share folder exists
                    // even when this method is called on its own.
                    createAgentFolder(hostInfo);
                    getDeploymentService().uploadFile(new UploadFileRequest(hostInfo, folder + requestName, is, null));
                } else {
                    getLinuxAgentService().uploadStream(hostInfo, folder + requestName, is, null);
                }
            }
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
    }

    /**
     * Uploads serialized requests through the plugin transporter service, resolving the
     * transporter first. A missing transporter fails before any file is sent.
     */
    protected void uploadRequestsViaAgent(AgentSessionContext context,
                                          List<ScriptRequest> scriptRequestList) throws FileRecoveryServiceException {
        InputStream is = null;
        try {
            Credential credential = new Credential()
                    .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername(null)
                    .setPassword(null);
            TransporterHost th = getTransporterFromContext(context);

            if (th == null) {
                throw new FileRecoveryServiceException(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
            }

            for (ScriptRequest scriptRequest : scriptRequestList) {
                String requestName = scriptRequest.getScriptName();
                is = new ByteArrayInputStream(convertRequestToJson(scriptRequest)
                        .getBytes(StandardCharsets.UTF_8));
                // The folder name is used only in the log line; the file is uploaded under the
                // bare request name.
                String folder = context.isWindows() ? "vmagent" : "agent";
                getAlerter().l7info("services.rts.file.request.upload", requestName, folder, is.available());
                requestName = FilenameUtils.getName(requestName);
                uploadFileViaAgent(th, credential, is, requestName,null);
            }
            if (is != null) {
                is.close();
            }
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new FileRecoveryServiceException(t);
        }
    }

    /**
     * Sends a stream to the transporter through the tenant's plugin service. The stop check is a
     * supplier read by the plugin; a null listener means the upload is never reported as stopped.
     */
    public void uploadFileViaAgent(TransporterHost th, Credential credential,
                                   InputStream sourceInputStream, String targetPath,
                                   StopListener stopListener) throws GenericException {

        TransporterHostInfo transporterHostInfo = PluginDtoHelperService.toPluginType(th, credential);
        com.company.product.api.plugin.features.transporter.call.UploadFileRequest request =
                new com.company.product.api.plugin.features.transporter.call.UploadFileRequest(
                        transporterHostInfo, targetPath, sourceInputStream,
                        () -> stopListener != null && stopListener.isStopped(),
                        com.company.product.api.plugin.features.transporter.call.UploadFileRequest.TARGET.TRANSPORTER);

        pluginTransporterService.get().uploadFile(request);
    }

    /**
     * Creates the share folder only when the existence check reports it missing.
     */
    private void createAgentFolder(HostInfo hostInfo) throws SmbDeploymentServiceException {
        String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
        if (!getDeploymentService().checkFolder(new CheckFolderRequest(hostInfo, smbPath))) {
            getDeploymentService().createFolder(new CreateFolderRequest(hostInfo, smbPath));
        }
    }

    /**
     * Deletes the share's result.json. An SMB failure becomes a localized reset error that
     * includes the full share path and the error description.
     */
    private void deleteResultFile(HostInfo hostInfo) throws FileRecoveryServiceException {
        String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost()) + RESULT_JSON;
        try {
            getDeploymentService().deleteFile(new DeleteFileRequest(hostInfo, smbPath));
        } catch (SmbDeploymentServiceException e) {
            throw new FileRecoveryServiceException(Lang.get("services.rts.result.reset.error", smbPath, Utils.getDescription(e)));
        }
    }

    /**
     * Serializes the request bean with a fresh default Jackson mapper, so property names follow
     * the bean's getters.
     */
    private String convertRequestToJson(ScriptRequest request) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(request);
    }

    /**
     * Converts a credential DTO into the plugin credential type. Only PASSWORD credentials are
     * supported, and any other type throws FeatureNotSupportedException. For a masked password,
     * the stored credential is loaded by the DTO's id, and both its username and password replace
     * the DTO's values.
     */
    protected com.company.product.api.plugin.misc.Credential getCredential(CredentialDto credentialDto) {
        switch(credentialDto.getType()) {
            case PASSWORD:
                // A masked password means the stored credential's password is used instead.
                if ("$FAKE_PASSWORD$".equals(credentialDto.getPassword())) {
                    Credential dbCredential = gr.get(Credential.class, credentialDto.getId());
                    return new com.company.product.api.plugin.misc.Credential(null, dbCredential.getUsername(), dbCredential.getPassword());
                }

                return new com.company.product.api.plugin.misc.Credential(null, credentialDto.getUsername(),
                        credentialDto.getPassword());
            default:
                throw new FeatureNotSupportedException("not supported credentials type " + credentialDto.getType());
        }
    }

    /**
     * Does nothing for NAS sessions in this class.
     */
    public void sendStopSignal(NasSessionContext context) throws FileRecoveryServiceException {
    }

    /**
     * Requests a stop by placing the stop file in the scripts folder. On Windows an empty file is
     * created over SMB; on Linux the stop resource is uploaded into this context's Linux folder.
     * Failures are wrapped.
     */
    public void sendStopSignal(AgentSessionContext context) throws FileRecoveryServiceException {
        getAlerter().l7info("services.rts.file.script.stop");
        HostInfo hostInfo = context.getHostInfo();
        if (context.isWindows()) {
            String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
            String file = smbPath + STOP_SIGNAL;
            try {
                getDeploymentService().createEmptyFile(new CreateFileRequest(hostInfo, file));
            } catch (Throwable t) {
                throw new FileRecoveryServiceException(t);
            }
        } else {
            try {
                String path = getLinuxAgentFolderPath(context) + STOP_SIGNAL;
                try (InputStream inputStream = StreamUtils.getResourceAsStream(STOP_SIGNAL_RESOURCE)) {
                    linuxAgentService.uploadStream(context.getHostInfo(), path, inputStream, null);
                }
            } catch (AgentServiceException | IOException e) {
                throw new FileRecoveryServiceException(e);
            }
        }
    }

    /**
     * Stop request for the transporter route. It uploads the stop file and then the OS-specific
     * sender script through the transporter, and runs the sender once it is uploaded. The stop
     * file is added to the list first, so it is already on the transporter when the sender runs.
     */
    public void sendStopSignalViaVmAgent(AgentSessionContext context) throws FileRecoveryServiceException {
        alerter.l7info("services.rts.file.script.stop");
        StopListener stopListener = null;
        ExecuteRequest executeRequest = new ExecuteRequest()
                .addUploadResource(FileRecoveryUploadList.STOP_SIGNAL.getUploadResource());

        if (context.isWindows()) {
            executeRequest.addUploadResource(FileRecoveryUploadList.SEND_STOP_SIGNAL_BAT.getUploadResource());
        } else {
            executeRequest.addUploadResource(FileRecoveryUploadList.SEND_STOP_SIGNAL_SH.getUploadResource());
        }

        // Null credentials are used both for the uploads and for the shell commands on the Linux
        // branch.
        String username = null;
        String password = null;

        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(username)
                .setPassword(password);
        TransporterHost th = getTransporterFromContext(context);

        if (th == null) {
            throw new FileRecoveryServiceException(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
        }

        List<UploadResource> scriptList = executeRequest.getUploadResourceList();
        for (UploadResource script : scriptList) {
            String scriptName = script.getName();
            try {
                uploadScriptsViaAgent(context, credential, script);
            } catch (IOException | GenericException t) {
                throw new FileRecoveryServiceException(t);
            }

            if (context.isWindows()) {
                if (scriptName.equalsIgnoreCase(SEND_STOP_SIGNAL_BAT)) {
                    alerter.l7info("services.rts.file.script.processing1", script.getName());
                    try {
                        ExecuteCommandResponse response = windowsAgentService.runCommand(context.getHostInfo(), ".\\" + scriptName,
                                new String[]{}, stopListener);
                        alerter.l7info("services.rts.file.script.finish", SEND_STOP_SIGNAL_BAT, response.toString());
                    } catch (AgentServiceException e) {
                        // An agent failure is logged at info level with its cause's message and is
                        // not rethrown.
                        alerter.l7info("services.rts.file.script.finish", SEND_STOP_SIGNAL_BAT, e.getCause().getMessage());
                    }
                }
            } else {
                if (scriptName.equalsIgnoreCase(SEND_STOP_SIGNAL_SH)) {
                    // On Linux the sender is first made executable with chmod 777, then run
                    // through /bin/sh by its absolute path in the agent folder; errors from either
                    // command are only logged.
                    alerter.info(String.format(GRANT_FILE_PERMISSION, scriptName));
                    String[] args = {"-c", GRANT_777_PERMISSION + " /opt/vendor/agent/" + SEND_STOP_SIGNAL_SH};
                    executeCommand(th, username, password, BIN_SH, args,
                            new ByteArrayOutputStream(), scriptName);

                    alerter.l7info("services.rts.file.script.processing1", scriptName);
                    args = new String[]{"/opt/vendor/agent/" + SEND_STOP_SIGNAL_SH};
                    executeCommand(th, username, password, BIN_SH, args,
                            new ByteArrayOutputStream(), scriptName);
                }
            }
        }
    }

    /**
     * Cleans up after a Windows run. The credential route deletes the whole share folder and only
     * logs errors. The transporter route runs two cmd.exe /C commands: one removes the scripts
     * folder and one deletes the leftover batch files.
     */
    private void removeScriptsWindows(AgentSessionContext context) {
        if (context.getCredential().getUsername() != null) {
            HostInfo hostInfo = context.getHostInfo();
            String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
            try {
                getDeploymentService().deleteFolder(new DeleteFolderRequest(hostInfo, smbPath));
            } catch (Throwable t) {
                getAlerter().error(t);
            }
        } else {
            TransporterHost th = getTransporterFromContext(context);

            if (th == null) {
                // A missing transporter is logged and the method returns at once.
                alerter.l7error("services.inventory.cannot.find", context.getTransporterVid());
                return;
            }

            String[] commands = {REMOVE_RTS_FOLDER_CMD, DELETE_RTS_FILES_CMD};
            for (String command : commands) {
                String[] args = {"/C", command};
                executeCommand(th, null, null, CMD_EXE,
                        args, new ByteArrayOutputStream(), command);
            }
        }
        // Clearing the deployed flag makes the next keepScripts run upload the scripts again;
        // clearing the running flag lets a waiting checkRunningScript proceed.
        context.setScriptsDeployed(false);
        context.setRunningScript(false);
    }


    /**
     * Deletes the temporary Linux scripts with one rm command run through the transporter. The
     * running flag is cleared both when the transporter is missing and after the command, so
     * waiting callers are released either way.
     */
    private void removeScriptsLinux(AgentSessionContext context) {
        TransporterHost th = getTransporterFromContext(context);

        if (th == null) {
            alerter.l7error("services.inventory.cannot.find", context.getTransporterVid());
            context.setRunningScript(false);
            return;
        }

        alerter.info(REMOVE_TEMP_SCRIPT);
        // The paths are relative: the mover sits directly in the working directory and the other
        // files are under scripts/. The result is one space-separated rm line, such as rm
        // movertsscriptingfiles.sh scripts/script.log and the other script files.
        String command = REMOVE_COMMAND + " " + MOVE_RTS_SCRIPTING_FILES_SH + " " +
                SCRIPTS_FOLDER + "/" + SCRIPT_LOG + " " + SCRIPTS_FOLDER + "/" + RESULT_JSON + " " +
                SCRIPTS_FOLDER + "/" + ERROR_LOG + " " + SCRIPTS_FOLDER + "/" + FILERECOVERYSERVICE_SH + " " +
                SCRIPTS_FOLDER + "/" + MOUNT_SH + " " + SCRIPTS_FOLDER + "/" + JSON_SH + " " +
                SCRIPTS_FOLDER + "/" + REQUEST_JSON + " " + SCRIPTS_FOLDER + "/" + LISTFILESYSTEM_SH;
        String[] args = {"-c", command};
        executeCommand(th, null, null, BIN_SH,
                args, new ByteArrayOutputStream(), REMOVE_COMMAND);
        context.setRunningScript(false);
    }

    /**
     * The transporter folder is used only when all three hold: a transporter vid is set, the
     * credential has a username, and the host is not a VM agent. For example, a credentialed
     * session on a VMAGENT host still uses the agent folder.
     */
    private String getLinuxAgentFolderPath(AgentSessionContext context) {
        if (context.getTransporterVid() != null &&
                context.getCredential().getUsername() != null &&
                !context.getTransporterHost().getType().equals(TransporterHost.TYPE.VMAGENT)) {
            return LINUX_TRANSPORTER_PATH;
        } else {
            return LINUX_AGENT_PATH;
        }
    }

    /**
     * Reloads the transporter from inventory by vid so current data is used. If the item no longer
     * exists, the copy stored in the context is returned; any other lookup failure propagates.
     */
    private TransporterHost getTransporterFromContext(AgentSessionContext context) {
        TransporterHost th;
        try {
            th = (TransporterHost) InventoryUtils.getExisting(gr, context.getTransporterVid());
        } catch (ItemNoLongerExistsException e) {
            th = context.getTransporterHost();
        }
        return th;
    }

    /**
     * Finds the first substring that starts with {"code" and runs, greedily, to the last } on that
     * line, because the dot does not match line breaks. For example, output
     * "done\n{"code":0,"msg":"ok"}\n" gives {"code":0,"msg":"ok"}. With no match it returns "".
     */
    private String getJsonFromContent(String content) {
        String result = "";
        String regexPattern = "\\{\\\"code\\\".*}";
        Pattern pattern = Pattern.compile(regexPattern);
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            result = matcher.group(0);
        }
        return result;
    }

    /**
     * Converts both hosts to plugin host info and copies the given paths in batches. Any failure,
     * including a conversion error, is logged and wrapped in TransporterDiscoveryServiceException.
     */
    protected void transferFileFromTransporterToVmAgent(TransporterHost sourceTransporter,
                                                        TransporterHost targetVmAgent,
                                                        List<String> systemFilePaths,
                                                        List<Integer>systemFilePathTypes,
                                                        String recoveryPath,
                                                        FlrConstants.OVERWRITE_BEHAVIOUR overwriteBehaviour) throws TransporterDiscoveryServiceException {

        try {
            TransporterHostInfo sourceTransporterHostInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
            TransporterHostInfo targetVmAgentHostInfo = PluginDtoHelperService.toPluginType(gr, targetVmAgent);
            processTransferFileInBatches(sourceTransporterHostInfo, targetVmAgentHostInfo, systemFilePaths, systemFilePathTypes, recoveryPath, overwriteBehaviour);
        } catch (Throwable t) {
            getAlerter().error(t);
            throw new TransporterDiscoveryServiceException(t);
        }

    }

    /**
     * Splits the paths and their parallel type list into consecutive slices of at most the FLR
     * batch limit and sends one copy request per slice, in order. The type list must be at least
     * as long as the path list, or subList throws. An empty path list sends no request.
     */
    private void processTransferFileInBatches(TransporterHostInfo sourceTransporter, TransporterHostInfo targetVmAgent,
                                              List<String> systemFilePaths, List<Integer>systemFilePathTypes,
                                              String recoveryPath,
                                              FlrConstants.OVERWRITE_BEHAVIOUR overwriteBehaviour) throws GenericException {
        int batchSize = com.company.product.services.flr.FlrConstants.MAXIMUM_SIZE_IN_BATCH;
        int totalFilePaths = systemFilePaths.size();

        // For example, with a limit of 100 and 250 paths, the slices are [0,100), [100,200) and
        // [200,250), since endIndex is capped at the total.
        for (int i = 0; i < totalFilePaths; i += batchSize) {
            int endIndex = Math.min(i + batchSize, totalFilePaths);
            // subList returns views of the caller's lists, not copies, so the lists should not be
            // changed while the transfer runs.
            List<String> systemFilePathsBatch = systemFilePaths.subList(i, endIndex);
            List<Integer> systemFilePathTypesBatch = systemFilePathTypes.subList(i, endIndex);

            pluginTransporterService.get().transferFileFromTransporterToVmAgent(
                    new FlrCopyFileFromTransporterToVmAgentRequest(
                            sourceTransporter, targetVmAgent, systemFilePathsBatch, systemFilePathTypesBatch, recoveryPath, overwriteBehaviour));
        }
    }
}
