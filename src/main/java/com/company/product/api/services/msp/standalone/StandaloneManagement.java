/*
 * Declares the standalone side of an MSP link. The connection and saving calls return an
 * MspConnectResponse holding a result, while the notify methods carry the console's events and
 * return nothing. Every method can fail with MspManagementException.
 */
package com.company.product.api.services.msp.standalone;

import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.api.services.msp.dto.MspConnectResponse;
import com.company.product.api.services.msp.dto.MspInfoDto;
import com.company.product.api.services.msp.dto.UpdateMspContactInfoDto;

/**
 * A standalone installation's link to an MSP console: checking, storing and opening the
 * connection, and the notifications the console sends over it.
 */
public interface StandaloneManagement {

    MspConnectResponse connect(MspConnectRequest request) throws MspManagementException;

    /**
     * Takes the same request as connect; the response's certificateDto is expected to hold the
     * console certificate in PEM form.
     */
    MspConnectResponse connectAndGetCertificate(MspConnectRequest request) throws MspManagementException;

    MspConnectResponse saveMspInfo(MspConnectRequest request) throws MspManagementException;

    void updateMspContactInfo(UpdateMspContactInfoDto request) throws MspManagementException;

    void notifySslCertificateChange() throws MspManagementException;

    void notifyTenantDisabled() throws MspManagementException;

    /**
     * The port is the only data this notification carries.
     */
    void notifyMspRestartListening(int port) throws MspManagementException;

    void notifyUserCredentialChange() throws MspManagementException;

    void removeMSP() throws MspManagementException;

    MspInfoDto getMspInfo() throws MspManagementException;

    MspConnectResponse addConnection() throws MspManagementException;

    void disconnect() throws MspManagementException;
}
