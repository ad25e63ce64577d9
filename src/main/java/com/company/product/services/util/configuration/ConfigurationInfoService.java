/*
 * Builds a snapshot of the product's setup: transporters, per-hypervisor-type discovery, backup
 * and job counts, repositories and tape devices, plus a few single settings and the installation
 * date. getProductConfiguration is the main path. It turns each transporter host into a
 * TransporterInfoResponse through collectTransporterInfos and updateTransporterInfo. It then walks
 * every ConfigurationInfoIntegration the locator returns, building one DiscoveryItemInfoResponse
 * per key, appends a NONE entry and summarises repositories, deriving its boolean flags from those
 * lists. The setting getters and getInstallationDate report lookup failures to the alerter and
 * return null instead of throwing.
 */
package com.company.product.services.util.configuration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.call.DiscoveryItemInfoResponse;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.configuration.call.RepositoryInfoResponse;
import com.company.product.services.util.configuration.call.TransporterInfoResponse;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.OsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Holds no mutable state besides its injected collaborators, so every call re-queries them and
 * nothing is cached between calls.
 */
@Service
public class ConfigurationInfoService {

    @Autowired
    private BackupService backupService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private TransporterHostService transporterHostService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * The qualifier picks the settings bean by its registered name rather than by type alone.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private JobService jobService;
    @Autowired
    private UserService userService;
    @Autowired
    private TapeService tapeService;
    /**
     * Receives each SettingServiceException and UserServiceException caught below, just before the
     * method returns null.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Any failure from a collaborator is rethrown wrapped in an unchecked RuntimeException, so
     * callers face no checked exceptions; unlike the setting getters, nothing is sent to the
     * alerter here.
     */
    public ProductConfigurationResponse getProductConfiguration() {
        try {
            Collection<TransporterInfoResponse> transporterInfos = collectTransporterInfos();
            // Stops at the first transporter whose runtime info passed the validity check; an
            // empty transporter list leaves this false.
            boolean hasAnyValidTransporter = false;
            for (TransporterInfoResponse transporterInfo : transporterInfos) {
                if (transporterInfo.isValid()) {
                    hasAnyValidTransporter = true;
                    break;
                }
            }
            // These three flags start false and only ever flip to true inside the loop below; they
            // never revert.
            boolean hasAnyHypervisorConfigured = false;
            boolean hasBackups = false;
            boolean hasJobs = false;

            IntegrationHolder<ConfigurationInfoIntegration> integrationHolder =
                    integrationLocatorService.getIntegrations(ConfigurationInfoIntegration.class);
            // Sized for one entry per integration plus the extra NONE entry added after the loop.
            Collection<DiscoveryItemInfoResponse> discoveryItemInfos = new ArrayList<>(integrationHolder.getIntegrations().size() + 1);
            // Fetched once before the loop and looked up per hypervisor type, then per job type.
            Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> jobCountHolder = jobService.getJobCount();
            for (Enum enumKey : integrationHolder.getIntegrationKeys()) {
                ConfigurationInfoIntegration integration = integrationHolder.get(enumKey);
                // Integration keys must be HvType constants; a key of any other enum type makes
                // this cast throw, and the outer catch rethrows it wrapped.
                CommonConstants.HvType hvType = (CommonConstants.HvType) enumKey;
                long discoveryItemCount = integration.getDiscoveryItemCount();
                long backupCount = integration.getBackupCount();
                long replicaCount = integration.getReplicaCount();
                long realtimeReplicaCount = integration.getRealtimeReplicaCount();
                Integer clusterCount = integration.getClusterCount();
                // A type with no jobs has no entry in the map, so an empty map replaces the null;
                // that keeps the response free of null and lets the isEmpty check below run.
                Map<Job.TYPE, Integer> jobCount = jobCountHolder.get(hvType);
                if (Objects.isNull(jobCount)) {
                    jobCount = Collections.emptyMap();
                }

                discoveryItemInfos.add(new DiscoveryItemInfoResponse(
                        hvType, discoveryItemCount, backupCount, jobCount,
                        replicaCount, realtimeReplicaCount, clusterCount
                ));

                // Example: integrations reporting 0 and 3 discovery items give true; if every
                // integration reports 0, or there are none, it stays false.
                if (discoveryItemCount > 0) {
                    hasAnyHypervisorConfigured = true;
                }
                if (backupCount > 0) {
                    hasBackups = true;
                }
                // Only the presence of entries counts, not their values, so a job type mapped to a
                // count of 0 still sets hasJobs.
                if (!jobCount.isEmpty()) {
                    hasJobs = true;
                }
            }

            // Jobs without a hypervisor type are reported under NONE with zeroed counts; this
            // entry is added on every call, even with no integrations, and its jobs never affect
            // hasJobs.
            Map<Job.TYPE, Integer> jobCount = jobCountHolder.get(CommonConstants.HvType.NONE);
            discoveryItemInfos.add(new DiscoveryItemInfoResponse(
                    CommonConstants.HvType.NONE, 0L, 0L,
                    jobCount == null ? Collections.emptyMap() : jobCount, 0L, 0L, 0
            ));

            // Repositories and tape devices are read last; a failure in either aborts the whole
            // call, just as a transporter failure does.
            Collection<RepositoryInfoResponse> repositoryInfos = collectRepositoryInfos();
            boolean hasTapeDevices = tapeService.countDevices() > 0;

            // Backup configuration comes straight from the backup service rather than being
            // derived from the collected lists.
            return new ProductConfigurationResponse(
                    hasAnyHypervisorConfigured, isBackupServiceConfigured(), hasAnyValidTransporter,
                    hasBackups, hasJobs, hasTapeDevices,
                    transporterInfos, discoveryItemInfos, repositoryInfos
            );
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean isBackupServiceConfigured() {
        return this.backupService.isConfigured();
    }

    public boolean isTransporterServiceConfigured() {
        return this.transporterService.isConfigured();
    }

    /**
     * Rebuilds the transporter list on each call and returns true at the first entry with the
     * pre-55 flag, which is only ever set for hosts whose runtime info was valid.
     */
    public boolean hasVmwareVspherePre55Transporter() throws TransporterServiceException {
        Collection<TransporterInfoResponse> transporterInfos = collectTransporterInfos();
        for(TransporterInfoResponse transporterInfo : transporterInfos){
            if(transporterInfo.isVmwarevSpherePre55Support()){
                return true;
            }
        }
        return false;
    }

    /**
     * Yields one response per host, in the order getAllTransporters returns them; each entry
     * carries its host type even when its runtime info turns out invalid.
     */
    private Collection<TransporterInfoResponse> collectTransporterInfos() throws TransporterServiceException {
        Collection<TransporterHost> transporterHosts = this.transporterService.getAllTransporters();
        Collection<TransporterInfoResponse> transporterInfos = new ArrayList<>(transporterHosts.size());
        for (TransporterHost transporterHost : transporterHosts) {
            TransporterInfoResponse transporterInfo = new TransporterInfoResponse().setType(transporterHost.getType());
            updateTransporterInfo(transporterInfo, transporterHost);
            transporterInfos.add(transporterInfo);
        }
        return transporterInfos;
    }

    /**
     * Copies flags only when transporterHostService accepts the runtime info; otherwise the
     * response keeps valid false and every support flag at its default false.
     */
    private void updateTransporterInfo(TransporterInfoResponse transporterInfo, TransporterHost transporterHost) {
        RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();
        if (transporterHostService.isValidRuntimeInfo(runtimeInfo)) {
            // The two allow-capabilities come from the host record, not from runtime info, and a
            // null there counts as allowed: null gives true, TRUE gives true, FALSE gives false.
            transporterInfo
                    .setValid(true)
                    .setVmwarevSphereSupport(runtimeInfo.isVmwarevSphereSupport())
                    .setVmwarevSpherePre55Support(runtimeInfo.isVmwarevSpherePre55Support())
                    .setAwsEc2Support(runtimeInfo.isAwsEc2Support())
                    .setMsHypervSupport(runtimeInfo.isMsHypervSupport())
                    .setNutanixSupport(runtimeInfo.isNutanixSupport())
                    .setRepositoryManagementSupport(runtimeInfo.isRepositoryManagementSupport())
                    .setRepositoryEncryptionSupport(runtimeInfo.isRepositoryEncryptionSupport())
                    .setCifsShareSupport(runtimeInfo.isCifsShareSupport())
                    .setNfsShareSupport(runtimeInfo.isNfsShareSupport())
                    .setAwsS3Support(runtimeInfo.isAwsS3Support())
                    .setHpeStoreOnceCatalystSupport(runtimeInfo.isHpeStoreOnceCatalystSupport())
                    .setFlashVmBootSupport(runtimeInfo.isFlashVmBootSupport())
                    .setLinuxGuestsRecoverySupport(runtimeInfo.isLinuxGuestsRecoverySupport())
                    .setWindowsGuestsRecoverySupport(runtimeInfo.isWindowsGuestsRecoverySupport())
                    .setSaaSRepositorySupport(runtimeInfo.isSaaSRepositorySupport())
                    .setOlrSupport(runtimeInfo.isOlrSupport())
                    .setAzureBlobupport(runtimeInfo.isAzureBlobSupport())
                    .setDirectConnectSupport(runtimeInfo.isDirectConnectSupport())
                    .setAllowRepositoryManagementCapability(transporterHost.getAllowRepositoryManagementCapability() == null
                            || transporterHost.getAllowRepositoryManagementCapability())
                    .setAllowVmwarevSphereCapability(transporterHost.getAllowVmwarevSphereCapability() == null
                            || transporterHost.getAllowVmwarevSphereCapability())
            .setTapeManagementSupport(runtimeInfo.isTapeManagementSupport());
        }
    }

    /**
     * Null comes back both after a failed lookup and whenever the setting itself yields null;
     * isAwsEc2Install treats that null as the instance id being absent.
     */
    public String getLocalEc2InstanceId() {
        try {
            return this.settingsService.getValue("system.metadata.ec2.instance.id");
        } catch (SettingServiceException e) {
            alerter.error(e);
            return null;
        }
    }

    public String getProductInstallationUuid() {
        try {
            return this.settingsService.getValue("system.product.instance.uuid");
        } catch (SettingServiceException e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Same lookup-or-null pattern as the two getters above, for the anonymized id setting.
     */
    @RunAsMasterTenant
    public String getUsageAnonymizedId() {
        try {
            return this.settingsService.getValue("system.product.anonymized.id");
        } catch (SettingServiceException e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Windows is tested first, so on Windows the setting is never read and no alert can be raised.
     */
    public boolean isAwsEc2Install() {
        return !OsUtils.isWindows() && getLocalEc2InstanceId() != null;
    }

    /**
     * Example: a FOREVER_INCREMENTAL repository gives generic true and saas false, while a
     * SAAS_REPOSITORY one gives generic false and saas true. Because equals is called on the
     * storage type, every repository needs a non-null type.
     */
    private Collection<RepositoryInfoResponse> collectRepositoryInfos() throws BackupServiceException {
        Collection<BackupRepository> repositories = this.backupService.getAllRepositories();
        Collection<RepositoryInfoResponse> repositoryInfos = new ArrayList<>(repositories.size());
        for (BackupRepository repository : repositories) {
            BackupRepository.DATA_STORAGE_TYPE dataStorageType = repository.getDataStorageType();
            boolean isGeneric = dataStorageType.equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL) ||
                    dataStorageType.equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
            RepositoryInfoResponse repositoryInfo = new RepositoryInfoResponse()
                    .setDataStorageType(dataStorageType)
                    .setGeneric(isGeneric)
                    .setSaas(dataStorageType.equals(BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY))
                    .setSupportFederatedRepo(repository.isSupportFederatedRepository())
                    ;
            repositoryInfos.add(repositoryInfo);
        }
        return repositoryInfos;
    }

    /**
     * The installation date is taken as the added time of the first SYSTEM user the user service
     * returns; a UserServiceException is alerted and yields null.
     */
    @RunAsMasterTenant
    public DateTime getInstallationDate() {
        try {
            User systemUser = this.userService.getByType(User.TYPE.SYSTEM).get(0);
            return systemUser.getAdded();
        } catch (UserServiceException e) {
            alerter.error(e);
            return null;
        }
    }
}
