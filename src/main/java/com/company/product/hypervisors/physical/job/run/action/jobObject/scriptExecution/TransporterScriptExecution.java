/*
 * Runs script steps against a physical machine: commands go through a transporter service taken
 * from a universal plugin instance, and file and folder operations go over SMB through
 * SmbDeploymentService. init must run first, because it builds the HostInfo that every other
 * operation reads. It does this by finding the machine's discovery item, then taking that item's
 * first transporter host and its password credential. Guest paths are turned into URLs on the
 * host's C$ share by dropping their first two characters. The transporter service is created on
 * the first command and reused for later calls on the same prototype-scoped instance.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.scriptExecution;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.scriptExecution.ErrorProcessor;
import com.company.product.services.job.run.processing.action.jobObject.scriptExecution.ServiceConfigurationException;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Carries out script operations from transporter host
 */
@Component("TransporterScriptExecution")
@Scope("prototype")
public class TransporterScriptExecution implements ScriptExecution {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    private ErrorProcessor errorProcessor;

    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    @Autowired
    private PluginService pluginService;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * Built here rather than injected, so each prototype instance has its own SMB deployment
     * service.
     */
    private final SmbDeploymentService deploymentService = new SmbDeploymentServiceImpl();

    /**
     * Stays null until init succeeds, and every command, file and folder method dereferences it.
     */
    private HostInfo hostInfo;

    /**
     * Folder URL: {0} is the host and {1} is the path with its edge slashes trimmed, and the
     * template adds the trailing slash.
     */
    private static final String SMB_PATH_TEMPLATE = "smb://{0}/C$/{1}/";

    /**
     * File URL: no separator follows C$, so {1} must begin with a slash, which the untrimmed
     * converted path supplies.
     */
    private static final String SMB_FILE_PATH_TEMPLATE = "smb://{0}/C${1}";

    /**
     * Created lazily by createTransporterService and kept for the life of this instance.
     */
    private TransporterService transporterService;

    private static final String CMD_EXE = "cmd.exe";

