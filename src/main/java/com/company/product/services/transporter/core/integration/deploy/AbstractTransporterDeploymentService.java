/*
 * Shared base for deployment services that reach a Linux transporter host over SSH. Subclasses
 * supply the host's virtual machine and its SSH connection details. checkTransporterVm uses them
 * to confirm the VM is powered on, align the host's address with the VM's first IP, and open a
 * test SSH connection. deployTransporterSsh fetches the Linux installer package and drives
 * PackageDeploymentServiceImpl through detect and then deploy. injectKey optionally clears the
 * certificate file and then injects a key file. Both translate deploy-layer results into this
 * package's response types and throw FeatureNotSupportedException on any unmapped value.
 */
package com.company.product.services.transporter.core.integration.deploy;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.DummyStopListener;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.ClearCertificateRequest;
import com.company.product.services.deploy.core.call.ClearCertificateResponse;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.exception.TransporterVmNoIpAddressException;
import com.company.product.services.transporter.core.exception.TransporterVmPoweredOffException;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;

import java.security.SecureRandom;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractTransporterDeploymentService {

    /**
     * alerter takes ordinary logging and errors; alerterDump's logger is passed alongside it to
     * every SSH and package-deployment client created in this class.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerter;


    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected PackageStorageService packageStorageService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Ten random characters restricted to letters and digits, drawn from a SecureRandom.
     */
    protected String createPassword() {
        return RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());
    }

    public void checkTransporterVm(TransporterHost th) throws Exception {
        // If the subclass returns no VM, every VM check is skipped and only the SSH check below
        // runs.
        VirtualMachine transporterVm = getTransporterVm(th);
        if (transporterVm != null) {
            // Refreshes with DummyStopListener.INSTANCE rather than a caller's listener; a null
            // refresh result falls back to the VM as first looked up.
            VirtualMachine refreshedVm = hypervisorDiscoveryService.refresh(transporterVm, DummyStopListener.INSTANCE);
            if (refreshedVm != null) {
                transporterVm = refreshedVm;
            }

            if (!VmSummaryProvider.POWER_STATE.ON.equals(transporterVm.getPowerState())) {
                throw new TransporterVmPoweredOffException();
            }

            List<String> ipAddresses = hypervisorDiscoveryService.getIpAddresses(transporterVm);
            if (ipAddresses.isEmpty()) {
                throw new TransporterVmNoIpAddressException();
            }
            String primaryIpAddress = ipAddresses.get(0);
            if (!primaryIpAddress.equals(th.getHost())) {
                th.setHostNoRollback(primaryIpAddress);
                gr.save(th);
            }
        }
        checkSshConnection(getSshConnectionInfo(th));
    }

    /**
     * Opens a connection only to prove the endpoint accepts it, then closes it. A connect failure
     * propagates to the caller, while a failure during close is just logged. Null info skips the
     * check entirely.
     */
    protected void checkSshConnection(SshConnectionInfo sshConnectionInfo) throws Exception {
        if (sshConnectionInfo == null) {
            return;
        }
        Connection connection = null;
        try {
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(new ConnectRequest(sshConnectionInfo));
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    protected abstract VirtualMachine getTransporterVm(TransporterHost th);

    protected abstract SshConnectionInfo getSshConnectionInfo(TransporterHost th);

    protected SshConnectionInfo getSshConnectionInfo(String host, EntranceCredentials credentials) {
        // Port 2221 is this class's default SSH port, also used when deployTransporterSsh gets a
        // null sshPort.
        return getSshConnectionInfo(host, 2221, credentials);
    }

    protected SshConnectionInfo getSshConnectionInfo(String host, Integer port, EntranceCredentials credentials) {
        // The target OS is always UBUNTU, whatever the host actually runs.
        return new SshConnectionInfo(host, port, SshConnectionInfo.TARGET_OS.UBUNTU, credentials);
    }

    protected DeployTransporterResponse deployTransporterSsh(ProgressListener pl, String targetHost, EntranceCredentials entranceCredentials, TransporterHost th, Integer sshPort, TransporterHost proxyTransporterHost) throws PackageDeploymentServiceException, ExecutionStoppedException, PackageStorageException {
        // Requests the Linux x86_64 transporter installer; the download flag is set only when
        // OsUtils.isSynology() is true.
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                .setDownload(OsUtils.isSynology());
        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);
        List<Dependency> dependencies = packageResponse.getDependencies().stream()
                .map(it -> new Dependency(it.getFile(), it.getSuccessOn(), true)).collect(Collectors.toList());

        // The installer is asked to inject a key only when the host has no key recorded yet.
        TransporterPackageOptions options = new TransporterPackageOptions().setPort(th.getPort()).setPackageFile(packageResponse.getPackageFile()).setDependencies(dependencies).setInjectKey(th.getRuntimeInfo().getKey() == null);

        EndpointInfo endpoint = new EndpointInfo()
                .setHostname(targetHost)
                .setPort(sshPort == null ? 2221 : sshPort)
                .setCredentials(entranceCredentials)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setOs(PackageDeploymentService.OS.LINUX);

        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());

        // Progress is split on the caller's listener: detection reports into the sub-span 0..10
        // and deployment into 10..90.
        SimpleDetectProductRequest detectRequest = new SimpleDetectProductRequest()
                .setEndpoint(endpoint)
                .setProgressListener(pl.withSpan(0, 10))
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost)? null : proxyTransporterHost.toTransporterHostProxyInfoDto());
        SimpleDetectProductResponse detectResponse = packageDeploymentService.detect(detectRequest);

        // Aborts between detection and deployment if the caller has stopped the operation, so
        // nothing is deployed after a stop.
        pl.assertNotStopped();

        // Force is always set. The update flag follows detection, so an already installed
        // transporter is deployed as an update.
        DeployPackageRequest deployRequest = new DeployPackageRequest()
                .setEndpointInfo(endpoint)
                .setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                .setProgressListener(pl.withSpan(10, 90))
                .setForce(true)
                .setUpdate(detectResponse.isInstalled())
                .setOptions(options)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost)? null : proxyTransporterHost.toTransporterHostProxyInfoDto());
        DeployPackageResponse deployResponse = packageDeploymentService.deploy(deployRequest);

        // A FAILURE result becomes a PackageDeploymentServiceException carrying the remote exit
        // code, both in the localized message and as a field.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
            int exitCode = deployResponse.getExitCode();
            throw new PackageDeploymentServiceException(Lang.get("services.transporter.deployment.remote.failed", new Object[]{exitCode}), exitCode);
        }

        // Waits 10 * 1000 = 10,000 ms after a non-failed deployment before building the response.
        Utils.sleepPeacefully(10 * 1000);

        DeployTransporterResponse.RESULT result;
        // Maps the deploy-layer result onto DeployTransporterResponse.RESULT. FAILURE was already
        // handled above, and any other unmapped value throws FeatureNotSupportedException.
        switch (deployResponse.getResult()) {
            case DEPLOYED:
                result = DeployTransporterResponse.RESULT.DEPLOYED;
                break;
            case ALREADY_EXIST:
                result = DeployTransporterResponse.RESULT.ALREADY_EXIST;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported result: " + deployResponse.getResult());

        }
        // Key and fingerprint are passed through from the deploy response as raw bytes.
        return new DeployTransporterResponse(result, deployResponse.getKey(), deployResponse.getFingerprint());

    }


    /**
     * Unlike deployTransporterSsh, this method uses the SSH port exactly as given, with no 2221
     * default, and it also sets the proxy info on the endpoint itself.
     */
    public DetectOrInjectKeyResponse injectKey(TransporterHost th, String hostNameOrIP, EntranceCredentials credentials, boolean isClearCertificate, Integer sshPort, TransporterHost proxyTransporterHost) throws PackageDeploymentServiceException {
        alerter.l7info("service.abstract.transporter.deployment.transporter.inject.key" , new Object[]{th});

        EndpointInfo endpointInfo = new EndpointInfo()
                .setHostname(hostNameOrIP)
                .setPort(sshPort)
                .setCredentials(credentials)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setOs(PackageDeploymentService.OS.LINUX)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost)? null : proxyTransporterHost.toTransporterHostProxyInfoDto());

        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());


        // When requested, the certificate file is cleared before the key is injected; a failed
        // clear is only logged, and injection still proceeds.
        if (isClearCertificate) {
            String certificateFilePath = "/opt/examplevendor/transporter/certificate.pem";

            ClearCertificateRequest clearCertificateRequest = new ClearCertificateRequest()
                    .setEndpointInfo(endpointInfo)
                    .setTargetFile(certificateFilePath)
                    .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost)? null : proxyTransporterHost.toTransporterHostProxyInfoDto());
            ClearCertificateResponse removeResponse = packageDeploymentService.clearCertificate(clearCertificateRequest);

            if (removeResponse.getResult() == ClearCertificateResponse.RESULT.FAILURE) {
                alerter.error("service.abstract.transporter.deployment.transporter.clear.certificate");
            }
        }

        String bhsvcIdFilePath = "/opt/examplevendor/transporter/bhsvc.id";

        // Runs in inject-only mode (detectOnly false, injectOnly true) against the id file path
        // above.
        DetectOrInjectKeyRequest detectOrInjectKeyRequest = new DetectOrInjectKeyRequest()
                .setEndpointInfo(endpointInfo)
                .setTargetFile(bhsvcIdFilePath)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost)? null : proxyTransporterHost.toTransporterHostProxyInfoDto())
                .setDetectOnly(false)
                .setInjectOnly(true);

        // Fully qualified because the imported DetectOrInjectKeyResponse is the integration-level
        // type, and this deploy-core type has the same simple name.
        com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse response = packageDeploymentService.detectOrInjectKey(detectOrInjectKeyRequest);
        DetectOrInjectKeyResponse.RESULT result;
        // Maps the deploy-layer result onto the integration result of the same name; any value
        // other than INJECTED, ALREADY_EXIST or NOT_EXIST throws FeatureNotSupportedException.
        switch (response.getResult()) {
            case INJECTED:
                result = DetectOrInjectKeyResponse.RESULT.INJECTED;
                break;
            case ALREADY_EXIST:
                result = DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST;
                break;
            case NOT_EXIST:
                result = DetectOrInjectKeyResponse.RESULT.NOT_EXIST;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported result: " + response.getResult());

        }

        return new DetectOrInjectKeyResponse(result, response.getKey());
    }
}
