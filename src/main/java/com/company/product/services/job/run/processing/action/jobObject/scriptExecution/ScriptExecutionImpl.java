package com.company.product.services.job.run.processing.action.jobObject.scriptExecution;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.util.logging.Alerter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Default implementation of {@link ScriptExecution}.
 *
 */
@Component("AgentScriptExecution")
@Scope("prototype")
public class ScriptExecutionImpl implements ScriptExecution {
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    private ErrorProcessor errorProcessor;

    /**
     * Built here rather than injected, so each prototype instance holds its own deployment
     * service.
     */
    private final SmbDeploymentService deploymentService = new SmbDeploymentServiceImpl();

    /**
     * Set by init and read by every other call; with prototype scope, each bean instance keeps the
     * host of the run it was initialised for.
     */
    private HostInfo hostInfo;

    /**
     * Folder URL pattern: {0} is the host and {1} a path with no leading or trailing slash, and a
     * trailing slash is added after it.
     */
    private static final String SMB_PATH_TEMPLATE = "smb://{0}/C$/{1}/";

    /**
     * File URL pattern: {1} is appended straight after the share name, so it must begin with a
     * slash, as convertFilePath produces from a path like C:\x.
     */
    private static final String SMB_FILE_PATH_TEMPLATE = "smb://{0}/C${1}";

    private static final String DEFAULT_DRIVE_LETTER = "C";

    private static final String TEMP_VARIABLE = "TEMP";

    @Override
    public void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception {
        // Every other call needs the host info, so init fails if the AgentHolder is absent or
        // carries no host info.
        AgentHolder holder = jobObjectRunContext.getActionState(AgentHolder.class);
        if (holder == null) {
            throw new ServiceConfigurationException();
        }
        if (holder.getHostInfo() == null) {
            // When the holder knows the power state, it is carried into the exception.
            if (holder.getPowerState() != null) {
                throw new ServiceConfigurationException(holder.getPowerState());
            } else {
                throw new ServiceConfigurationException();
            }
        }

        hostInfo = holder.getHostInfo();
    }

    @Override
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments, @N StopListener stopListener) throws Exception {
        // Path and arguments are joined by one space only when arguments are non-empty: "cmd.exe"
        // with "/c dir" gives "cmd.exe /c dir", while null or "" gives just "cmd.exe".
        String command = arguments != null && !arguments.isEmpty() ? programPath + " " + arguments : programPath;
        ExecuteCommandResponse response = windowsAgentService.runCommand(hostInfo, command, stopListener);
        return response.getExitCode();
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest) throws Exception {
        String smbPath = convertFilePath(pathInGuest);
        // Text content is uploaded as its UTF-8 bytes, read from an in-memory stream.
        deploymentService.uploadFile(new UploadFileRequest(hostInfo, smbPath, new ByteArrayInputStream(content.getBytes(CommonConstants.UTF8_CHARSET)), null));
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception {
        String smbPath = convertFilePath(pathInGuest);
        deploymentService.uploadFile(new UploadFileRequest(hostInfo, smbPath, stream, null));
    }

    @Override
    public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        String smbPath = convertFilePath(pathInGuest);
        // Exactly one path is requested, so element 0 of the returned array is that file's
        // content.
        return deploymentService.downloadFile(new DownloadFileRequest(hostInfo, new String[]{smbPath}))[0];
    }

    @Override
    public int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream outputStream) throws Exception {
        String smbPath = convertFilePath(pathInGuest);
        // The file is written into the caller's stream, and the deployment service's int result is
        // returned as is.
        return deploymentService.downloadFileToOutputStream(new DownloadFileRequest(hostInfo, new String[]{smbPath}), outputStream);
    }

    @Override
    public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // Folders use convertPath, which keeps the drive letter and drops any leading or trailing
        // slash.
        String smbPath = convertPath(pathInGuest);
        deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, smbPath));
    }

    @Override
    public void processException(Identifiable vm, Exception e, String actionName) throws Exception {
        // Delegates with the arguments reordered to exception, vm, action name.
        errorProcessor.processException(e, vm, actionName);
    }

    @Override
    public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        String smbPath = convertPath(pathInGuest);
        deploymentService.createFolder(new CreateFolderRequest(hostInfo, smbPath));
    }

    @Override
    public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        String smbPath = convertPath(pathInGuest);
        deploymentService.createEmptyFile(new CreateFileRequest(hostInfo, smbPath));
    }

    @Override
    public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] names, @N StopListener stopListener) throws Exception {
        return windowsAgentService.getEnvironmentalVariables(hostInfo, names, stopListener);
    }

    @Override
    public String getTempPathInGuest(Identifiable vm, Identifiable credential, @N StopListener stopListener) throws Exception {
        String[] names = { TEMP_VARIABLE };
        String[] variables = windowsAgentService.getEnvironmentalVariables(hostInfo, names, stopListener);
        // A null result from the agent gives null; otherwise element 0 is the value of TEMP, the
        // only name asked for.
        return variables != null ? variables[0] : null;
    }

    private String convertPath(String localPath) {
        String convertedPath = localPath.substring(2).replace("\\", "/");
        if (convertedPath.lastIndexOf("/") == (convertedPath.length() - 1)) {
            convertedPath = convertedPath.substring(0, convertedPath.length() - 1);
        }
        if (convertedPath.indexOf("/") == 0) {
            convertedPath = convertedPath.substring(1);
        }

        // Only the first character is taken as the drive letter, and the match is case-sensitive:
        // upper-case C uses the fixed template, and any other letter builds its own share such as
        // D$.
        String driveLetter = localPath.substring(0, 1);
        String smb_path;
        if (driveLetter.equals(DEFAULT_DRIVE_LETTER)) {
            smb_path = SMB_PATH_TEMPLATE;
        } else {
            smb_path = "smb://{0}/" + driveLetter +"$/{1}/";
        }
        return MessageFormat.format(smb_path, hostInfo.getHost(), convertedPath);
    }

    private String convertFilePath(String localPath) {
        String convertedPath = localPath.substring(2).replace("\\", "/");
        return MessageFormat.format(SMB_FILE_PATH_TEMPLATE, hostInfo.getHost(), convertedPath);
    }
}
