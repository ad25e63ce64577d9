package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;

/**
 * Windows services of a remote machine (the service control manager reached over SMB).
 */
public interface WindowsServiceControl {

    void createService(CreateServiceRequest request) throws SmbDeploymentServiceException;

    void startService(StartServiceRequest request) throws SmbDeploymentServiceException;

    void deleteService(DeleteServiceRequest request) throws SmbDeploymentServiceException;

    QueryServiceStatusResponse queryServiceStatus(QueryServiceStatusRequest request) throws SmbDeploymentServiceException;
}
