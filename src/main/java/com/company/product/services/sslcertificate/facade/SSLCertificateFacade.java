/*
 * Remote API endpoints for reading and installing the server SSL certificate and the queue
 * certificate, each gated by a view or manage permission. Reads go straight to
 * SslCertificateService and are converted to DTOs, and failures are mostly wrapped in
 * SSLCertificateManagementException. installNewCertificate builds an install request from the
 * uploaded files. When a queue certificate type is given, it first stores that type, may start a
 * queue install, and polls the queue state before deciding whether to return, throw or go on to
 * the server install. The server install state and the queue install state are read and dismissed
 * through separate methods.
 */
package com.company.product.services.sslcertificate.facade;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.sslcertificate.SSLCertificateManagement;
import com.company.product.api.services.sslcertificate.SSLCertificateManagementException;
import com.company.product.api.services.sslcertificate.dto.InstallStateDto;
import com.company.product.api.services.sslcertificate.dto.SSLCertificateDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.call.GetSslCertificateResponse;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.utils.DatetimeUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.thymeleaf.util.StringUtils;

@Service
@RemotingApiAction(SSLCertificateManagement.class)
public class SSLCertificateFacade implements SSLCertificateManagement {

    @Autowired
    private SslCertificateService sslCertificateService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    /**
     * Used only to ask whether a new certificate may be installed right now.
     */
    @Autowired
    private ActiveDirectConnectService activeDirectConnectService;

