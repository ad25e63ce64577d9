/*
 * Exposes licensing to the remote API: each method delegates to the licensing service or the
 * expert report operation and wraps any Throwable in a LicensingManagementException, so callers
 * see one checked type. toDto turns the service's state into the transfer object, with a fixed
 * worst-case shape when no licence is installed.
 */
package com.company.product.services.licensing.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.licensing.LicensingManagement;
import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.InstallLicenseRequest;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.operations.CollectExpertLicensingReport;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remote API entry point of licensing. The state snapshot is read by every page controller
 * (without a permission of its own: the page decides what it shows); installing a licence is an
 * administration of the master tenant.
 */
@Service
@RemotingApiAction(LicensingManagement.class)
public class LicensingFacade implements LicensingManagement {

    @Autowired
    private LicensingService licensingService;
    @Autowired
    private CollectExpertLicensingReport collectExpertLicensingReport;

    /**
     * Carries no Secured permission, unlike the two other methods; a null state from the service
     * is handled by toDto.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public LicensingStateDto getStateSnapshot() throws LicensingManagementException {
        try {
            return toDto(licensingService.getState());
        } catch (Throwable t) {
            throw new LicensingManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public void installLicense(File licenseFile) throws LicensingManagementException {
        // Rejects a null file before the try, so that validation failure reaches the caller as
        // thrown by ValidationUtils and is not wrapped.
        ValidationUtils.assertNotNull(licenseFile, "common.error.empty.value", "licenseFile");
        try {
            // Flags the uploaded file for removal when the service is done with it.
            licensingService.installLicense(new InstallLicenseRequest()
                    .setLicenseFile(licenseFile)
                    .setRemoveFileWhenDone(true));
        } catch (Throwable t) {
            throw new LicensingManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public String getExpertLicensingReport() throws LicensingManagementException {
        // The report string is returned as produced; only its failure is wrapped.
        try {
            return collectExpertLicensingReport.run();
        } catch (Throwable t) {
            throw new LicensingManagementException(t);
        }
    }

    /**
     * Static and package-private, so the mapping depends only on its argument.
     */
    static LicensingStateDto toDto(LicensingState state) {
        LicensingStateDto dto = new LicensingStateDto();
        // Without a licence the snapshot reports expired, grace period ended and limited mode,
        // with -1 for both remaining times; serial, client, type, maintenance and the workload
        // flags are not set by this branch. The limit mode falls back to VM only when the state
        // itself is null, so a state with no licence still reports its own unit limit type.
        if (state == null || !state.hasLicenseInstalled()) {
            return dto.setInstalled(false)
                    .setHasExpiration(true)
                    .setExpired(true)
                    .setExpiresIn(-1L)
                    .setGracePeriodEnded(true)
                    .setGracePeriodEndsIn(-1L)
                    .setLimitedMode(true)
                    .setLimitMode(state == null ? LicensingConstants.LIMIT_MODE.VM : state.getLicenseUnitLimitType())
                    .setProperties(new LinkedHashMap<>());
        }
        // Copies the active properties into an insertion-ordered map keyed by each key's toString,
        // keeping the iteration order of getActiveProperties and leaving the DTO with no reference
        // to the state's map.
        Map<String, Object> properties = new LinkedHashMap<>();
        state.getActiveProperties().forEach((k, v) -> properties.put(k.toString(), v));
        return dto.setInstalled(true)
                .setSerial(state.getLicense().getUuid())
                .setClient(state.getLicense().getOwnerName())
                .setType(state.getType())
                .setLimitMode(state.getLicenseUnitLimitType())
                .setWorkloadLicense(state.isWorkloadLicense())
                .setHasExpiration(state.hasExpiration())
                .setExpired(state.isExpired())
                .setExpiresIn(state.getExpiresIn())
                .setGracePeriodEnded(state.isGracePeriodModeEnded())
                .setGracePeriodEndsIn(state.getGracePeriodEndsIn())
                .setHasMaintenanceEnd(state.hasMaintenanceEnd())
                .setMaintenanceEnded(state.isMaintenanceHasEnded())
                .setMaintenanceEndsIn(state.getMaintenanceEndsIn())
                .setMaintenanceEndDate(state.getMaintenanceEndDate())
                .setLimitedMode(state.isLimitedMode())
                .setPerpetualWithSubscriptionLimitedMode(state.isPerpetualWithSubscriptionLimitedMode())
                .setProperties(properties);
    }
}
