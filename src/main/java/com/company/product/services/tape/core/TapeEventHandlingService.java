package com.company.product.services.tape.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Tape side of the tenant life cycle. After a tenant is enabled its library model is repaired
 * (drives and slots without a library, cartridges inserted twice) and the tape libraries and
 * standalone drives it had are re-attached (or rediscovered when left updating). When the tenant
 * is disabled, running tape operations are stopped and its libraries and drives are detached; the
 * later steps go to the device services as well.
 */
@Service("tapeEventHandlingService")
public class TapeEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;

    @Autowired
    private TapeLibraryService tapeLibraryService;

    @Autowired
    private TapeDriveService tapeDriveService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest request) {
        // Queued as the tenant's system account, so enabling does not wait for attach or discovery.
        taskExecutorService.queue(Lang.get("services.tape.library.attach.task.name"),
                BasicAccountInfo.createSystem(request.getTid()), factory -> {
                    // drives and slots are resolved before the libraries are attached or rediscovered
                    try {
                        tapeLibraryService.resolveDrivesOnTenantAfterEnable();
                        tapeLibraryService.resolveSlotsOnTenantAfterEnable();
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                    tapeLibraryService.reattachTapeLibraries(request.getReason());
                });
        taskExecutorService.queue(Lang.get("services.tape.drive.attach.task.name"),
                BasicAccountInfo.createSystem(request.getTid()),
                factory -> tapeDriveService.reattachTapeDrives(request.getReason()));
    }

    /**
     * A failure (operations that could not be stopped, a detach that failed) is thrown, so the
     * tenant stays enabled.
     */
    @Override
    public void tenantDisable(final TenantLifecycleRequest request) throws Exception {
        tapeLibraryService.processOnTenantDisable(request);
        tapeDriveService.processOnTenantDisable(request);
    }

    @Override
    public void tenantAfterDisable(final TenantLifecycleRequest request) {
        try {
            tapeLibraryService.processOnTenantAfterDisable(request);
            tapeDriveService.processOnTenantAfterDisable(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public void tenantRemove(final TenantRemoveLifecycleRequest request) {
        try {
            tapeLibraryService.processOnTenantRemove(request);
            tapeDriveService.processOnTenantRemove(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public void tenantAfterRemove(final TenantRemoveLifecycleRequest request) {
        try {
            tapeLibraryService.processOnTenantAfterRemove(request);
            tapeDriveService.processOnTenantAfterRemove(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
