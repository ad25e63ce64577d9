/*
 * Shared base for external database operations. It holds the injected services they use and a
 * per-tenant switch state guarded by one static lock. Its helpers stop running activities, restore
 * saved database settings together with the matching session factory, build a PostgreSQL JDBC URL
 * and reset the dump folder. getSwitchDatabaseState is the public read path for that state.
 */
package com.company.product.services.externaldatabase.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.ibm.icu.text.MessageFormat;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AbstractExternalDatabaseOperation {

    // Resources
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected DatabaseManagementService databaseManagementService;

    @Autowired
    protected LicensingService licensingService;

    @Autowired
    protected LicenseService licenseService;

    @Autowired
    protected SelfBackupService selfBackupService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;

    @Autowired
    protected MultitenancyService multitenancyService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected ActivityService activityService;

    @Autowired
    protected ExternalDatabaseService externalDatabaseService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected GenericResolver gr;

    // Constants
    protected static final Object LOCK = new Object();

    /**
     * Static and tenant-local, so all operation instances share one state slot per tenant; reads
     * go through LOCK.
     */
    protected static TenantLocal<SwitchDatabaseState> stateHolder = new TenantLocal<SwitchDatabaseState>();

    protected static final int PRE_ACTION_SWITCH_DATABASE_DELAY = 15;

    /**
     * 5 * 60 * 1000 = 300000 ms, the longest stopAllActivities waits for the running count to
     * reach zero.
     */
    private static final long TIMEOUT_WAIT_ACTIVITIES_STOPPED = 5 * 60 * 1000; //5 minutes

    /**
     * Under LOCK, a tenant with no state gets an ABSENT state stored, and that same instance is
     * returned. Otherwise a new object carrying the stored type, state, reason and listener is
     * returned, so its setters leave the stored state unchanged while the listener reference is
     * shared.
     */
    public SwitchDatabaseState getSwitchDatabaseState() {
        synchronized (LOCK) {
            SwitchDatabaseState state = stateHolder.get();
            if (state == null) {
                SwitchDatabaseState newState = new SwitchDatabaseState().setState(SwitchDatabaseState.STATE.ABSENT);
                stateHolder.set(newState);
                return newState;
            } else {
                return new SwitchDatabaseState()
                        .setType(state.getType())
                        .setState(state.getState())
                        .setFailureReason(state.getFailureReason())
                        .setProgressListener(state.getProgressListener());
            }
        }
    }

    protected boolean stopAllActivities() {
        try {
            activityService.sendStopSignalToAllActivities(ActivityConstants.STOP_REASON.SWITCH, Lang.toKey("services.externaldatabase.activity.stop.reason"));
            // Checks once right after the signal, so a system with nothing running returns true
            // without sleeping.
            boolean isStoppedAll = (activityService.countActivitiesRunning() == 0);

            long start = System.currentTimeMillis();
            // Polls each second until no activity runs or the timeout passes. For example, if the
            // count reaches zero on the third poll, the method returns true after about three
            // seconds; if it never does, it returns false after roughly five minutes.
            while (!isStoppedAll && System.currentTimeMillis() - start <= TIMEOUT_WAIT_ACTIVITIES_STOPPED) {
                Thread.sleep(1000);
                isStoppedAll = (activityService.countActivitiesRunning() == 0);
            }
            return isStoppedAll;
        } catch (Throwable t) {
            // Any error, including an interrupted sleep, is reported to the alerter and treated as
            // not stopped.
            alerter.error(t);
            return false;
        }
    }

    protected void restoreDatabaseSettings(DatabaseConfiguration dc) throws DatabaseManagementServiceException {
        // A null configuration means there is nothing to restore, so the call does nothing.
        if (dc == null) {
            return;
        }

        databaseManagementService.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest(
                dc.getDriverClass(),
                dc.getDialect(),
                dc.getUrl(),
                dc.getDatabasePath(),
                dc.getUser(),
                dc.getPassword()
        ));
        // Any non-embedded configuration maps to POSTGRESQL. The integration for that type then
        // switches the session factory to follow the settings just written.
        CommonConstants.DATABASE_TYPE databaseType = CommonConstants.DATABASE_TYPE.INTERNAL;
        if (!dc.isEmbedded()) {
            databaseType = CommonConstants.DATABASE_TYPE.POSTGRESQL;
        }
        DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(databaseType);
        integration.switchSessionFactory();
    }

    protected String buildDatabaseUrl(CommonConstants.DATABASE_TYPE type, String host, Integer port, String databaseName) {
        switch (type) {
            case POSTGRESQL:
                return MessageFormat.format("jdbc:postgresql://{0}:{1}/{2}?useUnicode=true&characterEncoding=UTF-8", host,
                        String.valueOf(port), databaseName);
        }
        throw new RuntimeException("Not supported!");
    }

    protected void clearDumpFolder() throws IOException {
        // The path is relative, so the folder sits under the process working directory. A missing
        // folder is created, and an existing one has its contents deleted but the folder itself is
        // kept.
        File f = new File("externaldbdump");
        if (!f.exists()) {
            f.mkdir();
        } else {
            FileUtils.cleanDirectory(f);
        }
    }
}
