/*
 * Builds and sends the usage bundle in three steps. sendProductUsageBundle first checks
 * isDataCollectionAllowed. createBundle then runs collect through a GenericResolver read closure
 * and writes the result as UTF-8 JSON into a zip. The file is handed to CallHomeDialogService and
 * deleted afterwards, whether or not the send succeeded. collect adds fixed header fields, lets
 * each ProductUsageIntegration fill shared inventory and job objects, then adds database-wide
 * statistics from ProductUsageDao. A failing integration is logged and skipped; other failures
 * surface as ProductUsageServiceException.
 */
package com.company.product.services.productusage.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.SendToUpdateServerRequest;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.productusage.core.dao.ProductUsageDao;
import com.company.product.services.productusage.core.integration.AbstractProductUsageIntegration;
import com.company.product.services.productusage.core.integration.ProductUsageContext;
import com.company.product.services.productusage.core.integration.ProductUsageIntegration;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The product usage bundle: anonymous figures of how the product is used (inventory, jobs and
 * their runs, recoveries, site recovery, administration), collected from the database and from
 * each platform's ProductUsageIntegration, zipped as metadata.txt and sent to the maker's usage
 * server. Nothing is collected or sent unless data collection is switched on
 * ("system.product.usage.enable.data.collection") and the licence allows sending usage data.
 */
@Service
public class ProductUsageService {

