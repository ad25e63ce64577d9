/*
 * Moves tenant databases into and out of an export bundle. collectExportData gathers the database
 * configurations visible to the current tenant into a MigrationCallState, and exportTo reads them
 * back from it, so exportTo must run after that call. Embedded H2 files go into the zip directly,
 * while external databases are first dumped to a scratch folder. validate checks that the bundle's
 * multitenancy mode matches this installation and that an external database is reachable.
 * importFrom restores each listed tenant and then runs Liquibase scripts on its database.
 */
package com.company.product.services.multitenancy.migration;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.database.DatabaseControlService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.interfaces.AbstractProductMigration;
import com.company.product.services.util.maintenance.core.interfaces.ExportBundleInvalidException;
import com.company.product.services.util.maintenance.core.interfaces.MigrationCallState;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DatabaseMigrationService extends AbstractProductMigration {

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    
    @Autowired
    private DatabaseControlService databaseControlService;
    
    @Autowired
    private DatabaseManagementService databaseManagementService;
    
    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    
    /**
     * Key under which collectExportData stores the configuration list and under which exportTo
     * looks it up.
     */
    private static final String CONFIG_ENTRY = "config";
    
    /**
     * Only embedded databases are counted, by their H2 file length. External databases add
     * nothing, so an installation with only external ones reports zero. Any failure surfaces as
     * IOException.
     */
    @Override
    public BigInteger estimateSize() throws IOException {
        try {
            List<DatabaseConfiguration> databaseConfigurationList = getDatabaseConfigurations();
            BigInteger totalSize = BigInteger.valueOf(0);
            for(DatabaseConfiguration dc : databaseConfigurationList) {
                if(dc.isEmbedded()) {
                    File file = dc.getH2DatabaseFile();
                    totalSize = totalSize.add(BigInteger.valueOf(file.length()));
                }
                
            }
            return totalSize;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    @Override
    public MigrationCallState collectExportData() throws IOException {
        try {
            List<DatabaseConfiguration> databaseConfigurationList = getDatabaseConfigurations();
            MigrationCallState state = new MigrationCallState();
            state.getStateEntries().put(CONFIG_ENTRY, databaseConfigurationList);
            return state;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void exportTo(ZipOutputStream zos, MigrationCallState state) throws Exception {
        // The unchecked cast relies on collectExportData having stored a List of
        // DatabaseConfiguration under CONFIG_ENTRY. A missing entry makes the loop throw
        // NullPointerException.
        List<DatabaseConfiguration> databaseConfigurationList = (List<DatabaseConfiguration>) state.getStateEntries().get(CONFIG_ENTRY);
        for(DatabaseConfiguration dc : databaseConfigurationList) {
            if(dc.isEmbedded()) {
                File file = dc.getH2DatabaseFile();
                String tid = dc.getTid();
                // Each tenant's data goes under its own path from getTargetPath, the same path
                // importTenant reads from.
                String path = getTargetPath(tid);
                ZipUtils.addFileToZip(zos, file, path, null, null, false);
            } else {
                String tid = dc.getTid();
                String pathInZip = getTargetPath(tid);
                // The dump folder is relative to the working directory and shared by every
                // external tenant. It is created or emptied before each dump and deleted in
                // finally, so files from one tenant never reach another tenant's zip path.
                String path = "externaldbdump";
                File folder = new File(path);
                if(!folder.exists()) {
                    folder.mkdir();
                } else {
                    FileUtils.cleanDirectory(folder);
                }
                try {
                    externalDatabaseService.exportDatabase(path, tid);
                    File filesDir = new File(path);
                    if (filesDir.exists() && filesDir.isDirectory()) {
                        if (filesDir.canRead()) {
                            Collection<File> files = FileUtils.listFiles(filesDir, null, true);
                            // If the dump produced no readable files, nothing is written for this
                            // tenant.
                            if (!files.isEmpty()) {
                                ZipUtils.addFilesToZip(zos, files, pathInZip, null, true, false);                            }
                        }
                    }
                } finally {
                    FileUtils.deleteDirectory(folder);
                }
            }
        }
    }

    @Override
    public void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException {
        // A bundle is accepted only when its multitenancy flag equals this installation's mode.
        // Each direction of mismatch has its own message key.
        boolean isMtEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        if(isMtEnabled) {
            if(!metadata.getMtEnabled()) {
                throw new ExportBundleInvalidException(Lang.toKey("services.migration.database.invalid.not.mt"));
            }
        } else if(metadata.getMtEnabled()) {
            throw new ExportBundleInvalidException(Lang.toKey("services.migration.database.invalid.mt"));
        }
        
        // The configuration of tenant "0", taken as master, decides the connection check. An
        // embedded database skips it. An external one must pass the connection and permission
        // check, or the check's message becomes the exception.
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
        if (!dc.isEmbedded()) {
            Pair<Boolean, I18nKey> result = externalDatabaseService.checkDatabaseConnectionAndPermissions(dc);
            if (!result.getOne()) {
                throw new ExportBundleInvalidException(result.getTwo());
            }
        }
    }
    
    @Override
    public void importFrom(ZipFile zipFile, ExportBundleMetadata metadata) {
        // Tenants are imported one at a time, in the order of the bundle metadata's list. A
        // failure in one tenant is only reported, so the rest still run.
        List<String> tenants = metadata.getTenantsPresent();
        for(String tid : tenants) {
            importTenant(zipFile, tid, metadata);
        }
        // The imported tenant list is passed to closeAllDatabaseExcept once every import has run.
        databaseControlService.closeAllDatabaseExcept(tenants);
    }
    
    private void importTenant(ZipFile zipFile, String tid, ExportBundleMetadata metadata) {
        // Every exception here goes to the alerter and not to the caller, so importFrom cannot
        // tell whether a tenant failed.
        try {
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid,
                MultitenancyInfoService.isMasterTenant(tid));
			// A bundle without a database type is treated as INTERNAL. An unknown type name makes
			// valueOf throw, which ends this tenant's import.
			CommonConstants.DATABASE_TYPE databaseType = metadata.getDatabaseType() == null ? CommonConstants.DATABASE_TYPE.INTERNAL : CommonConstants.DATABASE_TYPE.valueOf(metadata.getDatabaseType());
            DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(databaseType);
            // The database is closed before its file or contents are replaced.
            databaseControlService.closeDatabase(tid);
            
            // The zip entry is looked up by the current database file's name, and the file is
            // replaced in place: extracted beside it and moved in at once, the database closed again
            // just before, as a connection opened meanwhile would keep the old file open.
            if(dc.isEmbedded()) {
                File currentDb = dc.getH2DatabaseFile();
                
                String fileName = currentDb.getName();
                ZipEntry migrationDb = getEntry(zipFile, tid, fileName);
                // The extracted copy sits beside the target with an .import suffix, so x.db
                // becomes x.db.import. Keeping it in the same directory, and so on the same file
                // store, lets the ATOMIC_MOVE succeed.
                File extracted = new File(currentDb.getPath() + ".import");
                ZipUtils.extractFile(zipFile, migrationDb, extracted);
                databaseControlService.closeDatabase(tid);
                Files.move(extracted.toPath(), currentDb.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } else {
                // This uses the same scratch folder as export. The folder is created or emptied,
                // filled from the tenant's zip path and imported, then deleted in finally even
                // when the import fails.
                File folder = new File("externaldbdump");
                if (!folder.exists()){
                    folder.mkdir();
                } else {
                    FileUtils.cleanDirectory(folder);
                }
                try {
                    String migrationDb = getTargetPath(tid);
                    ZipUtils.extractDirectory(zipFile, migrationDb, folder);
                    externalDatabaseService.importDatabase("externaldbdump", tid);
                } finally {
                    FileUtils.deleteDirectory(folder);
                }
            }
            // The configuration is read again after the data has been replaced, and the scripts
            // run against this fresh copy.
            dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
            // Liquibase brings the imported schema up to the running build and tracks the
            // changesets it applies. The empty-check query looks for a table named EVENTS or
            // events.
            RunScriptsRequest request =
                new RunScriptsRequest()
                    .setDc(dc)
                    .setTrackUpdateChangesets(true)
                    .setConfigPath("config/updater.hibernate.cfg.xml")
                    .setEmptyCheckQuery("select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'")
                    .setCurrentBuild(VersionService.getProductVersion().getBuild())
                    .setInitialDbSchemaPath("database-migration/db-initial-3.0.0.xml")
                    .setChangelogDbSchemaPath("database-migration/db-changelog-master.xml");
            databaseManagementService.runLiquibaseScripts(request);
            // Only the master tenant's import switches the session factory of the integration
            // chosen for the bundle's database type.
            if(MultitenancyInfoService.isMasterTenant(tid)) {
                integration.switchSessionFactory();
            }
        } catch(Exception e) {
            alerter.error(e);
        }
    }
    
    /**
     * The result depends on two flags. With multitenancy on and a master caller, it returns every
     * tenant's configuration, master included. With multitenancy on otherwise, it returns only the
     * caller's own tenant, not as master. With multitenancy off, it returns tenant "0" as master.
     */
    private List<DatabaseConfiguration> getDatabaseConfigurations() {
        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant();
        boolean isMtEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        
        List<DatabaseConfiguration> databaseConfigurationList = new ArrayList<>();
        if(isMtEnabled) {
            if(isMasterTenant) {
                Map<String, TenantInfo> allTenants = multitenancyInfoService.getTenantsWithMaster();
                for(TenantInfo ti : allTenants.values()) {
                    databaseConfigurationList.add(
                        databaseManagementService.getConfigurationFor(ti.getIdentifier(), ti.isMasterTenant()));
                }
            } else {
                databaseConfigurationList.add(
                    databaseManagementService.getConfigurationFor(
                        MultitenancyInfoService.getTenantIdentifier(), false));
            }
        } else {
            databaseConfigurationList.add(
                databaseManagementService.getConfigurationFor("0", true));
        }
        return databaseConfigurationList;
    }
    
    @Override
    public String getModuleName() {
        return "database-settings";
    }
}
