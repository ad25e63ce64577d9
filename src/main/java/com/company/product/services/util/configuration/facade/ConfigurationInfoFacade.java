/*
 * Serves product configuration and instance information over the remoting API by turning internal
 * service responses into API DTOs. Each public method requires the same view permission, delegates
 * to ConfigurationInfoService or VersionService, and wraps any exception in
 * ConfigurationInfoManagementException, so callers see one checked exception type. The private
 * converters walk the transporter, discovery item and repository collections. They map internal
 * enums to API enums through DtoHelperService.convertTo and pack boolean capabilities into
 * enum-keyed maps. No state is kept between calls beyond the injected service.
 */
package com.company.product.services.util.configuration.facade;

import static com.company.product.api.constants.ApiConstants.TRANSPORTER_CAPABILITY_TYPE.*;
import static com.company.product.services.core.facade.DtoHelperService.convertTo;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.constants.ApiConstants.REPOSITORY_CAPABILITY_TYPE;
import com.company.product.api.constants.ApiConstants.TRANSPORTER_CAPABILITY_TYPE;
import com.company.product.api.services.configuration.ConfigurationInfoManagement;
import com.company.product.api.services.configuration.ConfigurationInfoManagementException;
import com.company.product.api.services.configuration.dto.ApplicationOsDto;
import com.company.product.api.services.configuration.dto.DiscoveryItemInfoDto;
import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.configuration.dto.ProductVersionResponseDto;
import com.company.product.api.services.configuration.dto.RepositoryInfoDto;
import com.company.product.api.services.configuration.dto.TransporterInfoDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.configuration.call.DiscoveryItemInfoResponse;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.configuration.call.RepositoryInfoResponse;
import com.company.product.services.util.configuration.call.TransporterInfoResponse;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.ui.layout.ApplicationOsInfo;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ConfigurationInfoManagement.class)
public class ConfigurationInfoFacade implements ConfigurationInfoManagement {

	@Autowired
	private ConfigurationInfoService configurationInfoService;

	/**
	 * Builds the whole configuration snapshot from a single service response: each flag is copied
	 * through the chained setters, and the three collections are converted by the private helpers.
	 * Among the methods here, only this one sets disableBuffering on its remoting annotation.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	@Secured("PERMISSION_VIEW_PRODUCT_CONFIGURATION_INFO")
	public ProductConfigurationResponseDto getProductConfiguration() throws ConfigurationInfoManagementException {
		// Catching Exception rather than only checked exceptions means a runtime failure inside a
		// converter, such as a NullPointerException from a null collection in a for loop, also
		// reaches the caller as ConfigurationInfoManagementException.
		try {
			ProductConfigurationResponse productConfigurationResponse = configurationInfoService.getProductConfiguration();

			return new ProductConfigurationResponseDto()
					.setInventoryServiceConfigured(productConfigurationResponse.isInventoryServiceConfigured())
					.setBackupServiceConfigured(productConfigurationResponse.isBackupServiceConfigured())
					.setTransporterServiceConfigured(productConfigurationResponse.isTransporterServiceConfigured())
					.setTransporterInfos(toTransporterInfoDto(productConfigurationResponse.getTransporterInfos()))
					.setHasBackups(productConfigurationResponse.isHasBackups())
					.setHasJobs(productConfigurationResponse.isHasJobs())
					.setDiscoveryItemInfos(toDiscoveryItemInfoDtos(productConfigurationResponse.getDiscoveryItemInfos()))
					.setRepositoryInfos(toRepositoryInfoDto(productConfigurationResponse.getRepositoryInfos()))
                    .setHasTapeDevices(productConfigurationResponse.isHasTapeDevices());
		} catch (Exception ex) {
			throw new ConfigurationInfoManagementException(ex);
		}
	}

	/**
	 * Unlike getProductConfiguration, this touches no injected service: version data comes from
	 * the static VersionService, and the OS flags come from a freshly built ApplicationOsInfo.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_PRODUCT_CONFIGURATION_INFO")
	public ProductInstanceInfoDto getInstanceInfo() throws ConfigurationInfoManagementException {
		try {
			ProductVersion productVersion = VersionService.getProductVersion();
			ApplicationOsInfo appOsInfo = new ApplicationOsInfo();
			// The constructor arguments are positional, so their order must match the
			// ProductVersionResponseDto constructor exactly, and the compiler does not catch two
			// swapped arguments of the same type.
			return new ProductInstanceInfoDto(
					new ProductVersionResponseDto(
							productVersion.getWebsiteUrl(),
							productVersion.getSupportEmail(),
							productVersion.getSalesEmail(),
							productVersion.getProductUuid(),
							productVersion.getUpdateCheckUrl(),
							productVersion.getHelpCenterUrl(),
							productVersion.getSupportChatUrl(),
							productVersion.getPrivacyPolicyUrl(),
							productVersion.getProductPricingUrl(),
							productVersion.getPhone(),
                            productVersion.getSupportUrl(),
                            productVersion.getCompany(),
                            productVersion.getProductName(),
                            productVersion.getVersion(),
                            productVersion.getShortVersion(),
                            productVersion.getBuild(),
                            productVersion.getCopyright(),
                            productVersion.getReleaseDate(),
                            productVersion.getKnowledgeBaseUrl(),
                            productVersion.getProductAcronymName(),
                            productVersion.getProductSupportPackageUploadUrl()),
					new ApplicationOsDto(appOsInfo.isWindows(), appOsInfo.isLinux()));
		} catch (Exception ex) {
			throw new ConfigurationInfoManagementException(ex);
		}
	}

	/**
	 * Returns the service's flag directly; any failure reaches the caller wrapped, as in the other
	 * API methods.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_PRODUCT_CONFIGURATION_INFO")
	public boolean isBackupConfigured() throws ConfigurationInfoManagementException {
		try {
			return configurationInfoService.isBackupServiceConfigured();
		} catch (Exception ex) {
			throw new ConfigurationInfoManagementException(ex);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_PRODUCT_CONFIGURATION_INFO")
	public boolean isTransporterConfigured() throws ConfigurationInfoManagementException {
		try {
			return configurationInfoService.isTransporterServiceConfigured();
		} catch (Exception ex) {
			throw new ConfigurationInfoManagementException(ex);
		}
	}

	/**
	 * Builds a new ArrayList with one DTO per response, in the input's iteration order, so an
	 * empty input gives an empty list.
	 */
	private Collection<TransporterInfoDto> toTransporterInfoDto(Collection<TransporterInfoResponse> transporterInfoResponses) {
		Collection<TransporterInfoDto> transporterInfoDtos = new ArrayList<>();
		for (TransporterInfoResponse transporterInfoResponse : transporterInfoResponses) {
			transporterInfoDtos.add(toDto(transporterInfoResponse));
		}
		return transporterInfoDtos;
	}