    /**
     * Written as the "version" field, the first entry of metadata.txt.
     */
    static final int BUNDLE_FORMAT_VERSION = 1;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ProductUsageDao productUsageDao;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    public boolean isDataCollectionAllowed() {
        // Both conditions must hold, and false is passed as the default to both lookups.
        // Boolean.TRUE.equals also treats a null setting as false, so an installation without the
        // setting sends nothing.
        return Boolean.TRUE.equals(settingsService.getBooleanValue("system.product.usage.enable.data.collection", false))
                && licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_AUTOSEND_PRODUCT_USAGE_DATA, false);
    }

    /**
     * Creates and sends the bundle; does nothing when collection is not allowed.
     *
     * @param isUninstall the bundle is the last one, sent when the product is uninstalled
     */
    public void sendProductUsageBundle(boolean isUninstall) throws ProductUsageServiceException {
        // Checked on every call, so a scheduled run after the setting was switched off only logs
        // and returns, without reading the database.
        if (!isDataCollectionAllowed()) {
            alerter.l7info("services.product.usage.collection.disabled");
            return;
        }
        // Declared outside the try so the finally block can delete the file. It stays null when
        // createBundle fails, and deleteQuietly then has nothing to remove.
        File bundle = null;
        try {
            bundle = createBundle(isUninstall);
            callHomeDialogService.sendToUpdateServer(new SendToUpdateServerRequest(null, bundle, SendToUpdateServerRequest.ENDPOINT_TYPE.PRODUCT_USAGE_BUNDLE));
            // The last-sent time, in epoch milliseconds, is stored only when the send returned
            // normally. A failed send leaves the previous value in place.
            settingsService.setValue("system.product.usage.last.sent", String.valueOf(DatetimeUtils.getCurrentDatetime().getMillis()));
        } catch (ProductUsageServiceException e) {
            // Rethrown unchanged so an exception from createBundle is not wrapped a second time.
            throw e;
        } catch (Throwable t) {
            // Any other failure, including errors thrown by the send, is wrapped so that callers
            // see a single exception type.
            throw new ProductUsageServiceException(t);
        } finally {
            // The zip is temporary. It is removed after a successful send and after a failure
            // alike, so the usage-data folder keeps no file per run.
            FileUtils.deleteQuietly(bundle);
        }
    }

    /**
     * Writes the bundle file (a zip holding metadata.txt) in the usage-data storage folder.
     */
    public File createBundle(boolean isUninstall) throws ProductUsageServiceException {
        // Kept outside the try so the catch block can remove a half-written zip.
        File file = null;
        try {
            // collect runs through gr.readAndReturn. Its map comes back through the generic
            // execute signature, which is why the unchecked cast is needed.
            Map<String, Object> metadata = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) collect(isUninstall);
                }
            });
            // The random UUID in the name keeps two bundles written at the same time from
            // overwriting each other.
            file = new File(storageFolderService.getFolder("usage-data"), "product-usage-" + UUID.randomUUID() + ".zip");
            try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
                zos.putNextEntry(new ZipEntry("metadata.txt"));
                // The writer is never closed, because closing it would close the zip stream before
                // closeEntry. flush pushes the buffered JSON into the entry first.
                Writer writer = new OutputStreamWriter(zos, StandardCharsets.UTF_8);
                SerializationUtils.getSharedGsonInstance().toJson(metadata, writer);
                writer.flush();
                zos.closeEntry();
            }
            return file;
        } catch (Throwable t) {
            // Removes a partial zip. file is still null when collecting failed before the file was
            // named, and deleteQuietly then does nothing.
            FileUtils.deleteQuietly(file);
            throw new ProductUsageServiceException(t);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Map<String, Object> collect(boolean isUninstall) throws Exception {
        // The LinkedHashMap keeps insertion order, so the header fields come first in the JSON.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("version", BUNDLE_FORMAT_VERSION);
        // Each bundle gets a fresh random uuid, separate from anonymizedId, which comes from the
        // configuration.
        metadata.put("uuid", UUID.randomUUID().toString());
        metadata.put("created", DatetimeUtils.getCurrentDatetime().getMillis());
        metadata.put("uninstall", isUninstall);
        metadata.put("anonymizedId", configurationInfoService.getUsageAnonymizedId());
        metadata.put("productVersion", VersionService.getProductVersion().getShortVersion());
        // String.valueOf writes the text "null" for a null licence type instead of failing.
        metadata.put("licenseType", String.valueOf(licensingService.getLicenseType()));

        // One object of each kind is shared by all integrations, so each integration adds its
        // figures to the same totals.
        DiscoveredInventoryData discovered = new DiscoveredInventoryData();
        InventoryData inventory = new InventoryData();
        TenantInventoryData tenantInventory = new TenantInventoryData();
        JobInfo jobInfo = new JobInfo();
        // Holds one context per per-job integration, carried from one matching job to the next.
        Map<AbstractProductUsageIntegration, ProductUsageContext> contexts = new HashMap<>();
        // Jobs are read once and matched against every integration below.
        List<Job> jobs = gr.getAll(Job.class);
        for (ProductUsageIntegration integration : integrationLocatorService.getIntegrations(ProductUsageIntegration.class).getIntegrations()) {
            try {
                integration.updateDiscoveredInventoryData(discovered);
                integration.updateInventoryData(inventory);
                integration.updateTenantInventoryData(tenantInventory);
                // Only per-job integrations see the jobs; the others contribute inventory and
                // default statistics only.
                if (integration instanceof AbstractProductUsageIntegration perJob) {
                    // Jobs are matched by name prefix: the class's simple name, lowercased, must
                    // start with the job's hv type name with underscores removed. For example, an
                    // hv type named FOO_BAR gives "foobar", which matches a class named
                    // FooBarUsageIntegration.
                    String hvName = integration.getClass().getSimpleName().toLowerCase();
                    for (Job job : jobs) {
                        // Jobs without an hv type are skipped by every integration.
                        if (job.getHvType() != null && hvName.startsWith(job.getHvType().name().replace("_", "").toLowerCase())) {
                            // The context returned for one job is passed to the integration's next
                            // matching job. contexts.get returns null before the first job, which
                            // is the documented start value.
                            contexts.put(perJob, perJob.updateJobInfo(jobInfo, job, contexts.get(perJob)));
                        }
                    }
                }
                // Called after the jobs, so the integration fills only the statistics that no job
                // filled.
                integration.setDefaultStatisticInfo(jobInfo);
            } catch (Throwable t) {
                // One integration's failure is logged and the loop goes on to the next. Whatever
                // the failing integration had already added to the shared objects stays in them.
                alerter.error(t);
            }
        }
        metadata.put("discoveredInventory", discovered);
        metadata.put("inventory", inventory);
        metadata.put("tenantInventory", tenantInventory);
        metadata.put("jobs", jobInfo);
        // These statistics come straight from the DAO, covering every job type and hv type,
        // whichever integrations are present.
        metadata.put("jobStatistics", productUsageDao.collectJobStatisticInfos(Arrays.asList(Job.TYPE.values()), Arrays.asList(com.company.product.constants.CommonConstants.HvType.values())));
        metadata.put("successfulJobRuns", productUsageDao.collectSuccessfulJobRunInfos(Arrays.asList(Job.TYPE.values()), Arrays.asList(com.company.product.constants.CommonConstants.HvType.values())));
        metadata.put("failedJobRuns", productUsageDao.collectFailedJobRunInfos(Arrays.asList(Job.TYPE.values()), Arrays.asList(com.company.product.constants.CommonConstants.HvType.values())));
        // Destinations are collected only for backup and backup copy jobs.
        metadata.put("jobToDestination", productUsageDao.collectJobToDestinationInfo(Arrays.asList(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY)));
        metadata.put("jobOptions", productUsageDao.collectJobWithEnabledOptionInfo());
        metadata.put("backupObjectsWithImmutableRps", productUsageDao.countBackupObjectsWithImmutableRps());
        metadata.put("recoverySessions", productUsageDao.collectRecoverySessionInfo());
        metadata.put("siteRecoveryActions", productUsageDao.collectActionStatisticInfos());
        metadata.put("siteRecoveryActionSummaries", productUsageDao.collectSiteRecoveryActionSummaryInfos());
        metadata.put("administration", productUsageDao.collectAdministrationInfo());
        return metadata;
    }
}
