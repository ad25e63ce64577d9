/*
 * Carries out every deployment operation over one SSH session per call. Each public method opens a
 * Session, which refuses SMB or Windows endpoints and prepares a shared command builder, then runs
 * shell commands and file transfers through it; try-with-resources closes the connection on every
 * exit. deploy runs dependency scripts, then the installer with settings passed as environment
 * variables, then reads back the transporter's key and certificate fingerprint. Exceptions already
 * of type PackageDeploymentServiceException pass through unchanged; any other throwable is wrapped
 * in one.
 */
package com.company.product.services.deploy.core;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.call.ClearCertificateRequest;
import com.company.product.services.deploy.core.call.ClearCertificateResponse;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.util.SshUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Installs the Linux transporter over SSH: uploads the installer and its dependencies to a temporary folder of the
 * host, runs the installer (as root, through sudo when needed) with the port and key options in its environment,
 * and reads back the key and certificate the installed transporter uses. Windows hosts are installed through the
 * transporter itself (see the Windows transporter deployment), not here.
 */
public class PackageDeploymentServiceImpl implements PackageDeploymentService {

    /**
     * Where the installer puts the transporter.
     */
    public static final String TRANSPORTER_FOLDER = "/opt/examplevendor/transporter";
    /**
     * Holds the 16-byte installation id followed by the 32-byte pre-shared key
     * (DeployUtils.ID_LENGTH and KEY_LENGTH); readKey and detectOrInjectKey return only bytes 16
     * to 48.
     */
    public static final String ID_AND_KEY_FILE = TRANSPORTER_FOLDER + "/bhsvc.id";
    /**
     * PEM certificate whose SHA-256 fingerprint readFingerprint reports after an install.
     */
    public static final String CERTIFICATE_FILE = TRANSPORTER_FOLDER + "/certificate.pem";
    /**
     * Read by detect, which reports its trimmed content as the version.
     */
    public static final String VERSION_FILE = TRANSPORTER_FOLDER + "/version";

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour, set as the maximum execution time for every command
     * run through a Session, installer included.
     */
    private static final long INSTALL_TIMEOUT_MILLIS = 60L * 60 * 1000;

    /**
     * Both loggers go to the SshCommunicationServiceImpl each Session creates; logger is also used
     * for installer failures in deploy, which checks it for null first.
     */
    private final Logger logger;
    private final Logger dumpLogger;

