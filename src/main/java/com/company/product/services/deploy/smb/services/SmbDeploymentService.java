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

import java.io.OutputStream;

/**
 * Files and folders on Windows machines over SMB; paths are smb://host/share/path (e.g. smb://host/C$/Windows/Temp/).
 */
public interface SmbDeploymentService {

    CheckConnectionResponse checkConnection(CheckConnectionRequest request) throws SmbDeploymentServiceException;

    long getFreeSpace(GetFreeSpaceRequest request) throws SmbDeploymentServiceException;

    boolean checkFolder(CheckFolderRequest request) throws SmbDeploymentServiceException;

    /**
     * True when the folder is missing or holds nothing.
     */
    boolean checkEmptyFolder(CheckFolderRequest request) throws SmbDeploymentServiceException;

    boolean checkFile(CheckFileRequest request) throws SmbDeploymentServiceException;

    void createFolder(CreateFolderRequest request) throws SmbDeploymentServiceException;

    void deleteFolder(DeleteFolderRequest request) throws SmbDeploymentServiceException;

    void deleteFile(DeleteFileRequest request) throws SmbDeploymentServiceException;

    /**
     * A stream writing the file; the caller closes it.
     */
    OutputStream createFile(CreateFileRequest request) throws SmbDeploymentServiceException;

    void createEmptyFile(CreateFileRequest request) throws SmbDeploymentServiceException;

    void uploadFile(UploadFileRequest request) throws SmbDeploymentServiceException;

    /**
     * The text of each file, in the order of the paths.
     */
    String[] downloadFile(DownloadFileRequest request) throws SmbDeploymentServiceException;

    /**
     * Copies the first file to the stream; returns the bytes copied.
     */
    int downloadFileToOutputStream(DownloadFileRequest request, OutputStream outputStream) throws SmbDeploymentServiceException;
}