    /**
     * Needs only the view permission. Any Throwable from the service or from toDto is wrapped.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({ "PERMISSION_VIEW_SSL_CERTIFICATE_CONFIGURATION" })
    public SSLCertificateDto getCurrentCertificate() throws SSLCertificateManagementException {
        try {
            GetSslCertificateResponse response = sslCertificateService.getCurrentSslCertificate();

            return toDto(response);
        } catch (Throwable t) {
            throw new SSLCertificateManagementException(t);
        }
    }


    /**
     * Needs the manage permission, unlike getCurrentCertificate.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({ "PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION" })
    public SSLCertificateDto getCurrentIntermediateCertificate() throws SSLCertificateManagementException {
        try {
            GetSslCertificateResponse response = sslCertificateService.getCurrentSslIntermediateCertificate();
            // A null service response is returned as null, because toDto would dereference
            // getNotAfter on it.
            if (response == null) {
                return null;
            }

            return toDto(response);
        } catch (Throwable t) {
            throw new SSLCertificateManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({ "PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION" })
    public void installNewCertificate(@N String privateKeyPassword, File[] files, @N String queueCertificateType) throws SSLCertificateManagementException {
        // This check sits outside the try block, so an argument error throws without deleting the
        // uploaded files.
        if (files == null || files.length < 2) {
            throw new IllegalArgumentException("At least private key and certificate files must be uploaded");
        }

        try {
            // The array order is fixed: index 0 is the private key, 1 the certificate, and 2 the
            // optional intermediate. Entries after index 2 are not used in the request.
            File privateKeyFile = files[0];
            File certificateFile = files[1];
            File intermediateFile = files.length > 2 ? files[2] : null;

            // The password is trimmed before it reaches the install request.
            InstallSslCertificateRequest request = new InstallSslCertificateRequest(privateKeyFile, StringUtils.trim(privateKeyPassword), certificateFile, intermediateFile);
            request.setAsync(true);

            // Handle the queue certificate if a queue certificate type is given
            if (queueCertificateType != null) {
                try {
                    // Set queue certificate type
                    settingsService.setValue("system.product.queue.ssl.certificate.type", queueCertificateType);
                } catch (SettingServiceException e) {
                    throw e;
                }

                // A queue install starts only for NEW_CERTIFICATE. For any other type only the
                // setting is stored, but the wait loop below still polls the queue state.
                if (CommonConstants.QUEUE_CERTIFICATE_TYPE.NEW_CERTIFICATE.toString().equals(queueCertificateType)) {
                    sslCertificateService.installQueueSslCertificate(request);
                }

                // Wait for queue install to complete
                InstallState state = null;
                // With a one-second sleep per poll, 300 polls bound the wait at about five
                // minutes.
                int maxWaitSeconds = 300;
                int waitedSeconds = 0;
                while (waitedSeconds < maxWaitSeconds) {
                    try {
                        // The sleep comes before each poll, so the first state is read about one
                        // second after the queue install was started.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag for callers and stops waiting without
                        // reading a further state.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    waitedSeconds++;
                    state = sslCertificateService.getInstallQueueState();
                    // Stops early once the queue install reaches either terminal state.
                    if (state.getState() == InstallState.STATE.SUCCEEDED || state.getState() == InstallState.STATE.FAILED) {
                        break;
                    }
                }
                // SUCCEEDED returns without installing the server certificate, and FAILED throws
                // with the queue failure reason. Any other state after the wait falls through to
                // the server install.
                if (state.getState() == InstallState.STATE.SUCCEEDED) {
                    return;
                } else if (state.getState() == InstallState.STATE.FAILED) {
                    throw new SSLCertificateManagementException("Failed to install queue SSL certificate: " + state.getFailureReason());
                }
            }

            // Reached when no queue type was given, or when the queue wait ended without a
            // terminal state.
            sslCertificateService.installSslCertificate(request);

        } catch (Exception e) {
            // On any Exception, every uploaded file is deleted, including entries beyond index 2,
            // before the exception is wrapped.
            for (File file : files) {
                FileUtils.deleteQuietly(file);
            }
            throw new SSLCertificateManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({ "PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION" })
    public OperationCheckResponseDto canInstallNewCertificate() throws SSLCertificateManagementException {
        try {
            OperationCheckResponse response = activeDirectConnectService.canInstallNewCertificate();

            // Converts the service's blocking items and owning job into the response DTO.
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Exception e) {
            throw new SSLCertificateManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({ "PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION" })
    public void dismissState() throws SSLCertificateManagementException {
        // Unlike the read methods, this delegates without wrapping exceptions.
        sslCertificateService.dismissState();
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({ "PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION" })
    public InstallStateDto getInstallState() {
        InstallState state = sslCertificateService.getInstallState();
        // The internal state enum is mapped to the DTO enum by convertTo, and the failure reason
        // is copied through unchanged.
        return new InstallStateDto().setState(DtoHelperService.convertTo(InstallStateDto.STATE.class, state.getState())).setFailureReason(state.getFailureReason());
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({ "PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION" })
    public void updateQueueCertificateType() {
        try {
            // Resets the stored queue certificate type to SELF_SIGNED. The checked settings
            // exception becomes an IllegalStateException because this method declares no checked
            // exception.
            settingsService.setValue("system.product.queue.ssl.certificate.type", String.valueOf(CommonConstants.QUEUE_CERTIFICATE_TYPE.SELF_SIGNED));
        } catch (SettingServiceException e) {
            throw new IllegalStateException(e);
        }
    }

    private SSLCertificateDto toDto(GetSslCertificateResponse response) {
        // expireDays is one more than the day difference from now to notAfter. For example, a
        // difference of 0 gives 1 and a difference of 29 gives 30.
        long expireDays = DatetimeUtils.getDateDifferenceDays(DateTime.now().getMillis(), response.getNotAfter().getMillis()) + 1;

        // When the response has no queue certificate type, the DTO reports SELF_SIGNED.
        return new SSLCertificateDto()
                .setIssuedBy(response.getIssuedBy())
                .setIssuedTo(response.getIssuedTo())
                .setSerialNumber(response.getSerialNumber())
                .setNotBefore(response.getNotBefore())
                .setNotAfter(response.getNotAfter())
                .setExpireDays(expireDays)
                .setServerTime(DatetimeUtils.getCurrentDatetime())
                .setFingerprint(response.getFingerprint())
                .setQueueCertificateType(response.getQueueCertificateType() != null ? response.getQueueCertificateType().toString() : CommonConstants.QUEUE_CERTIFICATE_TYPE.SELF_SIGNED.toString());
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({ "PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION" })
    public InstallStateDto getInstallQueueState() {
        // Mirrors getInstallState, but reads the queue install state instead of the server install
        // state.
        InstallState state = sslCertificateService.getInstallQueueState();
        return new InstallStateDto().setState(DtoHelperService.convertTo(InstallStateDto.STATE.class, state.getState())).setFailureReason(state.getFailureReason());
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({ "PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION" })
    public void dismissQueueState() throws SSLCertificateManagementException {
        sslCertificateService.dismissQueueState();
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({ "PERMISSION_VIEW_SSL_CERTIFICATE_CONFIGURATION" })
    public String getQueueCertificateType() throws SSLCertificateManagementException {
        try {
            // Needs only the view permission. It returns the raw stored setting, which
            // installNewCertificate or updateQueueCertificateType last wrote.
            return settingsService.getValue("system.product.queue.ssl.certificate.type");
        } catch (Throwable t) {
            throw new SSLCertificateManagementException(t);
        }
    }
}
