/*
 * Runs the product's start-up database update. checkAndUpdate drives one fixed order: adjust the
 * settings, prepare the encryption key, read the initial info, and check reachability, use by
 * another product and compatibility. It then reads the previously stored version from the master
 * database, cleans up and migrates each tenant's schema, runs the version update steps, saves the
 * configuration and flags the update. Subclasses supply the checks and the product details through
 * the abstract hooks. The shared DatabaseManagementService does all database work, and its checked
 * failures, like an interrupt during the wait, come out as IllegalStateException.
 */
package com.company.product.updater;

import com.company.product.PlatformConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseChangeContext;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.utils.CommonUtils;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * The product's start-up update flow: checks that the database can be reached, is not in use by
 * another running product and fits this product; shrinks an oversized embedded database; brings
 * the schema up to date with Liquibase (initial schema for an empty database, then the master
 * changelog); runs the version update steps between the previously installed version and this
 * one; and stores the product configuration. A database that cannot be used stops the start with
 * an {@link IllegalStateException}.
 */
public abstract class AbstractProductUpdater {

    /** Package holding the {@link UpdateStepDefinition} steps. */
    public static final String UPDATE_STEPS_PACKAGE = "com.company.product.updater.updates";

    /**
     * readStoredVersion runs this only when a SETTINGS table exists, so a database without that
     * table gives a null previous version.
     */
    private static final String STORED_VERSION_QUERY = "select VALUE from SETTINGS where NAME = 'system.product.version'";

    /**
     * Shared with subclasses; every database access of the flow, including the update steps, goes
     * through this one service.
     */
    protected final DatabaseManagementService databaseManagementService;

    protected AbstractProductUpdater(DatabaseManagementService databaseManagementService) {
        this.databaseManagementService = databaseManagementService;
    }

    // Hooks of the product -------------------------------------------------------------------

    protected abstract boolean isMasterTenant(String tid);

    /**
     * Called once per checkAndUpdate, after the settings and key are prepared; a null product
     * version makes the current version null, which skips the update steps and the updated flag.
     */
    protected abstract UpdaterInitialInfo getInitialInfo();

    /**
     * The flow calls this only with true, and only when both versions are known and differ.
     */
    protected abstract void setProductUpdated(boolean updated, String previousVersion);

    protected abstract boolean isDatabaseConnectionValid() throws DatabaseManagementServiceException;

    /**
     * True means the database may be used; false leads to one second check after a wait, and a
     * second false stops the start.
     */
    protected abstract boolean checkDatabaseBeingUsed() throws DatabaseManagementServiceException;

    protected abstract boolean checkCompatibleDatabase() throws DatabaseManagementServiceException;

    protected abstract void saveProductConfiguration() throws DatabaseManagementServiceException;

    /**
     * Called for each tenant right before that tenant's schema update.
     */
    protected abstract void cleanupDatabase(String tid) throws DatabaseManagementServiceException;

    /**
     * Runs first, before the key and the initial info, so everything after it sees the adjusted
     * settings.
     */
    protected abstract void updateDatabaseConfigurationIfNeeded();

    // Flow -------------------------------------------------------------------------------------

