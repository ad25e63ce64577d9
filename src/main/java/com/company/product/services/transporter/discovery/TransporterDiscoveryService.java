/*
 * Turns stored transporters into the host descriptions the universal plugin's transporter service
 * takes, and reduces the plugin's answers to this service's results. A proxy transporter is added
 * when one is passed or, for the credential-based calls, found in the deployment section. A
 * probe's connection error maps onto DISCOVER_RESULT through toResult. discoverInstance adds the
 * no-answer, duplicate-identity, changed-fingerprint and direct-connect checks and, only when all
 * pass, writes the reported identity, certificate dates and capability flags back to the stored
 * transporter. The command helpers run cmd.exe, PowerShell or /bin/sh through the plugin, and the
 * folder, file, environment and host-info helpers are built on them.
 */
package com.company.product.services.transporter.discovery;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterConstants.TRANSPORTER_CONNECTION_ERROR;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.nakivo.nbr.controller.utils.LinuxHostUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterRequest;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterResponse;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.discovery.call.ExecuteFileIndexingCommandRequest;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Talks to transporters through the universal plugin's transporter service: probes them, discovers them (stores
 * what they report), and runs commands and moves files on the host a transporter or agent runs on.
 */
@Service
public class TransporterDiscoveryService {

    /**
     * How a discovery or a connection attempt ended.
     */
    public enum DISCOVER_RESULT {
        OK,
        NO_RESPONSE,
        CONNECTION_REFUSED,
        HOST_UNREACHABLE,
        HOST_NO_ROUTE,
        CONNECTION_NOT_SECURE,
        CERTIFICATE_ABSENT,
        CA_CERTIFICATE_ABSENT,
        CERTIFICATE_EXPIRED,
        CERTIFICATE_NOT_YET_VALID,
        CERTIFICATE_CHANGED,
        CERTIFICATE_CHAIN_FORGED,
        CERTIFICATE_FORGED,
        DUPLICATE_TRANSPORTER,
        DIRECT_CONNECT_UNSUPPORTED,
        DIRECT_CONNECT_UNSUPPORTED_FORADD,
        DIRECT_CONNECT_UNSUPPORTED_FOREDIT,
        IO_FILTER_CERTIFICATE_EXPIRED_CHANGED,
        IO_FILTER_PRE_SHARED_KEY_CHANGED,
        LOW_SPACE,
        /**
         * OTHER is what toResult gives for any plugin error without a case of its own, and what
         * handleConnectionWithKey returns when probing throws.
         */
        OTHER,
        OTHER_ERROR
    }

    /**
     * Binaries the command helpers hand to the plugin. The arguments decide how the command text
     * is read: /C for cmd.exe, -Command for PowerShell, and whatever the caller passes for
     * /bin/sh, where the host-info collector uses -c.
     */
    private static final String WINDOWS_SHELL = "cmd.exe";
    private static final String POWERSHELL = "powershell.exe";
    private static final String LINUX_SHELL = "/bin/sh";

    /**
     * Prints the host facts the physical discovery reads, one KEY=VALUE row each.
     */
    private static final String WINDOWS_HOST_INFO_SCRIPT =
            "$os = Get-CimInstance Win32_OperatingSystem; $cs = Get-CimInstance Win32_ComputerSystem; "
                    + "$bios = Get-CimInstance Win32_ComputerSystemProduct; "
                    + "Write-Output ('OS_NAME=' + $os.Caption); Write-Output ('OS_VERSION=' + $os.Version); "
                    + "Write-Output ('HOST_NAME=' + $env:COMPUTERNAME); Write-Output ('BIOS_ID=' + $bios.UUID); "
                    + "Write-Output ('MEMORY=' + $cs.TotalPhysicalMemory)";

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Passed together with the transporter log to the plugin's log service when the plugin
     * instance is created.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Volatile so that a thread skipping the synchronized block in the double-checked read sees a
     * fully published service reference.
     */
    private volatile TransporterService pluginTransporterService;