    @Override
    public void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception {
        HostInfo hostInfo = null;
        // Without source info there is no vid to look up, so configuration fails at once.
        if (jobObjectRunContext.getSrcInfo() == null) throw new ServiceConfigurationException();

        // The closure loads the physical machine by the source vid and returns its discovery item;
        // the cast means any other inventory type fails with ClassCastException.
        PhysicalDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                PhysicalMachine pm = (PhysicalMachine) InventoryUtils.get(gr,
                        jobObjectRunContext.getSrcInfo().getVid());
                return (T) gr.reattach(pm.getDiscoveryItem());
            }
        });

        // A null discovery item leaves the local hostInfo null, and the check after this block
        // then throws.
        if (di != null) {
            List<TransporterHost> transporterHosts = physicalTransporterHostService.getTransportersByDi(di);
            Credential credential = physicalDiscoveryItemService.getCredentials(di);

            // Only password credentials pass, because HostInfo is built from a username and a
            // password.
            if (!credential.getType().equals(CommonConstants.CREDENTIAL_TYPE.PASSWORD))
                throw new FeatureNotSupportedException("Unsupported credential type: " + credential.getType());

            // Only the first transporter host is used; an empty list leaves hostInfo null, so init
            // throws.
            if (!transporterHosts.isEmpty()) {
                TransporterHost transporterHost = transporterHosts.get(0);
                RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();
                // The OS type stays UNKNOWN. Fingerprint, key and port come from the transporter
                // host, and the SSH port comes from the discovery item.
                hostInfo = new HostInfo(di.getHost(), credential.getUsername(), credential.getPassword(),
                        HostInfo.OS_TYPE.UNKNOWN)
                        .setFingerprint(runtimeInfo.getFingerprintInBytes())
                        .setKey(runtimeInfo.getKeyInBytes())
                        .setPort(transporterHost.getPort())
                        .setSshPort(di.getSshPort());
            }
        }
        if (hostInfo == null) throw new ServiceConfigurationException();
        this.hostInfo = hostInfo;
    }

    @Override
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments,
            @N StopListener stopListener) throws Exception {
        // The service is built on the first call only, so later commands reuse the same plugin
        // instance.
        createTransporterService();
        TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

        // The program runs under cmd.exe /C. Arguments are added as one third element only when
        // they are non-empty: programPath "C:\t\run.bat" with "-x" gives
        // ["/C","C:\t\run.bat","-x"], and null or "" gives ["/C","C:\t\run.bat"]. Output goes to
        // the INFO stream of the dump alerter, and a null stop listener becomes one that never
        // reports stopped.
        ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo,
                RtsUtils.convertUsername(hostInfo.getUsername()),
                hostInfo.getPassword(),
                CMD_EXE,
                arguments == null || arguments.isEmpty() ? new String[] { "/C", programPath }
                        : new String[] { "/C", programPath, arguments },
                alerterDump.getOutputStream(PlatformEventConstants.SEVERITY.INFO),
                stopListener == null ? () -> false : stopListener::isStopped,
                ExecuteCommandRequest.TARGET.TRANSPORTER);

        // The caller gets the command's exit code, not its output.
        return transporterService.executeCommand(request).getExitCode();
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest)
            throws Exception {
        String smbPath = convertFilePath(pathInGuest);
        // The string content is encoded as UTF-8 and streamed from memory.
        deploymentService.uploadFile(new UploadFileRequest(hostInfo, smbPath,
                new ByteArrayInputStream(content.getBytes(CommonConstants.UTF8_CHARSET)), null));
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest)
            throws Exception {
        String smbPath = convertFilePath(pathInGuest);
        deploymentService.uploadFile(new UploadFileRequest(hostInfo, smbPath, stream, null));
    }

    @Override
    public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        String smbPath = convertFilePath(pathInGuest);
        // A one-element path array is sent, and the first element of the returned array is the
        // content.
        return deploymentService.downloadFile(new DownloadFileRequest(hostInfo, new String[] { smbPath }))[0];
    }

    @Override
    public int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest,
            OutputStream outputStream) throws Exception {
        String smbPath = convertFilePath(pathInGuest);
        // Streams the file into the caller's stream and passes back the service's int result
        // unchanged.
        return deploymentService.downloadFileToOutputStream(
                new DownloadFileRequest(hostInfo, new String[] { smbPath }), outputStream);
    }

    @Override
    public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // Folders use convertPath, so the URL ends with exactly one slash whatever the input's
        // edges are.
        String smbPath = convertPath(pathInGuest);
        deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, smbPath));
    }

    @Override
    public void processException(Identifiable vm, Exception e, String actionName) throws Exception {
        // Delegates to the shared error processor; note that it takes the exception before the vm.
        errorProcessor.processException(e, vm, actionName);
    }

    @Override
    public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        String smbPath = convertPath(pathInGuest);
        deploymentService.createFolder(new CreateFolderRequest(hostInfo, smbPath));
    }

    @Override
    public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] names,
            @N StopListener stopListener) throws Exception {
        // There is no transporter or SMB path for this, so callers always get
        // FeatureNotSupportedException.
        throw new FeatureNotSupportedException("not supported");
    }

    @Override
    public String getTempPathInGuest(Identifiable vm, Identifiable credential, @N StopListener stopListener)
            throws Exception {
        throw new FeatureNotSupportedException("not supported");
    }

    @Override
    public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // Uses the file form of the path, with no trailing slash.
        String smpPaht = convertFilePath(pathInGuest);
        deploymentService.createEmptyFile(new CreateFileRequest(hostInfo, smpPaht));
    }

    private String convertPath(String localPath) {
        String convertedPath = localPath.substring(2).replace("\\", "/").replaceAll("^/+|/+$", "");
        return MessageFormat.format(SMB_PATH_TEMPLATE, hostInfo.getHost(), convertedPath);
    }

    private String convertFilePath(String localPath) {
        String convertedPath = localPath.substring(2).replace("\\", "/");
        return MessageFormat.format(SMB_FILE_PATH_TEMPLATE, hostInfo.getHost(), convertedPath);
    }

    private void createTransporterService() throws PluginServiceException {
        // The plugin gets a log service built from both alerters, and its transporter service is
        // cached so the plugin is created once per instance.
        if (transporterService == null) {
            UniversalPlugin universalPlugin = (UniversalPlugin) pluginService
                    .createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                            new PluginLogServiceImpl(this.alerter, this.alerterDump));
            transporterService = universalPlugin.getTransporterService();
        }
    }
}