    public void checkAndUpdate() {
        long start = System.currentTimeMillis();
        log("Checking the database and updating the product...");

        updateDatabaseConfigurationIfNeeded();
        prepareDatabaseEncryptionKey();

        UpdaterInitialInfo info = getInitialInfo();
        String currentVersion = info.getProductVersion() == null ? null : info.getProductVersion().getVersion();

        try {
            if (!isDatabaseConnectionValid()) {
                throw new IllegalStateException("The database cannot be reached: " + describeMasterDatabase(info));
            }

            if (!checkDatabaseBeingUsed()) {
                // A product that stopped a moment ago leaves a fresh alive stamp; wait until it
                // would be stale and look again.
                int waitSeconds = PlatformConstants.DB_ALIVE_IN_SECONDS + 5;
                log("The database looks in use by another running product; checking again in " + waitSeconds + " s.");
                // The multiplication is done in long, so a large wait cannot overflow int.
                Thread.sleep(waitSeconds * 1000L);
                if (!checkDatabaseBeingUsed()) {
                    throw new IllegalStateException("The database is in use by another running product: " + describeMasterDatabase(info));
                }
            }

            if (!checkCompatibleDatabase()) {
                throw new IllegalStateException("The database is not compatible with this product (version "
                        + currentVersion + "): " + describeMasterDatabase(info));
            }

            List<String> tids = getTenantIds(info);
            // The previous version is read from the master database before any schema update or
            // configuration save runs.
            DatabaseConfiguration master = databaseManagementService.getConfigurationFor(info.getMasterTenantId(), true);
            String previousVersion = readStoredVersion(master, info.getConfigPath());

            // The master tenant comes first, since getTenantIds always adds it first.
            for (String tid : tids) {
                cleanupDatabase(tid);
                updateSchema(info, tid);
            }

            // Runs only after every tenant's schema is current, so the steps work on the new
            // schema.
            runUpdateSteps(previousVersion, currentVersion);

            saveProductConfiguration();

            // For example, from 11.1.0 to 11.2.0 the flag is set; the same version or a new
            // installation (null previous version) sets nothing.
            if (previousVersion != null && currentVersion != null && !previousVersion.equals(currentVersion)) {
                setProductUpdated(true, previousVersion);
                log("The product was updated from " + previousVersion + " to " + currentVersion + ".");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so callers up the stack can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("The product update was interrupted", e);
        } catch (DatabaseManagementServiceException e) {
            throw new IllegalStateException("The product update failed: " + e.getMessage(), e);
        }

        log("The database is up to date (" + (System.currentTimeMillis() - start) + " ms).");
    }

    /**
     * A new installation gets its database encryption key here; then the key is made available to
     * the encrypted columns (system property "database.encryption.key").
     */
    private void prepareDatabaseEncryptionKey() {
        // Returns true only when no key was stored and one was just created; the key is set up for
        // the encrypted columns in both cases.
        if (databaseManagementService.ensureDatabaseEncryptionKey()) {
            log("A database encryption key was created.");
        }
        CommonUtils.setupDatabaseEncryptionPassword();
    }

    private void updateSchema(UpdaterInitialInfo info, String tid) throws DatabaseManagementServiceException {
        // Each tenant gets its own configuration, derived from the current master settings;
        // isMasterTenant decides whether the tid counts as the master.
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, isMasterTenant(tid));
        RunScriptsRequest request = new RunScriptsRequest()
                .setDc(dc)
                .setTrackUpdateChangesets(true)
                .setConfigPath(info.getConfigPath())
                .setEmptyCheckQuery(info.getEmptyCheckQuery())
                .setCurrentBuild(info.getProductVersion() == null ? null : info.getProductVersion().getBuild())
                .setInitialDbSchemaPath(info.getInitialDbSchemaPath())
                .setChangelogDbSchemaPath(info.getChangelogDbSchemaPath());
        DatabaseChangeContext context = databaseManagementService.runLiquibaseScripts(request);
        // Tracking is switched on above, so this list holds the ids of the changesets that
        // actually ran.
        if (!context.getExecutedChangesets().isEmpty()) {
            log("Tenant " + tid + ": ran " + context.getExecutedChangesets().size() + " database changesets "
                    + context.getExecutedChangesets());
        }
    }

    /**
     * The master tenant, and in multitenancy mode the tenants that have an embedded database
     * beside the master's.
     */
    private List<String> getTenantIds(UpdaterInitialInfo info) {
        List<String> tids = new ArrayList<>();
        tids.add(info.getMasterTenantId());
        if (!info.isMultitenancyModeEnabled()) {
            // Without multitenancy mode only the master tenant is migrated.
            return tids;
        }
        DatabaseConfiguration master = databaseManagementService.getConfigurationFor(info.getMasterTenantId(), true);
        // Tenant databases are found only for the embedded database; with an external master, only
        // the master is returned.
        if (master.isEmbedded()) {
            File masterFile = new File(master.getDatabasePath()).getAbsoluteFile();
            File tenantsFolder = new File(masterFile.getParentFile(), DatabaseManagementService.TENANTS_FOLDER);
            // listFiles gives null when the tenants folder is missing or cannot be read, and then
            // no tenant is added.
            File[] folders = tenantsFolder.listFiles(File::isDirectory);
            if (folders != null) {
                for (File folder : folders) {
                    // Example: for the master path "userdata/product", the folder "tenants/abc"
                    // counts only if "tenants/abc/product.mv.db" exists; a folder named like the
                    // master tenant is skipped.
                    if (!isMasterTenant(folder.getName()) && new File(folder, masterFile.getName() + DatabaseConfiguration.H2_FILE_EXTENSION).exists()) {
                        tids.add(folder.getName());
                    }
                }
            }
        }
        return tids;
    }