	private TransporterInfoDto toDto(TransporterInfoResponse transporterInfoResponse) {
		TransporterInfoDto transporterInfoDto = new TransporterInfoDto();

		// Capabilities are passed to CollectionUtils.map as alternating key and value arguments,
		// and each key must stay immediately followed by its value. Four entries are gated by an
		// allow flag: both vSphere entries need isAllowVmwarevSphereCapability, and repository
		// management and encryption need isAllowRepositoryManagementCapability. For example, a
		// transporter with vSphere support true but the allow flag false gets
		// VMWARE_VSPHERE_SUPPORT = false. Every other capability is copied straight from the
		// response.
		Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> transporterCaps = CollectionUtils.map(

				TRANSPORTER_CAPABILITY_TYPE.VMWARE_VSPHERE_SUPPORT,
				transporterInfoResponse.isAllowVmwarevSphereCapability()
						&& transporterInfoResponse.isVmwarevSphereSupport(),

				VMWARE_VSPHERE_PRE55_SUPPORT,
				transporterInfoResponse.isAllowVmwarevSphereCapability()
						&& transporterInfoResponse.isVmwarevSpherePre55Support(),

				MS_HYPERV_SUPPORT,
				transporterInfoResponse.isMsHypervSupport(),

				AWS_EC2_SUPPORT,
				transporterInfoResponse.isAwsEc2Support(),

				NUTANIX_SUPPORT,
				transporterInfoResponse.isNutanixSupport(),

				REPOSITORY_MANAGEMENT_SUPPORT,
				transporterInfoResponse.isAllowRepositoryManagementCapability()
						&& transporterInfoResponse.isRepositoryManagementSupport(),

				REPOSITORY_ENCRYPTION_SUPPORT,
				transporterInfoResponse.isAllowRepositoryManagementCapability()
						&& transporterInfoResponse.isRepositoryEncryptionSupport(),

				CIFS_SHARE_SUPPORT,
				transporterInfoResponse.isCifsShareSupport(),

				NFS_SHARE_SUPPORT,
				transporterInfoResponse.isNfsShareSupport(),

				WINDOWS_GUESTS_RECOVERY_SUPPORT,
				transporterInfoResponse.isWindowsGuestsRecoverySupport(),

				LINUX_GUESTS_RECOVERY_SUPPORT,
				transporterInfoResponse.isLinuxGuestsRecoverySupport(),
				
				FLASH_VM_BOOT_SUPPORT,
				transporterInfoResponse.isFlashVmBootSupport(),
				
				SAAS_REPOSITORY_SUPPORT,
				transporterInfoResponse.isSaaSRepositorySupport(),

				AWS_S3_SUPPORT,
				transporterInfoResponse.isAwsS3Support(),
				
				HPE_STOREONCE_CATALYST_SUPPORT,
				transporterInfoResponse.isHpeStoreOnceCatalystSupport(),

				DIRECT_CONNECT_SUPPORT,
				transporterInfoResponse.isDirectConnectSupport(),

				TAPE_MANAGEMENT_SUPPORT,
				transporterInfoResponse.isTapeManagementSupport()
		);

		// Only the host type needs an enum conversion, from the response's type to
		// ApiConstants.TRANSPORTER_HOST_TYPE; the valid flag is copied as is.
		transporterInfoDto
				.setType(DtoHelperService.convertTo(ApiConstants.TRANSPORTER_HOST_TYPE.class, transporterInfoResponse.getType()))
				.setValid(transporterInfoResponse.isValid())
				.setTransporterCaps(transporterCaps);

		return transporterInfoDto;
	}

