/*
 * Carries out each operation on local files: every request path becomes a java.io.File through
 * SmbHostFolders.toFile and is then handled with java.nio.file.Files, Commons IO or File queries.
 * IOExceptions are wrapped in SmbDeploymentServiceException with the original as cause. No state
 * is kept, so calls can come in any order; createEmptyFile builds on createFile.
 */
package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CheckConnectionRequest;
import com.company.product.services.deploy.smb.call.request.CheckFileRequest;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFileRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.GetFreeSpaceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.call.response.CheckConnectionResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * SMB file work on Windows machines. No SMB client library is part of the build, so the machines are the stand-in
 * folders of {@link SmbHostFolders}: every operation works on the machine's folder.
 */
public class SmbDeploymentServiceImpl implements SmbDeploymentService {

    @Override
    public CheckConnectionResponse checkConnection(CheckConnectionRequest request) throws SmbDeploymentServiceException {
        List<String> hosts = request.getHosts();
        // A null or empty list throws instead of returning a response.
        if (hosts == null || hosts.isEmpty()) {
            throw new SmbDeploymentServiceException("no host to connect to");
        }
        // Hosts are tried in order and the first failure returns at once, so later hosts go
        // unchecked; the user-name test ignores the host, so [a, b] with user "" gives (false, a,
        // INVALID_CREDENTIAL).
        for (String host : hosts) {
            if (StringUtils.isEmpty(request.getUsername())) {
                return new CheckConnectionResponse(false, host, CheckConnectionResponse.REASON.INVALID_CREDENTIAL);
            }
            // For example, [a, b] with only b unreachable gives (false, b, CONNECTION_TIMEOUT).
            if (!SmbHostFolders.isReachable(host)) {
                return new CheckConnectionResponse(false, host, CheckConnectionResponse.REASON.CONNECTION_TIMEOUT);
            }
        }
        // Every host passed; the response names the first one.
        return CheckConnectionResponse.connected(hosts.get(0));
    }

    @Override
    public long getFreeSpace(GetFreeSpaceRequest request) throws SmbDeploymentServiceException {
        File file = SmbHostFolders.toFile(request.getPath());
        File existing = file;
        // Climbs to the nearest existing ancestor, so a missing Temp/new under an existing Temp
        // reports the usable space of Temp's volume; when no ancestor exists, the result is 0.
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        return existing == null ? 0L : existing.getUsableSpace();
    }

    @Override
    public boolean checkFolder(CheckFolderRequest request) throws SmbDeploymentServiceException {
        return SmbHostFolders.toFile(request.getPath()).isDirectory();
    }

    @Override
    public boolean checkEmptyFolder(CheckFolderRequest request) throws SmbDeploymentServiceException {
        File folder = SmbHostFolders.toFile(request.getPath());
        // list() gives null for a missing path, a regular file or an I/O error, so all of these
        // count as empty.
        String[] entries = folder.list();
        return entries == null || entries.length == 0;
    }

    @Override
    public boolean checkFile(CheckFileRequest request) throws SmbDeploymentServiceException {
        return SmbHostFolders.toFile(request.getPath()).isFile();
    }

    @Override
    public void createFolder(CreateFolderRequest request) throws SmbDeploymentServiceException {
        try {
            // Makes missing parents and succeeds if the folder already exists; a regular file at
            // the path raises an IOException, which is wrapped.
            Files.createDirectories(SmbHostFolders.toFile(request.getPath()).toPath());
        } catch (IOException e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    @Override
    public void deleteFolder(DeleteFolderRequest request) throws SmbDeploymentServiceException {
        try {
            // Deletes the content too; a missing folder is not an error.
            FileUtils.deleteDirectory(SmbHostFolders.toFile(request.getPath()));
        } catch (IOException e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    @Override
    public void deleteFile(DeleteFileRequest request) throws SmbDeploymentServiceException {
        try {
            // Missing paths are skipped; an IOException, for example from a non-empty folder, ends
            // the loop, so earlier deletions stay done and later paths are left untouched.
            for (String path : request.getPaths()) {
                Files.deleteIfExists(SmbHostFolders.toFile(path).toPath());
            }
        } catch (IOException e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    @Override
    public OutputStream createFile(CreateFileRequest request) throws SmbDeploymentServiceException {
        try {
            File file = SmbHostFolders.toFile(request.getPath());
            Files.createDirectories(file.getParentFile().toPath());
            // The parent folders are made first so that a new folder works; the stream truncates
            // an existing file, and the caller must close it.
            return Files.newOutputStream(file.toPath());
        } catch (IOException e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    @Override
    public void createEmptyFile(CreateFileRequest request) throws SmbDeploymentServiceException {
        // Opening and closing at once leaves a zero-length file; only the close can raise the
        // IOException caught here.
        try (OutputStream ignored = createFile(request)) {
            // nothing to write
        } catch (IOException e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    @Override
    public void uploadFile(UploadFileRequest request) throws SmbDeploymentServiceException {
        // The listener is checked once, before anything is written; a stop during the copy is not
        // seen.
        if (request.getStopListener() != null && request.getStopListener().isStopped()) {
            throw new SmbDeploymentServiceException("upload of " + request.getPath() + " stopped");
        }
        // The request's stream is closed even when the copy fails, so it is spent after one call.
        try (InputStream in = request.getInputStream()) {
            File file = SmbHostFolders.toFile(request.getPath());
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new SmbDeploymentServiceException(e);
        }
    }

    @Override
    public String[] downloadFile(DownloadFileRequest request) throws SmbDeploymentServiceException {
        String[] paths = request.getPaths();
        String[] contents = new String[paths.length];
        try {
            for (int i = 0; i < paths.length; i++) {
                // Each file is decoded as UTF-8; malformed bytes raise an IOException, and any
                // failure discards the texts already read.
                contents[i] = Files.readString(SmbHostFolders.toFile(paths[i]).toPath(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new SmbDeploymentServiceException(e);
        }
        return contents;
    }

    @Override
    public int downloadFileToOutputStream(DownloadFileRequest request, OutputStream outputStream) throws SmbDeploymentServiceException {
        // Only the first path is used, and an empty array throws an ArrayIndexOutOfBoundsException
        // that is not wrapped; the input stream is closed here, but the caller's output stream is
        // not.
        try (InputStream in = Files.newInputStream(SmbHostFolders.toFile(request.getPaths()[0]).toPath())) {
            return (int) in.transferTo(outputStream);
        } catch (IOException e) {
            throw new SmbDeploymentServiceException(e);
        }
    }
}
