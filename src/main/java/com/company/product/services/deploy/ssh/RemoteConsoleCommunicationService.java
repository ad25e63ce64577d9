package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.Connection;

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

import java.io.IOException;
import java.io.OutputStream;

/**
 * Commands and file transfers on a remote (Linux) host over SSH.
 */
public interface RemoteConsoleCommunicationService {

    /**
     * Opens and signs in a connection, retrying as the connection info says. The caller closes it.
     */
    Connection connectToSsh(ConnectRequest request) throws InterruptedException, TimeoutException, SshCommunicationServiceException,
            InvalidCredentialsException, AuthenticationMethodFailed;

    /**
     * Sets how commands of this connection run: as root directly, otherwise through sudo with the user's password.
     */
    void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder);

    /**
     * Like configureBuilder; with checkSudo, also makes sure a user other than root may use sudo.
     *
     * @throws UserNotAllowException when the user may not run commands as root
     */
    void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder, boolean checkSudo)
            throws IOException, InterruptedException, UserNotAllowException;

    ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException;

    void uploadFile(UploadRequest request) throws IOException;

    void uploadStream(UploadStreamRequest request) throws IOException;

    /**
     * Copies the remote file to the request's local target file.
     */
    void downloadFile(DownloadRequest request) throws IOException;

    /**
     * Copies the remote file to the stream; returns the bytes copied.
     */
    int downloadFileToOutputStream(DownloadRequest request, OutputStream outputStream) throws IOException;

    String downloadText(DownloadRequest request) throws IOException;
}
