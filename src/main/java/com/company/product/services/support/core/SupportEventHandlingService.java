/*
 * Ties support-bundle scheduling and recovery to tenant lifecycle events and to a settings change.
 * Enabling a tenant registers the shared "support-data" storage folder (only on startup of the
 * master tenant) and then starts bundle-sending scheduling under that tenant's system account.
 * After enable, a queued background task regenerates and sends bundles left QUEUED, then settles
 * bundles left in progress. Disabling a tenant stops the scheduling, and a change to the schedule
 * setting re-applies it. Errors on the background and event paths are reported to the alerter
 * instead of being thrown.
 */
package com.company.product.services.support.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.operations.ScheduleSupportBundleSendingOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SupportEventHandlingService implements TenantLifecycleAware {
    @Autowired
    private ScheduleSupportBundleSendingOperation scheduleSupportBundleSendingOperation;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private SupportBundleService supportBundleService;

    @Autowired
    private SupportService supportService;

    @Autowired
    private GenericResolver gr;

    @PostConstruct
    private void init() {
        // Registers this instance with the alerter's listener registry; the annotated
        // onSettingChanged method relies on this to receive setting events, and doing it in
        // @PostConstruct guarantees the injected alerter is already set.
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // register support-data storage folder
        if (request.isStartup() && request.isMasterTenant()) {
            // Guarded so the shared folder is registered once, during startup of the master
            // tenant, rather than again for every tenant that is enabled.
            storageFolderService.register("support-data", true, false);
        }

        // Scheduling is started under the system identity of the tenant being enabled, taken from
        // request.getTid().
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                scheduleSupportBundleSendingOperation.startScheduling();
                return null;
            }
        }.runAsSystemNoException(request.getTid());
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        String name = Lang.get("services.support.task.start.orphans");

        // The recovery work runs as a queued task under the tenant's system account, so
        // tenantAfterEnable returns without waiting for bundles to be regenerated.
        taskExecutorService.queue(name, BasicAccountInfo.createSystem(request.getTid()), factory -> {
            try {
                handleTenantStartup();
            }
            catch(SupportBundleServiceException e) {
                // Only a failure to load the queued bundles reaches here; per-bundle failures are
                // caught inside handleTenantStartup.
                alerter.error(e);
            }
        });
    }

    /**
     * Queued bundles are handled first, each in its own try, so one failing bundle does not stop
     * the rest; in-progress bundles are settled afterwards.
     */
    private void handleTenantStartup() throws SupportBundleServiceException {
        // get All Support bundles with QUEUED state
        Collection<SupportBundle> queuedBundles = supportBundleService.getAllQueued();

        // generate and send all support bundles left in queued state
        for(SupportBundle sb : queuedBundles) {
            try {
                // A null request makes generateAndSend use system defaults: silent, SYSTEM
                // initiator, ALARM error target and skip-on-lock-fail.
                supportService.generateAndSend(null, sb);
            }
            catch(Throwable t) {
                alerter.error(t);
            }
        }

        // Clear the support bundles left in progress
        clearAllInProgressSupportBundles();
    }

    /**
     * Bundles still marked in progress are settled by whether a file was produced: one with
     * filename "a.zip" becomes READY, one with a null filename is deleted and flushed. The whole
     * loop shares one try, so an exception on one bundle leaves the later ones untouched.
     */
    private void clearAllInProgressSupportBundles() {

        // get in progress  Support bundles
        try {
            List<SupportBundle> supportBundles = supportBundleService.getAllInProgressSupportBundles();

            for(SupportBundle sb : supportBundles) {
                if(sb.getFilename() != null) {
                    //update state
                    supportBundleService.updateState(sb, SupportBundle.STATE.READY);
                }
                else {
                    //remove
                    gr.removeAndFlush(sb);
                }
            }
        }
        catch(Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Disabling a tenant only stops its scheduling; existing bundles and files stay.
        removeAllTenantData(request.getTid());
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // Only this setting key triggers rescheduling; every other setting change is ignored.
        if(event.is("system.send.support.bundles.schedule")) {
            try {
                scheduleSupportBundleSendingOperation.updateScheduling();
            }
            catch(SupportBundleServiceException e) {
                alerter.error(e);
            }
        }
    }

    private void removeAllTenantData(String tid) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                scheduleSupportBundleSendingOperation.stopScheduling();
                return null;
            }
        }.runAsSystemNoException(tid);
    }
}
