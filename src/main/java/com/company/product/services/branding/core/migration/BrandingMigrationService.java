/*
 * Exports and imports the branding storage folder as one module of a migration bundle, and acts
 * only on the master tenant. On any other tenant every step returns zero, null or nothing.
 * exportTo relies on the state returned by collectExportData, because it reads the folder that
 * collectExportData stored there under the config entry. On import, validate rejects a bundle
 * whose metadata names no master tenant, and importFrom empties the local branding folder before
 * extracting the bundle's branding directory into it.
 */
package com.company.product.services.branding.core.migration;

import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.interfaces.AbstractProductMigration;
import com.company.product.services.util.maintenance.core.interfaces.ExportBundleInvalidException;
import com.company.product.services.util.maintenance.core.interfaces.MigrationCallState;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Support for migration of branding
 */
@Service
public class BrandingMigrationService extends AbstractProductMigration
{
    // =================================================================================================================
    // FIELDS

    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Receives any failure from importFrom before that failure is rethrown to the caller.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    // =================================================================================================================
    // CONSTANTS


    /**
     * Entry used in the migration call state
     */
    private static final String CONFIG_ENTRY = "config";

    // =================================================================================================================
    // CLASS METHODS

    @Override
    public BigInteger estimateSize() throws IOException
    {
        // Only the master tenant contributes branding data, so other tenants report a size of
        // zero.
        if (!MultitenancyInfoService.isMasterTenant()) return BigInteger.ZERO;

        try
        {
            // Starts at zero and adds the recursive byte size of the branding folder, so the
            // estimate is that folder alone; for example, files of 10 and 20 bytes give 30.
            BigInteger totalSize = BigInteger.valueOf(0l);
            File folder = storageFolderService.getFolder("branding");
            long size = FileUtils.sizeOfDirectory(folder);

            return totalSize.add(BigInteger.valueOf(size));
        }
        catch (StorageFolderServiceException e)
        {
            // Storage lookup failures are wrapped so that callers only have to handle IOException.
            throw new IOException(e);
        }
    }


    @Override
    public MigrationCallState collectExportData() throws IOException
    {
        // A null state means this tenant has nothing to export; exportTo returns early on the same
        // condition, so it never reads that null state.
        if (!MultitenancyInfoService.isMasterTenant()) return null;

        File folder;
        try
        {
            folder = storageFolderService.getFolder("branding");
        }
        catch (StorageFolderServiceException e)
        {
            throw new IOException(e);
        }
        
        MigrationCallState state = new MigrationCallState(); 
        // The folder itself is stored, not its contents; its files are only read later, when
        // exportTo zips them.
        state.getStateEntries().put(CONFIG_ENTRY, folder);

        return state;
    }


    @Override
    public void exportTo(ZipOutputStream zos, MigrationCallState state) throws IOException
    {
        if (!MultitenancyInfoService.isMasterTenant()) return;
        
        File folder = (File) state.getStateEntries().get(CONFIG_ENTRY);
        
        // Writes under the target path for "0", the same path importFrom extracts from, so the two
        // calls must keep that argument in step.
        ZipUtils.addFileToZip(zos, folder, getTargetPath("0"), null, null, false);
    }


    @Override
    public void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException
    {
        if (!MultitenancyInfoService.isMasterTenant()) return;
        
        // check if file contains branding from master tenant
        String masterTenantTid = null;
        // Walks the tenant ids listed in the bundle metadata and stops at the first one the
        // multitenancy service reports as the master tenant.
        for (String tid : metadata.getTenantsPresent())
        {
            if (MultitenancyInfoService.isMasterTenant(tid))
            {
                masterTenantTid = tid;
                break;
            }
        }

        // An empty tenant list also reaches this point with masterTenantTid still null, so that
        // bundle is rejected too.
        if (masterTenantTid == null)
            throw new ExportBundleInvalidException(Lang.toKey("services.migration.branding.no.mt"));
    }


    @Override
    public void importFrom(ZipFile zipFile, ExportBundleMetadata metadata)
    { 
        if (!MultitenancyInfoService.isMasterTenant()) return;

        try
        {
            File folder = storageFolderService.getFolder("branding");
            // Existing branding files are removed first, so the folder ends up holding only what
            // the bundle provides; if extraction then fails, the removed files are not restored.
            FileUtils.cleanDirectory(folder);
            
            // 0 is ok - because only master tenant branding is supported in exported bundle
            String zipDirectory = getTargetPath("0");
            ZipUtils.extractDirectory(zipFile, zipDirectory, folder);
        }
        catch (Exception e)
        {
            // Failures from the lookup, the clean or the extraction are reported to the alerter
            // and passed on to the caller.
            alerter.error(e);
            throw new IllegalStateException(e);
        }
    }

    // =================================================================================================================
    // GETTERS / SETTERS

    @Override
    public String getModuleName()
    {
        return "branding-settings";
    }
}