    public PackageDeploymentServiceImpl(Logger logger, Logger dumpLogger) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
    }

    /**
     * An open connection with its command builder; closing closes the connection.
     */
    private final class Session implements AutoCloseable {
        private final RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(logger, dumpLogger);
        private final Connection connection;
        private final ExecuteRequest.Builder builder;

        /**
         * Fails before any network access for SMB or Windows endpoints. A proxy passed in
         * explicitly takes precedence over the endpoint's own; when both are null the connection
         * info gets null.
         */
        private Session(EndpointInfo endpoint, TransporterHostProxyInfoDto proxy, ProgressListener pl) throws Exception {
            if (endpoint.getEndpointType() == ENDPOINT_TYPE.SMB || endpoint.getOs() == OS.WINDOWS) {
                throw new PackageDeploymentServiceException("Windows hosts are not deployed to over SSH: " + endpoint.getHostname());
            }
            SshConnectionInfo info = new SshConnectionInfo(endpoint.getHostname(), endpoint.getPort(), SshConnectionInfo.TARGET_OS.LINUX,
                    endpoint.getCredentials(), proxy != null ? proxy : endpoint.getTransporterHostProxyInfoDto());
            this.connection = ssh.connectToSsh(new ConnectRequest(info, pl));
            this.builder = new ExecuteRequest.Builder().setConnection(connection).setMaxExecTimeout(INSTALL_TIMEOUT_MILLIS);
            // The builder is configured once here, then shared by every exec and execSensitive
            // call of this Session, each of which calls reset() before building its command.
            ssh.configureBuilder(info, builder);
        }

        private ExecuteResponse exec(String command) throws Exception {
            return ssh.execCmd(builder.reset().build(command));
        }

        /**
         * Like exec, but marks stdout as security sensitive; used for the command that moves the
         * key file into place.
         */
        private ExecuteResponse execSensitive(String command) throws Exception {
            return ssh.execCmd(builder.reset().setSecuritySensitiveStdout(true).build(command));
        }

        /**
         * Buffers the whole remote file in memory; used only for the small key and certificate
         * files.
         */
        private byte[] download(String path) throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ssh.downloadFileToOutputStream(new DownloadRequest().setConnection(connection).setRemotePath(path), out);
            return out.toByteArray();
        }

        @Override
        public void close() {
            // Closing the connection is the only cleanup; the try-with-resources in each public
            // method calls it on early returns and on exceptions too.
            connection.close();
        }
    }

    @Override
    public SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws PackageDeploymentServiceException {
        // Progress goes to 50 once connected and to 100 at the end; report skips a null listener.
        try (Session session = new Session(request.getEndpoint(), request.getTransporterHostProxyInfoDto(), request.getProgressListener())) {
            report(request.getProgressListener(), 50);
            // Installed means only that the transporter folder exists; the version is read only
            // then, and stays null when the version file cannot be read.
            boolean installed = session.exec("test -d " + TRANSPORTER_FOLDER).isSuccess();
            String version = null;
            if (installed) {
                ExecuteResponse versionResponse = session.exec("cat " + VERSION_FILE);
                version = versionResponse.isSuccess() ? versionResponse.getResult().trim() : null;
            }
            report(request.getProgressListener(), 100);
            return new SimpleDetectProductResponse(installed, version);
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public DeployPackageResponse deploy(DeployPackageRequest request) throws PackageDeploymentServiceException {
        ProgressListener pl = request.getProgressListener();
        try (Session session = new Session(request.getEndpointInfo(), request.getTransporterHostProxyInfoDto(), pl)) {
            boolean installed = session.exec("test -d " + TRANSPORTER_FOLDER).isSuccess();
            // An existing install is left alone unless force or update is set; the response then
            // still carries the key and fingerprint read from the host, each null if unreadable.
            if (installed && !request.isForce() && !request.isUpdate()) {
                return new DeployPackageResponse(DeployPackageResponse.RESULT.ALREADY_EXIST, 0, readKey(session), readFingerprint(session));
            }
            PackageOptions<?> options = request.getOptions();
            // Without a given temp folder, a new /tmp/deploy-<random UUID> folder is used, so
            // separate deployments get separate folders.
            String tempFolder = request.getTempFolder() != null ? request.getTempFolder() : "/tmp/deploy-" + UUID.randomUUID();
            session.exec("mkdir -p " + SshUtils.quote(tempFolder));
            report(pl, 10);

            // Dependencies are uploaded and run with sh one by one in list order; a failing exit
            // code ends the deployment with FAILURE and that code only when the dependency is not
            // optional.
            for (Dependency dependency : options.getDependencies()) {
                session.ssh.uploadFile(new UploadRequest().setConnection(session.connection).setSourceFile(dependency.getFile()).setUploadPath(tempFolder));
                String path = tempFolder + "/" + dependency.getFile().getName();
                ExecuteResponse response = session.exec("sh " + SshUtils.quote(path));
                if (!dependency.isSuccess(response.getExitCode()) && !dependency.isOptional()) {
                    return new DeployPackageResponse(DeployPackageResponse.RESULT.FAILURE, response.getExitCode(), null, null);
                }
            }
            report(pl, 30);

            session.ssh.uploadFile(new UploadRequest().setConnection(session.connection).setSourceFile(options.getPackageFile()).setUploadPath(tempFolder));
            report(pl, 60);
            // Whether the operation was stopped is checked once, after all uploads and before the
            // installer runs; what assertNotStopped throws reaches the catch blocks below.
            if (pl != null) {
                pl.assertNotStopped();
            }

            // Settings reach the installer as VAR=value prefixes of the command, e.g. port 4443
            // with key injection on a host without the transporter gives "TRANSPORTER_PORT=4443
            // INJECT_KEY=1 UPDATE=0 " before "sh".
            StringBuilder environment = new StringBuilder();
            if (options.getPort() != null) {
                environment.append("TRANSPORTER_PORT=").append(options.getPort()).append(' ');
            }
            if (options instanceof TransporterPackageOptions transporterOptions) {
                environment.append("INJECT_KEY=").append(transporterOptions.isInjectKey() ? 1 : 0).append(' ');
            }
            // UPDATE reflects what was found on the host, not the request's update flag.
            environment.append("UPDATE=").append(installed ? 1 : 0).append(' ');
            if (request.getTargetFolder() != null) {
                environment.append("TARGET_FOLDER=").append(SshUtils.quote(request.getTargetFolder())).append(' ');
            }
            String installer = tempFolder + "/" + options.getPackageFile().getName();
            // The installer runs from inside the temp folder, which is removed right after,
            // whatever the outcome, before the result is checked.
            ExecuteResponse install = session.exec("cd " + SshUtils.quote(tempFolder) + " && " + environment + "sh " + SshUtils.quote(installer));
            session.exec("rm -rf " + SshUtils.quote(tempFolder));
            report(pl, 90);
            // A failed installer gives FAILURE with its exit code and no key or fingerprint;
            // callers can compare the code with the constants in
            // PackageDeploymentServiceException, e.g. 28 for too little disk space.
            if (install.isFailure()) {
                if (logger != null) {
                    logger.info("installer on {} failed with {}: {}", request.getEndpointInfo().getHostname(), install.getExitCode(), install.getResult());
                }
                return new DeployPackageResponse(DeployPackageResponse.RESULT.FAILURE, install.getExitCode(), null, null);
            }
            // After a successful install, the key and fingerprint are read from the fixed
            // transporter files; each is null when it cannot be read.
            DeployPackageResponse response = new DeployPackageResponse(DeployPackageResponse.RESULT.DEPLOYED, 0, readKey(session), readFingerprint(session));
            report(pl, 100);
            return response;
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws PackageDeploymentServiceException {
        try (Session session = new Session(request.getEndpointInfo(), request.getTransporterHostProxyInfoDto(), null)) {
            ExecuteResponse response = session.exec("rm -f " + SshUtils.quote(request.getTargetFile()));
            return new ClearCertificateResponse(response.isSuccess() ? ClearCertificateResponse.RESULT.SUCCESS : ClearCertificateResponse.RESULT.FAILURE);
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new PackageDeploymentServiceException(t);
        }
    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws PackageDeploymentServiceException {
        // A null target file means the default id-and-key file.
        String targetFile = request.getTargetFile() == null ? ID_AND_KEY_FILE : request.getTargetFile();
        try (Session session = new Session(request.getEndpointInfo(), request.getTransporterHostProxyInfoDto(), null)) {
            // test -s succeeds only for an existing, non-empty file, so an empty file counts as
            // missing.
            boolean exists = session.exec("test -s " + SshUtils.quote(targetFile)).isSuccess();
            // With injectOnly a present file is not read and a new one is written over it;
            // otherwise its key is returned as hex, and extractKey throws for a file under 48
            // bytes.
            if (exists && !request.isInjectOnly()) {
                byte[] idAndKey = session.download(targetFile);
                return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST, DeployUtils.encodeHex(DeployUtils.extractKey(idAndKey)));
            }
            // Reached with detectOnly when no file was found, or when both detectOnly and
            // injectOnly are set; nothing is written then.
            if (request.isDetectOnly()) {
                return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.NOT_EXIST, null);
            }
            byte[] idAndKey = DeployUtils.generateIdAndKey();
            // Splits at the last slash: /opt/examplevendor/transporter/bhsvc.id gives folder
            // /opt/examplevendor/transporter and name bhsvc.id; with no slash, slash is -1, folder
            // is "." and slash + 1 = 0 keeps the whole name.
            int slash = targetFile.lastIndexOf('/');
            String folder = slash > 0 ? targetFile.substring(0, slash) : ".";
            String name = targetFile.substring(slash + 1);
            // The key bytes go first to a random staging folder under /tmp and are then moved into
            // place by one shell command.
            String staging = "/tmp/" + UUID.randomUUID();
            session.exec("mkdir -p " + staging);
            session.ssh.uploadStream(new UploadStreamRequest().setConnection(session.connection)
                    .setStream(new ByteArrayInputStream(idAndKey)).setUploadPath(staging).setFileName(name));
            // mkdir, mv and chmod are joined with && so each runs only after the previous one
            // succeeds; the staging folder is removed after ";" in every case, and chmod 600
            // leaves the file to its owner only.
            ExecuteResponse move = session.execSensitive("mkdir -p " + SshUtils.quote(folder) + " && mv " + staging + "/" + name + " "
                    + SshUtils.quote(targetFile) + " && chmod 600 " + SshUtils.quote(targetFile) + "; rm -rf " + staging);
            if (move.isFailure()) {
                // The exit code goes into the exception, where callers read it with getExitCode.
                throw new PackageDeploymentServiceException("the key could not be written to " + targetFile, move.getExitCode());
            }
            // Only the 32-byte key part is returned, hex encoded as 64 characters; the id stays on
            // the host.
            return new DetectOrInjectKeyResponse(DetectOrInjectKeyResponse.RESULT.INJECTED, DeployUtils.encodeHex(DeployUtils.extractKey(idAndKey)));
        } catch (PackageDeploymentServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new PackageDeploymentServiceException(t);
        }
    }

    /**
     * Any failure, such as a missing file or one shorter than 48 bytes, gives null instead of
     * failing the deployment.
     */
    private byte[] readKey(Session session) {
        try {
            return DeployUtils.extractKey(session.download(ID_AND_KEY_FILE));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Parses the downloaded file as X.509 and hashes its DER encoding with SHA-256, the same way
     * DeployUtils.generateCertificate computes its fingerprint; any failure gives null.
     */
    private byte[] readFingerprint(Session session) {
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(session.download(CERTIFICATE_FILE)));
            return MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Values used in this class are percentages, from 10 up to 100.
     */
    private static void report(ProgressListener pl, int progress) {
        if (pl != null) {
            pl.report(progress);
        }
    }
}
