/*
 * Serves credential creation, listing, the removal check and removal as remoting methods. Each
 * requires PERMISSION_MANAGE_SETTINGS and is open to the master tenant. Storage and lookup go
 * through CredentialService, and PhysicalDiscoveryService decides which items block a removal.
 * Entities leave through toDto, so only selected fields reach the caller.
 */
package com.company.product.services.credential.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.credential.CredentialManagement;
import com.company.product.api.services.credential.CredentialManagementException;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.call.CreateCredentialRequest;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.i18n.Lang;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting entry point of the stored credentials: every failure reaches the caller as CredentialManagementException.
 * A credential is removed only when no physical machine uses it.
 */
@Service
@RemotingApiAction(CredentialManagement.class)
public class CredentialFacade implements CredentialManagement {

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private PhysicalDiscoveryService physicalDiscoveryService;

    @Autowired
    private DtoHelperService dtoHelperService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public CredentialDto createCredential(CreateCredentialRequest request) throws CredentialManagementException {
        try {
            // Any failure here, including a GenericServiceException from the service, is wrapped.
            return toDto(credentialService.create(request));
        } catch (Throwable t) {
            throw new CredentialManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public List<CredentialDto> getCredentials() throws CredentialManagementException {
        try {
            // Each stored credential maps to one DTO in getAll's order; with none stored, the
            // result is an empty list.
            return credentialService.getAll().stream().map(CredentialFacade::toDto).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new CredentialManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public OperationCheckResponseDto canRemoveCredential(Long id) throws CredentialManagementException {
        try {
            // get throws for a null or unknown id, so the check fails instead of reporting an
            // empty blocking list. Only the blocking items and the owning job reach the DTO;
            // canProceed is not passed on.
            OperationCheckResponse response = physicalDiscoveryService.canRemove(credentialService.get(id));
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new CredentialManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public void removeCredential(Long id) throws CredentialManagementException {
        try {
            Credential credential = credentialService.get(id);
            // The check is repeated at removal time rather than relying on an earlier
            // canRemoveCredential call. The decision rests only on the blocking items, not on
            // canProceed.
            OperationCheckResponse response = physicalDiscoveryService.canRemove(credential);
            if (!response.getBlockingItems().isEmpty()) {
                // Blocking item names are joined with ", ", so items named srv1 and srv2 appear as
                // "srv1, srv2" in the localized message.
                throw new CredentialManagementException(Lang.get("services.credential.remove.in.use", credential.getName(),
                        response.getBlockingItems().stream().map(Identifiable::getName).collect(Collectors.joining(", "))));
            }
            credentialService.remove(credential);
        } catch (CredentialManagementException e) {
            // Keeps the in-use message intact instead of wrapping it inside another
            // CredentialManagementException.
            throw e;
        } catch (Throwable t) {
            throw new CredentialManagementException(t);
        }
    }

    /**
     * The stored secrets stay on the server: "$FAKE_PASSWORD$" stands for them.
     */
    private static CredentialDto toDto(Credential credential) {
        // Only id, name, type, user name and description are copied. The private key, key file
        // name, key password and tenant uuid are never set. The type is converted to
        // ApiConstants.CREDENTIAL_TYPE by DtoHelperService.convertTo.
        return new CredentialDto()
                .setId(credential.getId())
                .setName(credential.getName())
                .setType(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, credential.getType()))
                .setUsername(credential.getUsername())
                .setPassword("$FAKE_PASSWORD$")
                .setDescription(credential.getDescription());
    }
}
