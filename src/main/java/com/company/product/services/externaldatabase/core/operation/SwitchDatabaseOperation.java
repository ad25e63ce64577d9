package com.company.product.services.externaldatabase.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

/**
 * Switches the product from its current database to an existing external database that already
 * holds a compatible product database (no data is copied): stops the running activities, takes a
 * self backup, disables the tenants, stores the new settings, brings the target's schema up to
 * date, repoints the session factory and enables the tenants again. On failure the previous
 * settings are put back. The state is reported through {@link #getSwitchDatabaseState()}.
 */
@Component
public class SwitchDatabaseOperation extends AbstractExternalDatabaseOperation {

    /**
     * Refuses to start when there is no state or a switch or migration is RUNNING; otherwise the
     * state turns RUNNING and the switch is queued on the task executor as the master system
     * account.
     */
    public void run(SwitchDatabaseRequest request) throws ExternalDatabaseServiceException {
        synchronized (LOCK) {
            SwitchDatabaseState state = stateHolder.get();
            if (state == null) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.no.state"));
            }
            if (SwitchDatabaseState.STATE.RUNNING.equals(state.getState())) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.running"));
            }
            ProgressListener progressListener = ProgressListener.create(0, 100, null);
            state.setType(SwitchDatabaseState.TYPE.SWITCH).setState(SwitchDatabaseState.STATE.RUNNING).setFailureReason(null)
                    .setProgressListener(progressListener);
        }
        taskExecutorService.queue(Lang.get("services.externaldatabase.switch.task.name"), BasicAccountInfo.createMasterSystem(), factory -> {
            synchronized (LOCK) {
                SwitchDatabaseState state = stateHolder.get();
                state.getProgressListener().report(5);
                request.setProgressListener(state.getProgressListener());
            }
            try {
                // Users get a moment to see the switch coming before the activities are stopped.
                Thread.sleep(PRE_ACTION_SWITCH_DATABASE_DELAY * 1000L);
            } catch (InterruptedException e) {
                // As for the migration: the switch still runs.
            }
            runSwitchDatabase(request);
        });
    }

    /**
     * Never throws: a failure is logged and recorded as FAILED with its description.
     */
    private void runSwitchDatabase(SwitchDatabaseRequest request) {
        String failureReason = null;
        try {
            DateTime startTime = DatetimeUtils.getCurrentDatetime();
            alerter.l7info("services.externaldatabase.switch.start", MultitenancyInfoService.getTenantIdentifier());
            request.getProgressListener().report(10);

            if (!stopAllActivities()) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.cannot.stop.all.activities"));
            }
            request.getProgressListener().report(20);

            if (!selfBackupService.checkAndRunSelfBackup()) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.selfbackup.failed"));
            }
            request.getProgressListener().report(30);

            String url = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());
            DatabaseConfiguration sourceDc = databaseManagementService.getConfigurationFor("0", true);

            // Snapshot of the tenants enabled now; exactly these are enabled again afterwards.
            Set<String> enabledTenantIds = multitenancyInfoService.getEnabledLocalAndRemoteTenants().keySet();
            List<String> enabledTenantIdsConverted = new ArrayList<>(enabledTenantIds);
            try {
                multitenancyService.setEnabledState(new SetEnabledStateRequest()
                        .setEnable(false)
                        .setFailOnError(true)
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH));
                multitenancyService.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                request.getProgressListener().report(40);

                DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class)
                        .get(request.getType());
                integration.saveDatabaseSettings(url, "", request.getUsername(), request.getPassword());
                request.getProgressListener().report(50);

                // The target was written by this or an older product: bring its schema up to date.
                DatabaseConfiguration targetDc = databaseManagementService.getConfigurationFor("0", true);
                databaseManagementService.runLiquibaseScripts(new RunScriptsRequest()
                        .setDc(targetDc)
                        .setTrackUpdateChangesets(true)
                        .setConfigPath("config/updater.hibernate.cfg.xml")
                        .setEmptyCheckQuery("select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'")
                        .setCurrentBuild(VersionService.getProductVersion().getBuild())
                        .setInitialDbSchemaPath("database-migration/db-initial-3.0.0.xml")
                        .setChangelogDbSchemaPath("database-migration/db-changelog-master.xml"));
                request.getProgressListener().report(70);

                integration.switchSessionFactory();
                request.getProgressListener().report(80);

                multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                enableTenants(enabledTenantIdsConverted);
            } catch (Exception e) {
                restoreDatabaseSettings(sourceDc);
                multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                enableTenants(enabledTenantIdsConverted);
                throw e;
            }
            alerter.l7info("services.externaldatabase.switch.done", MultitenancyInfoService.getTenantIdentifier(),
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
            request.getProgressListener().report(100);
        } catch (Exception e) {
            alerter.error(e);
            failureReason = Utils.getDescription(e);
        } finally {
            synchronized (LOCK) {
                SwitchDatabaseState state = stateHolder.get();
                state.setState(failureReason == null ? SwitchDatabaseState.STATE.SUCCEEDED : SwitchDatabaseState.STATE.FAILED)
                        .setFailureReason(failureReason);
            }
        }
    }

    private void enableTenants(List<String> tenantIds) throws Exception {
        multitenancyService.setEnabledState(new SetEnabledStateRequest()
                .setEnable(true)
                .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH)
                .setTargetTenantUuids(tenantIds)
                .setFailOnError(false));
        multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
    }
}
