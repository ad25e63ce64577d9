package com.company.product.api.services.registration;

import com.company.product.api.services.registration.dto.EncodedCrmBundleDto;

/**
 * Product registration requests of the web console.
 */
public interface RegistrationManagement {

    /**
     * Registers the installation's first user; on an EC2 installation the instance id must be
     * this instance's.
     */
    void register(String fullname, String username, String email, String password, String ec2InstanceId) throws RegistrationManagementException;

    boolean checkAwsInstanceId(String instanceId) throws RegistrationManagementException;

    boolean checkUserEmailNonPublic(String email) throws RegistrationManagementException;

    boolean checkUserEmailNonFake(String email) throws RegistrationManagementException;

    void markSendCrmBundleCompleted(boolean isLast) throws RegistrationManagementException;

    boolean isReadyToSendCrmBundle(boolean isLast) throws RegistrationManagementException;

    EncodedCrmBundleDto createEncodedCrmBundle(boolean isLast) throws RegistrationManagementException;
}