    /**
     * Created once, on first use, with double-checked locking; a failure is wrapped and leaves the
     * field null, so the next call tries again.
     */
    private TransporterService getPluginTransporterService() throws TransporterDiscoveryServiceException {
        if (pluginTransporterService == null) {
            synchronized (this) {
                if (pluginTransporterService == null) {
                    try {
                        UniversalPlugin plugin = pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                                new PluginLogServiceImpl(alerter, alerterDump));
                        pluginTransporterService = plugin.getTransporterService();
                    } catch (Throwable t) {
                        throw new TransporterDiscoveryServiceException(t);
                    }
                }
            }
        }
        return pluginTransporterService;
    }

    /**
     * How the plugin reaches the transporter: its address and keys, and the proxy transporter it goes through.
     */
    private TransporterHostInfo toHostInfo(TransporterHost th, TransporterHost proxyTransporterHost) {
        // The proxy is attached only when one is given, the converted info is not null and the
        // proxy is not the transporter itself. Ids are compared with Objects.equals, so two
        // unsaved records, both with a null id, count as the same and no proxy is attached.
        TransporterHostInfo info = PluginDtoHelperService.toPluginType(th);
        if (info != null && proxyTransporterHost != null && !Objects.equals(proxyTransporterHost.getId(), th.getId())) {
            info.setTransporterHostProxyInfo(proxyTransporterHost.toTransporterHostProxyInfo());
        }
        return info;
    }

    /**
     * The proxy comes from the transporter's deployment section and is looked up only for a
     * transporter with an id. A failure while finding it is logged, and the info is returned
     * without a proxy rather than failing the call.
     */
    private TransporterHostInfo toHostInfo(TransporterHost th, Credential credential) {
        TransporterHostInfo info = PluginDtoHelperService.toPluginType(th, credential);
        try {
            TransporterHost proxy = th.getId() == null ? null : th.getProxyTransporterFromDeploymentInfo(gr);
            if (info != null && proxy != null && !Objects.equals(proxy.getId(), th.getId())) {
                info.setTransporterHostProxyInfo(proxy.toTransporterHostProxyInfo());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return info;
    }

    /**
     * The deployment-section proxy is applied first and the explicit one after it, so an explicit
     * proxy replaces it; with a null proxy the deployment-section one stays.
     */
    private TransporterHostInfo toHostInfo(TransporterHost th, Credential credential, TransporterHost proxyTransporterHost) {
        TransporterHostInfo info = toHostInfo(th, credential);
        if (info != null && proxyTransporterHost != null && !Objects.equals(proxyTransporterHost.getId(), th.getId())) {
            info.setTransporterHostProxyInfo(proxyTransporterHost.toTransporterHostProxyInfo());
        }
        return info;
    }

    /**
     * The lambda reads the listener each time the plugin polls it; without a listener the
     * operation never counts as stopped.
     */
    private static StopCheckCallback toStopCheck(StopListener stopListener) {
        return () -> stopListener != null && stopListener.isStopped();
    }

    // ------------------------------------------------------------------------------------------------- probe

    public ProbeTransporterResponse probeTransporter(TransporterHostInfo hostInfo) throws TransporterDiscoveryServiceException {
        // Only the host info is set on the request, so the plugin's default probe settings apply.
        // A TransporterDiscoveryServiceException from creating the plugin service passes through;
        // anything else is wrapped.
        try {
            return getPluginTransporterService().probeTransporter(ProbeTransporterRequest.builder().transporter(hostInfo).build());
        } catch (TransporterDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Probes the transporter with the timeouts and retries the builder carries.
     */
    public ProbeTransporterResponse probeTransporter(TransporterHost th, TransporterHost proxyTransporterHost,
                                                     ProbeTransporterRequest.ProbeTransporterRequestBuilder builder)
            throws TransporterDiscoveryServiceException {
        try {
            // A null builder means a plain request with no caller-chosen timeouts or retries.
            ProbeTransporterRequest.ProbeTransporterRequestBuilder requestBuilder = builder == null ? ProbeTransporterRequest.builder() : builder;
            return getPluginTransporterService().probeTransporter(requestBuilder.transporter(toHostInfo(th, proxyTransporterHost)).build());
        } catch (TransporterDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Connects with the transporter's pre-shared key and says whether that worked.
     */
    public DISCOVER_RESULT handleConnectionWithKey(TransporterHost th, TransporterHost proxyTransporterHost) {
        return handleConnectionWithKey(toHostInfo(th, proxyTransporterHost));
    }

    public DISCOVER_RESULT handleConnectionWithKey(TransporterHostInfo hostInfo) {
        try {
            // The key stays in the host info, unlike discoverInstance when its request says not to
            // use it. A reported error wins over availability; with no error the answer is OK or
            // NO_RESPONSE. Any failure, plugin creation included, is logged and returned as OTHER
            // instead of thrown.
            ProbeTransporterResponse response = probeTransporter(hostInfo);
            if (response.getError() != null) {
                return toResult(response.getError());
            }
            return response.isAvailable() ? DISCOVER_RESULT.OK : DISCOVER_RESULT.NO_RESPONSE;
        } catch (Throwable t) {
            alerter.error(t);
            return DISCOVER_RESULT.OTHER;
        }
    }

    /**
     * True when the host answers with the identity of another stored transporter.
     */
    public boolean checkDuplicateTransporter(TransporterHost th, TransporterHost proxyTransporterHost) {
        try {
            // Probes with default settings. Any failure, including an unreachable host, is logged
            // and reported as no duplicate, so false comes back both for a unique transporter and
            // for one that could not be reached.
            ProbeTransporterResponse response = probeTransporter(th, proxyTransporterHost, null);
            return findDuplicate(th, response.getUuid()) != null;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    private TransporterHost findDuplicate(TransporterHost th, String uuid) throws Exception {
        // An empty or null identity never matches. A record found under the identity is a
        // duplicate only when its id differs: if transporter 7 reports the identity stored on
        // transporter 7 itself, the result is null; if that identity is stored on transporter 9,
        // transporter 9 is returned.
        if (StringUtils.isEmpty(uuid)) {
            return null;
        }
        TransporterHost other = transporterHostService.getByUuid(uuid);
        return other != null && !Objects.equals(other.getId(), th.getId()) ? other : null;
    }

    // --------------------------------------------------------------------------------------------- discovery

    /**
     * Connects to the transporter, checks that it is the transporter stored (same certificate, unless any
     * certificate is accepted, and no other stored transporter with its identity) and stores what it reported.
     */
    public DiscoverPhysicalTransporterResponse discoverInstance(DiscoverPhysicalTransporterRequest request) throws TransporterDiscoveryServiceException {
        try {
            TransporterHost th = gr.reattach(request.getTransporterHost());
            TransporterHostInfo hostInfo = toHostInfo(th, request.getProxyTransporterHost());
            // Without the key flag, both the current and the previous pre-shared key are cleared
            // from the host info, so the probe goes out with no key.
            if (!request.isUseKeyForTransporter() && hostInfo != null) {
                hostInfo.setKey(null).setKeyPrevious(null);
            }
            // Progress is reported as 10 before probing and 90 once the results are stored; a
            // failed check returns without reporting 90.
            if (request.getProgressListener() != null) {
                request.getProgressListener().report(10);
            }
            ProbeTransporterResponse probe = probeTransporter(hostInfo);
            // Converted before the error check so that the error, duplicate and
            // certificate-changed answers can carry it; the no-response and direct-connect answers
            // carry none.
            X509Certificate certificate = toCertificate(probe.getCertificate());

            if (probe.getError() != null) {
                return new DiscoverPhysicalTransporterResponse(toResult(probe.getError())).setCertificate(certificate);
            }
            if (!probe.isAvailable()) {
                return new DiscoverPhysicalTransporterResponse(DISCOVER_RESULT.NO_RESPONSE);
            }
            // Checked before the fingerprint, so a host answering with another transporter's
            // identity is reported as a duplicate even when its certificate also changed.
            TransporterHost duplicate = findDuplicate(th, probe.getUuid());
            if (duplicate != null) {
                return new DiscoverPhysicalTransporterResponse(DISCOVER_RESULT.DUPLICATE_TRANSPORTER)
                        .setCertificate(certificate).setExistingTransporter(duplicate);
            }
            RuntimeInfo stored = th.getRuntimeInfo();
            // A changed certificate is reported only when a fingerprint is stored, the probe
            // reported one, the two differ ignoring case and the request does not accept any
            // certificate. A first discovery with no stored fingerprint passes and stores the
            // reported one.
            if (stored != null && StringUtils.isNotEmpty(stored.getFingerprint()) && probe.getFingerprint() != null
                    && !stored.getFingerprint().equalsIgnoreCase(probe.getFingerprint())
                    && !request.isAcceptAllCertificateForTransporter()) {
                return new DiscoverPhysicalTransporterResponse(DISCOVER_RESULT.CERTIFICATE_CHANGED).setCertificate(certificate);
            }
            // Refused only when the transporter uses direct connect, the stored runtime info does
            // not record support and the probe sent no capability info. Because store sets
            // direct-connect support to true, a transporter discovered once passes this check
            // afterwards.
            if (th.isActiveDirectConnect() && (stored == null || !stored.isDirectConnectSupport()) && probe.getCapabilityInfo() == null) {
                return new DiscoverPhysicalTransporterResponse(DISCOVER_RESULT.DIRECT_CONNECT_UNSUPPORTED);
            }

            // Writes only after every check has passed; each earlier return leaves the stored
            // transporter untouched.
            store(th, probe, certificate);
            if (request.getProgressListener() != null) {
                request.getProgressListener().report(90);
            }
            return new DiscoverPhysicalTransporterResponse(DISCOVER_RESULT.OK).setCertificate(certificate);
        } catch (TransporterDiscoveryServiceException e) {
            // A TransporterDiscoveryServiceException passes through; anything else, including a
            // failed store, is wrapped.
            throw e;
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    private void store(TransporterHost th, ProbeTransporterResponse probe, X509Certificate certificate) throws Exception {
        // The record changed is the one gr.get returns inside the gr.write callback, not the
        // reattached copy the checks read; a missing runtime info is created on it.
        gr.write(() -> {
            TransporterHost stored = gr.get(TransporterHost.class, th.getId());
            RuntimeInfo ri = stored.getRuntimeInfo();
            if (ri == null) {
                ri = new RuntimeInfo();
                stored.setRuntimeInfo(ri);
            }
            CapabilityInfo capability = probe.getCapabilityInfo();
            // The OS comes from the capability info, or stays the stored one when the probe sent
            // none. A null OS, or one without "windows" in it in any case, counts as Linux. An OS
            // string containing freebsd therefore sets linux true and turns on the one support
            // flag tied to it, while one containing Windows turns it off.
            String os = capability == null ? ri.getOs() : capability.getOs();
            boolean linux = os == null || !os.toLowerCase().contains("windows");
            // The reported identity, version and fingerprint replace the stored ones as given,
            // even when null, and the certificate is marked accepted. The BIOS identity is
            // replaced only by a non-empty report, and the validity dates only when a certificate
            // was parsed.
            ri.setUuid(probe.getUuid())
                    .setVersion(probe.getVersion())
                    .setFingerprint(probe.getFingerprint())
                    .setCertificate(RuntimeInfo.CERTIFICATE_STATUS.ACCEPTED)
                    .setOs(os);
            if (StringUtils.isNotEmpty(probe.getBiosSerialNumber())) {
                ri.setBiosUuid(probe.getBiosSerialNumber());
            }
            if (certificate != null) {
                ri.setNotBefore(new DateTime(certificate.getNotBefore())).setNotAfter(new DateTime(certificate.getNotAfter()));
            }
            // A transporter of this server's release serves every platform; EC2 only where it runs in AWS.
            ri.setVmwarevSphereSupport(true)
                    .setMsHypervSupport(true)
                    .setNutanixSupport(true)
                    .setAwsEc2Support(stored.getType() == TransporterHost.TYPE.AWS)
                    .setRepositoryManagementSupport(true)
                    .setCifsShareSupport(true)
                    .setNfsShareSupport(true)
                    .setRepositoryEncryptionSupport(true)
                    .setAwsS3Support(true)
                    .setAzureBlobSupport(true)
                    .setHpeStoreOnceCatalystSupport(linux)
                    .setWindowsGuestsRecoverySupport(true)
                    .setLinuxGuestsRecoverySupport(true)
                    .setFlashVmBootSupport(true)
                    .setSaaSRepositorySupport(true)
                    .setOlrSupport(true)
                    .setDirectConnectSupport(true)
                    .setExecuteCommandSupport(true)
                    .setFreeBsd(os != null && os.toLowerCase().contains("freebsd"))
                    .setTapeManagementSupport(capability != null && capability.isTapeSupported());
            stored.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(stored);
        });
    }

    /**
     * The certificate a probe reported, given as the certificate or as its PEM text.
     */
    private X509Certificate toCertificate(Object reported) {
        // A probe may report the certificate object itself, which is used as is; anything else
        // that is not null is turned into text and parsed as PEM.
        if (reported instanceof X509Certificate certificate) {
            return certificate;
        }
        return reported == null ? null : parseCertificate(String.valueOf(reported));
    }

    /**
     * Empty text gives null, and so does text that fails to parse, after the error is logged; the
     * text is encoded as US-ASCII, the character set PEM uses.
     */
    private X509Certificate parseCertificate(String pem) {
        if (StringUtils.isEmpty(pem)) {
            return null;
        }
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Callers pass only a non-null error; switching on null would throw NullPointerException. The
     * proxy timeout, disconnect and inaccessible errors fold into NO_RESPONSE like an absent
     * response, and a proxy authentication failure counts as not secure. ID_ALREADY_EXISTED
     * becomes DUPLICATE_TRANSPORTER, and any error without a case becomes OTHER.
     */
    private static DISCOVER_RESULT toResult(TRANSPORTER_CONNECTION_ERROR error) {
        switch (error) {
            case HOST_UNREACHABLE:
                return DISCOVER_RESULT.HOST_UNREACHABLE;
            case HOST_NO_ROUTE:
                return DISCOVER_RESULT.HOST_NO_ROUTE;
            case CONNECTION_REFUSED:
                return DISCOVER_RESULT.CONNECTION_REFUSED;
            case RESPONSE_ABSENT:
            case TRANSPORTER_PROXY_TIMEOUT:
            case TRANSPORTER_PROXY_DISCONNECT:
            case TRANSPORTER_PROXY_INACCESSIBLE:
                return DISCOVER_RESULT.NO_RESPONSE;
            case TRANSPORTER_PROXY_NOT_SECURE:
            case TRANSPORTER_PROXY_FAIL_AUTHENTICATION:
                return DISCOVER_RESULT.CONNECTION_NOT_SECURE;
            case CERTIFICATE_NOT_YET_VALID:
                return DISCOVER_RESULT.CERTIFICATE_NOT_YET_VALID;
            case CERTIFICATE_EXPIRED:
                return DISCOVER_RESULT.CERTIFICATE_EXPIRED;
            case CA_CERTIFICATE_ABSENT:
                return DISCOVER_RESULT.CA_CERTIFICATE_ABSENT;
            case CERTIFICATE_CHAIN_FORGED:
                return DISCOVER_RESULT.CERTIFICATE_CHAIN_FORGED;
            case CERTIFICATE_FORGED:
                return DISCOVER_RESULT.CERTIFICATE_FORGED;
            case CERTIFICATE_CHANGED:
                return DISCOVER_RESULT.CERTIFICATE_CHANGED;
            case ID_ALREADY_EXISTED:
                return DISCOVER_RESULT.DUPLICATE_TRANSPORTER;
            default:
                return DISCOVER_RESULT.OTHER;
        }
    }

    // ------------------------------------------------------------------------------------ commands and files

    /**
     * Runs a shell command line on a Windows host (cmd.exe /C).
     */
    public ExecuteCommandResponse executeCommand(TransporterHost th, Credential credential, String command, OutputStream outputStream,
                                                 Integer timeoutSeconds, StopListener stopListener) throws TransporterDiscoveryServiceException {
        // The whole command line goes as the single argument after /C, so quoting paths inside it
        // is up to the caller; downloadText and the folder helpers wrap paths in double quotes.
        return execute(th, credential, WINDOWS_SHELL, new String[]{"/C", command}, outputStream, timeoutSeconds, stopListener);
    }

    public ExecuteCommandResponse executePowershellCommand(TransporterHost th, Credential credential, String command, OutputStream outputStream,
                                                           Integer timeoutSeconds, StopListener stopListener) throws TransporterDiscoveryServiceException {
        // -NoProfile skips the user's profile scripts, and -NonInteractive keeps PowerShell from
        // prompting, so a command that would ask for input fails instead of waiting.
        return execute(th, credential, POWERSHELL, new String[]{"-NoProfile", "-NonInteractive", "-Command", command},
                outputStream, timeoutSeconds, stopListener);
    }

    /**
     * Runs /bin/sh with the arguments on a Linux host.
     */
    public ExecuteCommandResponse executeCommandLinux(TransporterHost th, Credential credential, String[] arguments, OutputStream outputStream,
                                                      Integer timeoutSeconds, StopListener stopListener) throws TransporterDiscoveryServiceException {
        // The arguments go to the shell untouched, so a command string needs its own -c, as
        // collectHostInfo passes.
        return execute(th, credential, LINUX_SHELL, arguments, outputStream, timeoutSeconds, stopListener);
    }

    private ExecuteCommandResponse execute(TransporterHost th, Credential credential, String binary, String[] arguments,
                                           OutputStream outputStream, Integer timeoutSeconds, StopListener stopListener)
            throws TransporterDiscoveryServiceException {
        // With no explicit proxy, toHostInfo falls back to the proxy in the transporter's
        // deployment section.
        return execute(th, credential, null, binary, arguments, outputStream, timeoutSeconds, stopListener);
    }

    private ExecuteCommandResponse execute(TransporterHost th, Credential credential, TransporterHost proxyTransporterHost, String binary,
                                           String[] arguments, OutputStream outputStream, Integer timeoutSeconds, StopListener stopListener)
            throws TransporterDiscoveryServiceException {
        try {
            // Without a caller stream the output goes to a buffer that is never read, so only the
            // result and exit code come back; a missing credential sends a null user name and
            // password.
            OutputStream out = outputStream == null ? new ByteArrayOutputStream() : outputStream;
            ExecuteCommandRequest request = new ExecuteCommandRequest(toHostInfo(th, credential, proxyTransporterHost),
                    credential == null ? null : credential.getUsername(), credential == null ? null : credential.getPassword(),
                    binary, arguments, out, toStopCheck(stopListener), ExecuteCommandRequest.TARGET.TRANSPORTER);
            request.setExecuteTimeout(timeoutSeconds);
            com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse response =
                    getPluginTransporterService().executeCommand(request);
            // Success wins over stopped, and anything else is FAILED; the exit code is passed
            // along whatever the result.
            ExecuteCommandResponse.RESULT result = response.isOk() ? ExecuteCommandResponse.RESULT.SUCCESS
                    : response.isStopped() ? ExecuteCommandResponse.RESULT.STOPPED : ExecuteCommandResponse.RESULT.FAILED;
            return new ExecuteCommandResponse(result, response.getExitCode());
        } catch (TransporterDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Has the request's host index the files of the tasks' volumes; what it finds goes to the request's listener.
     */
    public void executeFileIndexingCommand(ExecuteFileIndexingCommandRequest request) throws TransporterDiscoveryServiceException {
        try {
            // The request already carries its host info, so no proxy or credential lookup happens
            // here.
            getPluginTransporterService().executeFileIndexingCommand(request.getTransporterHostInfo(), request.getFileIndexingTasks(),
                    request.getListener(), toStopCheck(request.getStopListener()));
        } catch (TransporterDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * Uploads the stream to the file (path relative to the working folder of the transporter, or absolute).
     */
    public void uploadFile(TransporterHost th, Credential credential, InputStream inputStream, String targetPath, StopListener stopListener)
            throws TransporterDiscoveryServiceException {
        try {
            // The host info comes from the credential variant, so the deployment-section proxy is
            // used when there is one.
            getPluginTransporterService().uploadFile(new UploadFileRequest(toHostInfo(th, credential), targetPath, inputStream,
                    toStopCheck(stopListener), UploadFileRequest.TARGET.TRANSPORTER));
        } catch (TransporterDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * The text of a file on a Windows host; null when it cannot be read.
     */
    public String downloadText(TransporterHost th, Credential credential, String path, Integer timeoutSeconds, StopListener stopListener)
            throws TransporterDiscoveryServiceException {
        // Reads the file with cmd's type command, the path in double quotes: C:\data\a b.txt
        // becomes type "C:\data\a b.txt". The output is decoded as UTF-8, and a failed or stopped
        // run gives null.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExecuteCommandResponse response = executeCommand(th, credential, "type \"" + path + "\"", out, timeoutSeconds, stopListener);
        return response.isSuccess() ? out.toString(StandardCharsets.UTF_8) : null;
    }

    public ExecuteCommandResponse createFolder(TransporterHost th, Credential credential, String path, Integer timeoutSeconds,
                                               StopListener stopListener) throws TransporterDiscoveryServiceException {
        // The exist test leaves an existing folder alone instead of letting mkdir fail on it; the
        // output is discarded and only the result comes back.
        return executeCommand(th, credential, "if not exist \"" + path + "\" mkdir \"" + path + "\"", null, timeoutSeconds, stopListener);
    }

    public ExecuteCommandResponse deleteFolder(TransporterHost th, Credential credential, String path, Integer timeoutSeconds,
                                               StopListener stopListener) throws TransporterDiscoveryServiceException {
        // rmdir /S /Q removes the whole tree without asking; a missing folder is skipped by the
        // exist test rather than failing.
        return executeCommand(th, credential, "if exist \"" + path + "\" rmdir /S /Q \"" + path + "\"", null, timeoutSeconds, stopListener);
    }

    /**
     * The values of the environment variables on a Windows host, in the order of the names (empty when unset).
     */
    public String[] getEnvironmentalVariables(TransporterHost th, Credential credential, String[] names, Integer timeoutSeconds,
                                              StopListener stopListener) throws TransporterDiscoveryServiceException {
        // Runs PowerShell once per name; an empty array returns an empty array without any run.
        // Single quotes in a name are doubled to stay inside PowerShell's single-quoted literal,
        // so A'B is sent as 'A''B'. The output is trimmed of its trailing newline, and a failed
        // run gives an empty string, as an unset variable does.
        String[] values = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ExecuteCommandResponse response = executePowershellCommand(th, credential,
                    "[Environment]::GetEnvironmentVariable('" + names[i].replace("'", "''") + "')", out, timeoutSeconds, stopListener);
            values[i] = response.isSuccess() ? out.toString(StandardCharsets.UTF_8).trim() : "";
        }
        return values;
    }

    // ------------------------------------------------------------------------------------------- host info

    /**
     * The facts of a Windows machine the agent runs on, as KEY=VALUE rows.
     */
    public String collectHostInfo(TransporterHost th, Credential credential, TransporterHost proxyTransporterHost)
            throws TransporterDiscoveryServiceException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Runs with a 600-second timeout and no stop listener. The output is read whether or not
        // the run succeeded; on failure it comes back trimmed after COLLECTION_ERROR=, so a run
        // that printed Access denied yields COLLECTION_ERROR=Access denied.
        ExecuteCommandResponse response = execute(th, credential, proxyTransporterHost, POWERSHELL,
                new String[]{"-NoProfile", "-NonInteractive", "-Command", WINDOWS_HOST_INFO_SCRIPT}, out, 600, null);
        String output = out.toString(StandardCharsets.UTF_8);
        return response.isSuccess() ? output : "COLLECTION_ERROR=" + output.trim();
    }

    /**
     * The facts of a Linux machine the agent runs on, from the host info script; the skip indicators tell which
     * machines count as workstations.
     */
    public String collectHostInfo(TransporterHost th, Credential credential, TransporterHost proxyTransporterHost, String skipIndicators)
            throws TransporterDiscoveryServiceException {
        // The script text, built with null as its first argument and the caller's skip indicators,
        // goes to /bin/sh as the -c argument; success and failure are reported as in the Windows
        // variant.
        String script = LinuxHostUtils.getCollectHostInfoScriptText(null, skipIndicators);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExecuteCommandResponse response = execute(th, credential, proxyTransporterHost, LINUX_SHELL, new String[]{"-c", script}, out, 600, null);
        String output = out.toString(StandardCharsets.UTF_8);
        return response.isSuccess() ? output : "COLLECTION_ERROR=" + output.trim();
    }

    /**
     * Folder listing and checks on a physical machine, answered by the agent of its discovery item.
     */
    public CollectFileLevelInfoResponse collectFileLevelInfo(TransporterHost th, Credential credential, TransporterHost proxyTransporterHost,
                                                             CollectFileLevelInfoRequest request) throws TransporterDiscoveryServiceException {
        try {
            // Plugin errors of any kind come back as TransporterDiscoveryServiceException; one
            // already of that type passes through unwrapped.
            return getPluginTransporterService().collectFileLevelInfo(request);
        } catch (TransporterDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }
}
