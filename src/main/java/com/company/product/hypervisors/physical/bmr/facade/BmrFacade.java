/*
 * Exposes bare-metal recovery to remote callers through the BmrManagement contract. Every method
 * passes its arguments to the injected BareMetalRecoveryService and returns that result unchanged,
 * so the facade keeps no state of its own. The session calls identify a session by its uuid, while
 * stop takes a restore id. The bootable media calls build a credential from the request's IP
 * address, username and password, and the service then uses it for checking a connection or a
 * path.
 */
package com.company.product.hypervisors.physical.bmr.facade;

import com.company.product.api.hypervisors.physical.bmr.BmrManagement;
import com.company.product.api.hypervisors.physical.bmr.dto.CheckConnectionResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CheckPathResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CreateBootableMediaRequestDto;
import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionRequest;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionResponse;
import com.company.product.hypervisors.physical.bmr.core.call.StartRecoverRequest;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.services.BareMetalRecoveryService;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Remote facade of the bare-metal recovery pages (/bmr and /bmrCreateBootableMedia); each call goes
 * to the bare-metal recovery service.
 */
@Service
@RemotingApiAction(BmrManagement.class)
public class BmrFacade implements BmrManagement {

    /**
     * The only collaborator: the behaviour, results and exceptions of every remote method come
     * from this service.
     */
    @Autowired
    private BareMetalRecoveryService bareMetalRecoveryService;

    @Override
    @RemotingApiMethod
    public CreateRecoverySessionResponse createRecoverySession(CreateRecoverySessionRequest request) throws Exception {
        // Service exceptions reach the remoting layer unchanged, because the method declares
        // throws Exception.
        return bareMetalRecoveryService.createRecoverySession(request);
    }

    @Override
    @RemotingApiMethod
    public RecoveryInfo checkRecoverySession(String sessionUuid) {
        return bareMetalRecoveryService.checkRecoverySession(sessionUuid);
    }

    @Override
    @RemotingApiMethod
    public void recover(StartRecoverRequest request) throws Exception {
        bareMetalRecoveryService.recover(request);
    }

    @Override
    @RemotingApiMethod
    public void stop(String restoreId) {
        // Takes a restore id, not the session uuid that the other session calls use.
        bareMetalRecoveryService.stop(restoreId);
    }

    @Override
    @RemotingApiMethod
    public void removeRecoverySession(String sessionUuid) {
        bareMetalRecoveryService.removeRecoverySession(sessionUuid);
    }

    /**
     * The ISO is written to the response by the service (a remote MSP's call gets the file).
     */
    @Override
    @RemotingApiMethod(skipResponseWrite = true)
    public File getIso(GetIsoRequestDto request) throws Exception {
        return bareMetalRecoveryService.getIso(request);
    }

    @Override
    @RemotingApiMethod
    public void createBootableMedia(CreateBootableMediaRequestDto request) throws Exception {
        // The second argument is always false for calls made through this facade.
        bareMetalRecoveryService.createBootableMedia(request, false);
    }

    @Override
    @RemotingApiMethod
    public CheckConnectionResponseDto checkConnection(CreateBootableMediaRequestDto request) {
        // The IP address goes to the service twice: once on its own and once inside the credential
        // built from the same request.
        return bareMetalRecoveryService.checkConnection(request.getIpAddress(), credential(request));
    }

    @Override
    @RemotingApiMethod
    public CheckPathResponseDto checkPath(CreateBootableMediaRequestDto request, String path) throws Exception {
        // Only the credential comes from the request; the path to check is a separate remote
        // argument.
        return bareMetalRecoveryService.checkPath(credential(request), path);
    }

    /**
     * Builds a credential whose host list holds only the request's IP address, together with its
     * username and password. List.of throws NullPointerException for a null element, so a request
     * without an IP address fails here, before the service is reached.
     */
    private static Credential credential(CreateBootableMediaRequestDto request) {
        return new Credential(List.of(request.getIpAddress()), request.getUsername(), request.getPassword());
    }
}
