package com.company.product.api.services.credential;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.credential.core.call.CreateCredentialRequest;

import java.util.List;

/**
 * The console's stored credentials (passwords and private keys) that machines, exports and self-backups refer to.
 */
public interface CredentialManagement {

    /**
     * Stores the credential and returns it (without its secrets).
     */
    CredentialDto createCredential(CreateCredentialRequest request) throws CredentialManagementException;

    List<CredentialDto> getCredentials() throws CredentialManagementException;

    /**
     * The items that use the credential; it can be removed only when there are none.
     */
    OperationCheckResponseDto canRemoveCredential(Long id) throws CredentialManagementException;

    void removeCredential(Long id) throws CredentialManagementException;
}
