/*
 * Exposes three remote calls for active direct connect: preparing an installer download, returning
 * an installer file for a given path, and restarting the listening server. Each call needs the
 * view-transporters permission and a licensing property, and each passes its work to another
 * service. Any Throwable from that service is wrapped in ActiveDirectConnectException, so remote
 * callers see one checked exception type. prepareDownload checks the host and port before it
 * builds the request for the transporter service.
 */
package com.company.product.services.directconnect.active.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.directconnect.active.ActiveDirectConnectException;
import com.company.product.api.services.directconnect.active.ActiveDirectConnectManagement;
import com.company.product.api.services.directconnect.active.dto.ActiveDirectConnectPayloadRequestDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.directconnect.active.socket.ActiveDirectConnectServerSocketService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.PrepareActiveDirectConnectInstallerForDownloadRequest;
import com.company.product.utils.ValidationUtils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ActiveDirectConnectManagement.class)
public class ActiveDirectConnectFacade implements ActiveDirectConnectManagement{

    @Autowired
    private TransporterService transporterService;
    
    @Autowired
    private ActiveDirectConnectServerSocketService activeDirectConnectServerSocketService;
    
    /**
     * The hostname or IP bounds used in prepareDownload; 253 is the longest a textual DNS name can
     * be.
     */
    public static final int MIN_HOSTNAME_IP_LENGTH = 2;

    public static final int MAX_HOSTNAME_IP_LENGTH = 253;
    
    /**
     * Parameter labels passed to validation so that error messages can name the field that was
     * rejected.
     */
    public static final String PARAM_DIRECTOR_HOSTNAME_OR_IP = "Director hostname or IP";
    
    public static final String PARAM_DIRECTOR_PORT = "Director port";

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTERS")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    public String prepareDownload(ActiveDirectConnectPayloadRequestDto requestDto, boolean isWindowsOs) throws ActiveDirectConnectException{
        try {
            // If either check throws, the catch below wraps the error, so no request reaches the
            // transporter service.
            ValidationUtils.assertInRange(requestDto.getIpAddress(), MIN_HOSTNAME_IP_LENGTH, MAX_HOSTNAME_IP_LENGTH,
                    "common.error.not.in.valid.range", PARAM_DIRECTOR_HOSTNAME_OR_IP);
            // The port must lie between 1 and 0xFFFF (65535), the TCP port range, so port 0 is
            // rejected.
            ValidationUtils.assertInRange(requestDto.getPort(), 1, 0xFFFF, "common.error.valid.number.range", PARAM_DIRECTOR_PORT);
            // Copies the DTO fields into the call request; the OS flag comes from the separate
            // method argument, not from the DTO.
            final PrepareActiveDirectConnectInstallerForDownloadRequest request = new PrepareActiveDirectConnectInstallerForDownloadRequest()
                    .setEnable(requestDto.getEnable())
                    .setIpAddress(requestDto.getIpAddress())
                    .setPort(requestDto.getPort())
                    .setWindowsOs(isWindowsOs)
                    .setActiveDcAppPassword(requestDto.getActiveDcAppPassword())
                    .setUserId(requestDto.getUserId());
            return transporterService.prepareActiveDirectConnectInstallerForDownload(request);
        } catch (Throwable t){
            // Because the catch takes Throwable, errors as well as exceptions reach the caller as
            // ActiveDirectConnectException.
            throw new ActiveDirectConnectException(t);
        }
    }
    
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTERS")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    public File download(String installerFilePath) throws ActiveDirectConnectException{
        try {
            return transporterService.getActiveDirectConnectInstaller(installerFilePath);
        } catch (Throwable t){
            throw new ActiveDirectConnectException(t);
        }
    }
    
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTERS")
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    public void restart() throws ActiveDirectConnectException{
        try {
            // MANUAL is used for both reasons, so the socket service's stop and start log entries
            // record this as a manual restart.
            activeDirectConnectServerSocketService.restartServer(ActiveDirectConnectServerSocketService.STOP_REASON.MANUAL,
                    ActiveDirectConnectServerSocketService.START_REASON.MANUAL);
        } catch (Throwable t){
            throw new ActiveDirectConnectException(t);
        }
    }
}