    private String readStoredVersion(DatabaseConfiguration dc, String configPath) throws DatabaseManagementServiceException {
        // The one-element array carries the result out of the lambda, which can only capture
        // effectively final locals.
        String[] version = new String[1];
        databaseManagementService.runCustomUpdate(dc, null, configPath, connection -> {
            try (ResultSet tables = connection.getMetaData().getTables(null, null, "%", new String[] { "TABLE" })) {
                boolean hasSettings = false;
                while (tables.next()) {
                    // Column 3 of the table metadata is the table name; it is compared ignoring
                    // case because databases differ in how they fold names.
                    if ("SETTINGS".equalsIgnoreCase(tables.getString(3))) {
                        hasSettings = true;
                        break;
                    }
                }
                if (!hasSettings) {
                    return;
                }
            }
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(STORED_VERSION_QUERY)) {
                // Only the first row is read; no row leaves the version null.
                if (rs.next()) {
                    version[0] = rs.getString(1);
                }
            }
        });
        return version[0];
    }

    /**
     * Runs, in version order, the update steps that lead from the previously installed version
     * to the current one. A new installation (no previous version) needs none.
     */
    private void runUpdateSteps(String previousVersion, String currentVersion) {
        // With either version unknown, no step can be placed in the version window.
        if (previousVersion == null || currentVersion == null) {
            return;
        }
        for (AbstractUpdateStep step : findUpdateSteps()) {
            UpdateStepDefinition definition = step.getDefinition();
            // A step runs when its target is newer than the previous version and not newer than
            // the current one. From 11.1.0 to 11.2.0, a step to 11.2.0 runs, while steps to 11.1.0
            // or 11.3.0 do not.
            if (DatabaseManagementService.compareVersions(definition.to(), previousVersion) > 0
                    && DatabaseManagementService.compareVersions(definition.to(), currentVersion) <= 0) {
                log("Running update step " + step);
                step.doUpdate(databaseManagementService);
            }
        }
    }

    /**
     * The annotated update steps of {@link #UPDATE_STEPS_PACKAGE}, ordered by their versions.
     */
    protected List<AbstractUpdateStep> findUpdateSteps() {
        // Default filters are off, so only the annotation filter selects the candidates.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(UpdateStepDefinition.class));
        List<AbstractUpdateStep> steps = new ArrayList<>();
        for (BeanDefinition candidate : scanner.findCandidateComponents(UPDATE_STEPS_PACKAGE)) {
            try {
                Class<?> type = Class.forName(candidate.getBeanClassName(), true, getClass().getClassLoader());
                if (AbstractUpdateStep.class.isAssignableFrom(type)) {
                    // Each step needs a no-argument constructor that can be called from here;
                    // reflection failures stop the start with IllegalStateException.
                    steps.add((AbstractUpdateStep) type.getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the update step " + candidate.getBeanClassName(), e);
            }
        }
        // Ordered by the from version, then by the to version, both compared part by part as
        // numbers, so 11.2.10 sorts after 11.2.9.
        steps.sort(Comparator.<AbstractUpdateStep, String>comparing(s -> s.getDefinition().from(), DatabaseManagementService::compareVersions)
                .thenComparing(s -> s.getDefinition().to(), DatabaseManagementService::compareVersions));
        return steps;
    }

    private String describeMasterDatabase(UpdaterInitialInfo info) {
        // The master's JDBC URL is used only to name the database in error messages.
        return databaseManagementService.getConfigurationFor(info.getMasterTenantId(), true).getUrl();
    }

    // Logging ---------------------------------------------------------------------------------

    /**
     * Prints an update message with a time stamp to standard out.
     */
    public void log(String text) {
        // A new formatter is made on each call, because SimpleDateFormat must not be shared
        // between threads.
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [updater] " + text);
    }

    /**
     * Prints the localized message of the key (the key itself when it has no translation).
     */
    public void logl7(String key, Object[] arguments) {
        String text;
        try {
            text = Lang.get(key, arguments);
        } catch (RuntimeException e) {
            // A lookup failure falls back to the raw key, so logging never breaks the update.
            text = key;
        }
        log(text == null ? key : text);
    }
}
