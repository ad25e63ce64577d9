package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPInputStream;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.deploy.ssh.exception.UserNotAllowException;
import com.company.product.services.deploy.ssh.util.SshUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.util.io.pem.PemReader;
import org.slf4j.Logger;

/**
 * SSH through the Ganymed SSH-2 library: sign-in with password, keyboard-interactive or private key; commands run
 * in a session each (through sudo for users other than root); files move with SCP. A host reached through a proxy
 * transporter is connected to directly (the transporter tunnel is not part of this library).
 */
public class SshCommunicationServiceImpl implements RemoteConsoleCommunicationService {

    private static final String PASSWORD_AUTHENTICATION_FAILED = "Password authentication failed.";
    private static final long RETRY_DELAY_MILLIS = 5_000L;
    private static final long POLL_MILLIS = 1_000L;

    private final Logger logger;
    private final Logger dumpLogger;

    public SshCommunicationServiceImpl(Logger logger, Logger dumpLogger) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
    }

    // ------------------------------------------------------------------------------------------------ connect

    @Override
    public Connection connectToSsh(ConnectRequest request) throws InterruptedException, TimeoutException, SshCommunicationServiceException,
            InvalidCredentialsException, AuthenticationMethodFailed {
        SshConnectionInfo info = request.getConnectionInfo();
        if (info.getTransporterHostProxyInfoDto() != null && logger != null) {
            logger.info("SSH to {}:{} is opened directly, not through the proxy transporter {}", info.getHost(), info.getPort(),
                    info.getTransporterHostProxyInfoDto().getProxyHost());
        }
        Throwable last = null;
        for (int attempt = 0; attempt <= info.getRetryCount(); attempt++) {
            if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                throw new InterruptedException("SSH connection to " + info.getHost() + " stopped");
            }
            if (attempt > 0) {
                Thread.sleep(RETRY_DELAY_MILLIS);
            }
            Connection connection = new Connection(info.getHost(), info.getPort());
            try {
                connection.connect(null, SshConnectionInfo.DEFAULT_CONNECT_TIMEOUT, SshConnectionInfo.DEFAULT_CONNECT_TIMEOUT);
                authenticate(connection, info.getCredentials());
                if (logger != null) {
                    logger.info("SSH connected to {}:{} as {}", info.getHost(), info.getPort(), info.getCredentials().getUsername());
                }
                return connection;
            } catch (InvalidCredentialsException | AuthenticationMethodFailed e) {
                connection.close();
                throw e;
            } catch (IOException e) {
                connection.close();
                last = e;
                if (logger != null) {
                    logger.info("SSH connect to {}:{} failed (attempt {}): {}", info.getHost(), info.getPort(), attempt + 1, e.getMessage());
                }
                if (isPasswordFailure(e)) {
                    throw new SshCommunicationServiceException(e.getMessage(), e);
                }
            }
        }
        if (isTimeout(last)) {
            throw new TimeoutException("SSH connection to " + info.getHost() + ":" + info.getPort() + " timed out",
                    last == null ? null : last.getMessage(), last);
        }
        throw new SshCommunicationServiceException("SSH connection to " + info.getHost() + ":" + info.getPort() + " failed", last);
    }

    private void authenticate(Connection connection, EntranceCredentials credentials) throws IOException, InvalidCredentialsException,
            AuthenticationMethodFailed {
        String username = credentials.getUsername();
        boolean authenticated;
        if (credentials instanceof LinuxPkiCredentials pki) {
            if (!connection.isAuthMethodAvailable(username, "publickey")) {
                throw new AuthenticationMethodFailed("Public key authentication is not allowed for " + username);
            }
            authenticated = connection.authenticateWithPublicKey(username, pem(pki.getPrivateKey()), credentials.getPassword());
        } else if (connection.isAuthMethodAvailable(username, "password")) {
            authenticated = connection.authenticateWithPassword(username, credentials.getPassword());
        } else if (connection.isAuthMethodAvailable(username, "keyboard-interactive")) {
            authenticated = connection.authenticateWithKeyboardInteractive(username,
                    (name, instruction, numPrompts, prompt, echo) -> {
                        String[] answers = new String[numPrompts];
                        java.util.Arrays.fill(answers, credentials.getPassword() == null ? "" : credentials.getPassword());
                        return answers;
                    });
        } else {
            throw new AuthenticationMethodFailed("Password authentication failed: the host does not allow it for " + username);
        }
        if (!authenticated) {
            throw new InvalidCredentialsException("The host refused the credentials of " + username);
        }
    }

    /** An unencrypted key in the OpenSSH format (ssh-keygen's default) as the PEM text the SSH library reads; other keys as they are. */
    private static char[] pem(String key) throws IOException {
        if (!key.contains("-----BEGIN OPENSSH PRIVATE KEY-----")) {
            return key.toCharArray();
        }
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(PrivateKeyInfoFactory.createPrivateKeyInfo(OpenSSHPrivateKeyUtil.parsePrivateKeyBlob(
                    new PemReader(new StringReader(key)).readPemObject().getContent())));
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new IOException("The private key cannot be read: " + e.getMessage(), e);
        }
        return pem.toString().toCharArray();
    }

    private static boolean isPasswordFailure(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (PASSWORD_AUTHENTICATION_FAILED.equals(cause.getMessage())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTimeout(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause instanceof SocketTimeoutException || cause instanceof java.net.ConnectException && String.valueOf(cause.getMessage()).contains("timed out")
                    || String.valueOf(cause.getMessage()).toLowerCase().contains("timeout")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder) {
        String username = connectionInfo.getCredentials() == null ? null : connectionInfo.getCredentials().getUsername();
        if ("root".equals(username)) {
            builder.setDefaultSudo(ExecuteRequest.SUDO_MODE.SKIP, null);
        } else {
            builder.setDefaultSudo(ExecuteRequest.SUDO_MODE.SUDO, connectionInfo.getCredentials() == null ? null : connectionInfo.getCredentials().getPassword());
        }
    }

    @Override
    public void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder, boolean checkSudo)
            throws IOException, InterruptedException, UserNotAllowException {
        configureBuilder(connectionInfo, builder);
        if (!checkSudo || builder.getConnection() == null
                || connectionInfo.getCredentials() == null || "root".equals(connectionInfo.getCredentials().getUsername())) {
            return;
        }
        ExecuteResponse response = execCmd(builder.reset().setMaxExecTimeout(60_000L).build("true"));
        if (response.isFailure()) {
            throw new UserNotAllowException(connectionInfo.getCredentials().getUsername() + " may not run commands as root: "
                    + response.getResult().trim());
        }
        builder.reset();
    }

    // ------------------------------------------------------------------------------------------------ execute

    @Override
    public ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException {
        String command = request.getCommand();
        boolean sudo = request.getSudoMode() == ExecuteRequest.SUDO_MODE.SUDO;
        String line = sudo ? "sudo -S -p '' sh -c " + SshUtils.quote(command) : command;
        if (logger != null) {
            logger.info("SSH exec: {}", request.isSecuritySensitiveStdout() ? "(sensitive)" : command);
        }
        Session session = request.getConnection().openSession();
        try {
            session.execCommand(line);
            if (sudo) {
                String password = request.getSudoPassword() == null ? "" : request.getSudoPassword();
                session.getStdin().write((password + "\n").getBytes(StandardCharsets.UTF_8));
                session.getStdin().flush();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream stdout = session.getStdout();
            InputStream stderr = session.getStderr();
            long deadline = System.currentTimeMillis() + (request.getMaxExecTimeout() <= 0 ? ExecuteRequest.DEFAULT_MAX_EXEC_TIMEOUT : request.getMaxExecTimeout());
            byte[] buffer = new byte[8192];
            while (true) {
                if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                    throw new InterruptedException("SSH command stopped: " + command);
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("SSH command timed out: " + command);
                }
                drain(stdout, out, buffer);
                drain(stderr, out, buffer);
                int condition = session.waitForCondition(ChannelCondition.STDOUT_DATA | ChannelCondition.STDERR_DATA
                        | ChannelCondition.EXIT_STATUS | ChannelCondition.EOF | ChannelCondition.CLOSED, POLL_MILLIS);
                if ((condition & (ChannelCondition.STDOUT_DATA | ChannelCondition.STDERR_DATA)) != 0) {
                    continue;
                }
                if ((condition & (ChannelCondition.EXIT_STATUS | ChannelCondition.CLOSED)) != 0
                        && (condition & ChannelCondition.EOF) != 0) {
                    drain(stdout, out, buffer);
                    drain(stderr, out, buffer);
                    break;
                }
            }
            Integer exitStatus = session.getExitStatus();
            if (exitStatus == null) {
                session.waitForCondition(ChannelCondition.EXIT_STATUS, 5_000L);
                exitStatus = session.getExitStatus();
            }
            String output = out.toString(StandardCharsets.UTF_8);
            int exitCode = exitStatus == null ? -1 : exitStatus;
            if (dumpLogger != null && !request.isSecuritySensitiveStdout()) {
                dumpLogger.info("SSH exec {} -> {}\n{}", command, exitCode, output);
            }
            return new ExecuteResponse(exitCode, output);
        } finally {
            session.close();
        }
    }

    private static void drain(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        while (in.available() > 0) {
            int read = in.read(buffer);
            if (read < 0) {
                return;
            }
            out.write(buffer, 0, read);
        }
    }

    // -------------------------------------------------------------------------------------------------- files

    @Override
    public void uploadFile(UploadRequest request) throws IOException {
        File source = request.getSourceFile();
        try (InputStream in = Files.newInputStream(source.toPath())) {
            // uploaded installers and scripts are run as they are
            put(request.getConnection(), in, source.length(), source.getName(), request.getUploadPath(), "0755");
        }
    }

    @Override
    public void uploadStream(UploadStreamRequest request) throws IOException {
        byte[] content = request.getStream().readAllBytes();
        put(request.getConnection(), new java.io.ByteArrayInputStream(content), content.length, request.getFileName(), request.getUploadPath(), "0644");
    }

    private void put(Connection connection, InputStream in, long length, String fileName, String folder, String mode) throws IOException {
        SCPClient scp = connection.createSCPClient();
        try (SCPOutputStream out = scp.put(fileName, length, folder == null || folder.isEmpty() ? "." : folder, mode)) {
            in.transferTo(out);
        }
        if (logger != null) {
            logger.info("SSH uploaded {} ({} bytes) to {}", fileName, length, folder);
        }
    }

    @Override
    public void downloadFile(DownloadRequest request) throws IOException {
        try (OutputStream out = new FileOutputStream(request.getTargetFile())) {
            downloadFileToOutputStream(request, out);
        }
    }

    @Override
    public int downloadFileToOutputStream(DownloadRequest request, OutputStream outputStream) throws IOException {
        SCPClient scp = request.getConnection().createSCPClient();
        try (SCPInputStream in = scp.get(request.getRemotePath())) {
            return (int) in.transferTo(outputStream);
        }
    }

    @Override
    public String downloadText(DownloadRequest request) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        downloadFileToOutputStream(request, out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