	/**
	 * Follows the same pattern as the transporter list: one DiscoveryItemInfoDto per entry, in
	 * input order.
	 */
	private Collection<DiscoveryItemInfoDto> toDiscoveryItemInfoDtos(Collection<DiscoveryItemInfoResponse> transporterInfoResponses) {
		Collection<DiscoveryItemInfoDto> transporterInfoDtos = new ArrayList<>();
		for (DiscoveryItemInfoResponse transporterInfoResponse : transporterInfoResponses) {
			transporterInfoDtos.add(toDto(transporterInfoResponse));
		}
		return transporterInfoDtos;
	}

	private DiscoveryItemInfoDto toDto(DiscoveryItemInfoResponse discoveryItemInfoResponse) {
		DiscoveryItemInfoDto discoveryItemInfoDto = new DiscoveryItemInfoDto();

		// The counts are copied unchanged; only the hypervisor type and the per-job-type count map
		// go through conversion.
		discoveryItemInfoDto.setBackupCount(discoveryItemInfoResponse.getBackupCount())
				.setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, discoveryItemInfoResponse.getHvType()))
				.setInventoryCount(discoveryItemInfoResponse.getInventoryCount())
				.setJobCount(toJobCountDto(discoveryItemInfoResponse.getJobCount()))
				.setReplicaCount(discoveryItemInfoResponse.getReplicaCount())
				.setRealtimeReplicaCount(discoveryItemInfoResponse.getRealtimeReplicaCount())
				.setClusterCount(discoveryItemInfoResponse.getClusterCount());

		return discoveryItemInfoDto;
	}

	/**
	 * Re-keys the counts from Job.TYPE to ApiConstants.JOB_TYPE. If convertTo gives the same API
	 * type for two internal types, the later put replaces the earlier count instead of adding to
	 * it, and the source map's iteration order decides which count remains.
	 */
	private Map<ApiConstants.JOB_TYPE, Integer> toJobCountDto(Map<Job.TYPE, Integer> jobCount) {
		Map<ApiConstants.JOB_TYPE, Integer> jobCountDto = new HashMap<>();
		for (Map.Entry<Job.TYPE, Integer> jobCountEntry : jobCount.entrySet()) {
			jobCountDto.put(convertTo(ApiConstants.JOB_TYPE.class, jobCountEntry.getKey()), jobCountEntry.getValue());
		}

		return jobCountDto;
	}

	/**
	 * Uses the same list pattern for repositories: one RepositoryInfoDto per response, in input
	 * order.
	 */
	private Collection<RepositoryInfoDto> toRepositoryInfoDto(Collection<RepositoryInfoResponse> repositoryInfos) {
		Collection<RepositoryInfoDto> repositoryInfosDto = new ArrayList<>();
		for (RepositoryInfoResponse jobCountEntry : repositoryInfos) {
			repositoryInfosDto.add(toDto(jobCountEntry));
		}
		return repositoryInfosDto;
	}

	private RepositoryInfoDto toDto(RepositoryInfoResponse repositoryInfoResponse) {
		RepositoryInfoDto repositoryInfoDto = new RepositoryInfoDto();

        // The three repository capabilities are copied directly from the response, with no
        // allow-flag gating as in the transporter map.
        Map<ApiConstants.REPOSITORY_CAPABILITY_TYPE, Boolean> repositoryCaps = CollectionUtils.map(

                REPOSITORY_CAPABILITY_TYPE.GENERIC,
                repositoryInfoResponse.isGeneric(),

                REPOSITORY_CAPABILITY_TYPE.SAAS_REPOSITORY_SUPPORT,
                repositoryInfoResponse.isSaas(),

                REPOSITORY_CAPABILITY_TYPE.FEDERATED_REPOSITORY_SUPPORT,
                repositoryInfoResponse.isSupportFederatedRepo());

        // The data storage type is the only field converted between enum types; the capability map
        // is attached as built.
        repositoryInfoDto.setDataStorageType(convertTo(ApiConstants.REPOSITORY_DATA_STORAGE_TYPE.class, repositoryInfoResponse.getDataStorageType()))
                .setRepositoryCaps(repositoryCaps);
		return repositoryInfoDto;
	}

}
