/*
 * Converts a TransporterHost entity into the TransporterHostDto returned by the API. toDto first
 * creates the DTO and fills the hypervisor-specific deployment parts (Hyper-V, physical, Oracle
 * RMAN, Proxmox), then overlays the fields shared by all hosts: identity, network, logging, state,
 * runtime capabilities, alert, lock status, repository and discovery assignments, tenants and
 * current load. The shared step queries the injected lock, repository, discovery and transporter
 * services, so each conversion costs several service calls. Subclasses can override
 * createAndFillConcreteInfo, but the private fillGenericInfo always runs after it, so a field set
 * by both ends up with the generic value.
 */
package com.company.product.services.transporter.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hyperv.transporter.dto.HypervDeploymentInfoDto;
import com.company.product.api.hypervisors.oraclerman.transporter.dto.OracleRmanDeploymentInfoDto;
import com.company.product.api.hypervisors.physical.transporter.dto.PhysicalDeploymentInfoDto;
import com.company.product.api.hypervisors.proxmox.transporter.dto.ProxmoxDeploymentInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring injects every dependency by field, so instances must come from the application context
 * rather than from a plain constructor call.
 */
public class AbstractTransporterDtoHelperServiceIntegration implements TransporterDtoHelperServiceIntegration {
	
	@Autowired
	private LockService lockService;
	
	@Autowired
	private BackupRepositoryService backupRepositoryService;
	
	@Autowired
	private TransporterService transporterService;
	
	@Autowired
	protected GenericResolver gr;
	
	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;
	
	@Autowired
	private DtoHelperService dtoHelperService;
	
	@Autowired
	private SystemFormatsResolver systemFormatsResolver;
	
	/**
	 * The order matters: the concrete step creates the DTO instance that the generic step then
	 * fills, so an override of createAndFillConcreteInfo must return a non-null DTO or
	 * fillGenericInfo fails on its first setter.
	 */
	@Override
	public TransporterHostDto toDto(TransporterHost th) throws Exception {
		TransporterHostDto dto = createAndFillConcreteInfo(th);
		fillGenericInfo(th, dto);
		return dto;
	}
	
	/**
	 * Each deployment block is independent, and a block is filled only when its info exists and
	 * its list or machine is present; otherwise that part of the DTO stays null. Only the first
	 * list entry is reported, so with two Hyper-V hosts the DTO gets the name and VID of the first
	 * one only.
	 */
	protected TransporterHostDto createAndFillConcreteInfo(TransporterHost th) throws Exception {
		TransporterHostDto dto = new TransporterHostDto();
		
		HypervDeploymentInfo hypervDeploymentInfo = th.getHypervDeploymentInfo();
		// CollectionUtils.isNotEmpty rejects both a null and an empty list, so the get(0) calls
		// below always find an element.
		if (hypervDeploymentInfo != null && CollectionUtils.isNotEmpty(hypervDeploymentInfo.getHypervHosts())) {
			HypervDeploymentInfoDto hypervDeploymentInfoDto = new HypervDeploymentInfoDto();
			List<HypervHost> hypervHosts = hypervDeploymentInfo.getHypervHosts();
			
			hypervDeploymentInfoDto
				.setHypervHostname(hypervHosts.get(0).getName())
				.setHypervHostVid(InventoryTypeService.toVid(hypervHosts.get(0)));
			
			dto.setHypervDeploymentInfo(hypervDeploymentInfoDto);
		}
		
		PhysicalDeploymentInfo physicalDeploymentInfo = th.getPhysicalDeploymentInfo();
		// A physical deployment has a single machine rather than a list, so the null check on the
		// machine replaces the emptiness check used by the other blocks.
		if (physicalDeploymentInfo != null && physicalDeploymentInfo.getPhysicalMachine() != null) {
			PhysicalDeploymentInfoDto physicalDeploymentInfoDto = new PhysicalDeploymentInfoDto();
			
			physicalDeploymentInfoDto
				.setPhysicalMachineName(physicalDeploymentInfo.getPhysicalMachine().getName())
				.setPhysicalMachineVid(InventoryTypeService.toVid(physicalDeploymentInfo.getPhysicalMachine()));
			
			dto.setPhysicalDeploymentInfo(physicalDeploymentInfoDto);
		}
		
		OracleRmanDeploymentInfo oracleRmanDeploymentInfo = th.getOracleRmanDeploymentInfo();
		if (oracleRmanDeploymentInfo != null && CollectionUtils.isNotEmpty(oracleRmanDeploymentInfo.getDiscoveryItems())) {
			OracleRmanDeploymentInfoDto oracleRmanDeploymentInfoDto = new OracleRmanDeploymentInfoDto();
			// Only the first discovery item is used; reading it throws ClassCastException if the
			// list holds another type.
			oracleRmanDeploymentInfoDto.setOracleRmanDatabaseName(oracleRmanDeploymentInfo.getDiscoveryItems().get(0).getName());
			
			dto.setOracleRmanDeploymentInfo(oracleRmanDeploymentInfoDto);
		}
		
		ProxmoxDeploymentInfo proxmoxDeploymentInfo = th.getProxmoxDeploymentInfo();
		if (proxmoxDeploymentInfo != null && CollectionUtils.isNotEmpty(proxmoxDeploymentInfo.getProxmoxHosts())) {
			// The cast lets toVid take the first Proxmox host as an Identifiable, and it throws
			// ClassCastException if that host is not one.
			ProxmoxDeploymentInfoDto proxmoxDeploymentInfoDto = new ProxmoxDeploymentInfoDto()
				.setProxmoxHostname(proxmoxDeploymentInfo.getProxmoxHosts().get(0).getName())
				.setProxmoxHostVid(InventoryTypeService.toVid((Identifiable) proxmoxDeploymentInfo.getProxmoxHosts().get(0)));
			
			dto.setProxmoxDeploymentInfo(proxmoxDeploymentInfoDto);
		}
		
		return dto;
	}
	
	/**
	 * Fills the fields common to every transporter type. getStateInfo() and its change status are
	 * dereferenced without checks, so they must be non-null, while runtime info and alert are
	 * optional and skipped when null.
	 */
	private void fillGenericInfo(TransporterHost th, TransporterHostDto dto) throws RepositoryServiceException, HypervisorDiscoveryServiceException {
		// Null fallbacks in this chain: a missing debug-logging timezone becomes the service
		// default, a null proxy flag becomes false, and a missing pool gives an empty name and a
		// null id. Out-of-date comes from getIsOutOfDate only for VMWARE_IO_FILTER_DAEMON hosts
		// and from isOutdated for every other type. wasDiscoveredOnce is true only when neither
		// creation nor deployment is pending, for example false while a newly added host still
		// awaits deployment.
		dto
			.setId(th.getId())
			.setVid(InventoryTypeService.toVid(th))
			.setMasterTenantVid(th.getMasterTenantVid())
			.setName(th.getName())
			.setType(DtoHelperService.convertTo(TransporterHostDto.TYPE.class, th.getType()))
			.setLoggingLevel(DtoHelperService.convertTo(TransporterHostDto.LOGGING_LEVEL.class, th.getLoggingLevel()))
			.setDisableDebugLoggingDate(th.getDisableDebugLoggingDate())
			.setDisableDebugLoggingDateStartTime(th.getDisableDebugLoggingDateStartTime())
			.setIsExpiredDebugLoggingDate(transporterService.isExpiredDebugLogging(th.getDisableDebugLoggingDate(), th.getDisableDebugLoggingDateStartTime(), th.getDisableDebugLoggingDateTimezone()))
			.setDisableDebugLoggingDateTimezone(th.getDisableDebugLoggingDateTimezone() != null ? th.getDisableDebugLoggingDateTimezone() : transporterService.getDefaultDisableDebugLoggingTimezone())
			.setLocal(th.getLocal())
			.setHost(th.getHost())
			.setPort(th.getPort())
			.setPublicIp(th.getPublicIp())
			.setPublicPort(th.getPublicPort())
			.setDataPortRangeStart(th.getDataPortRangeStart())
			.setDataPortRangeEnd(th.getDataPortRangeEnd())
			.setLoadFactor(th.getLoadFactor())
			.setAdditionalLoadFactor(th.getAdditionalLoadFactor())
			.setDescription(th.getDescription())
			.setPreventModification(th.getPreventModification())
			.setState(DtoHelperService.convertTo(ApiConstants.STATE.class, th.getState()))
			.setStatus(DtoHelperService.convertTo(TransporterHostDto.STATUS.class, th.getStateInfo().getStatus()))
			.setChangeStatus(DtoHelperService.convertTo(TransporterHostDto.CHANGE_STATUS.class, th.getStateInfo().getChangeStatus()))
			.setOutOfDate(th.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON ? th.getIsOutOfDate() : th.isOutdated())
			.setWasEdited(th.getStateInfo().getChangeStatus().changeIsPending())
			.setWasDiscoveredOnce(!th.getStateInfo().getChangeStatus().createIsPending() && !th.getStateInfo().getChangeStatus().deployIsPending())
			.setWasDeployed(th.getStateInfo().getChangeStatus().deployIsPending())
			.setWasAutoPoweredOff(th.getStateInfo().getWasAutoPoweredOff())
			.setProgress(th.getStateInfo().getProgress())
			.setProxyTransporter(th.getIsProxyTransporter() != null ? th.getIsProxyTransporter() : false)
			.setDirectConnectType(DtoHelperService.convertTo(TransporterHostDto.DIRECT_CONNECT_TYPE.class, th.getDirectConnectType()))
			.setDirectConnectStatus(DtoHelperService.convertTo(TransporterHostDto.DIRECT_CONNECT_STATUS.class, th.getDirectConnectStatus()))
			.setTransporterPoolName(th.getTransporterPool() == null ? "" : th.getTransporterPool().getName())
			.setTransporterPoolId(th.getTransporterPool() == null ? null : th.getTransporterPool().getId())
			.setAllowVmwarevSphereCapability(th.getAllowVmwarevSphereCapability())
			.setAllowRepositoryManagementCapability(th.getAllowRepositoryManagementCapability())
			.setVmVid(th.getVmVid())
			.setCredentialVid(th.getCredentialVid());
		
		// When runtime info is null, the version, certificate validity, OS, pre-shared key and all
		// capability flags keep whatever defaults TransporterHostDto gives them.
		RuntimeInfo runtimeInfo = th.getRuntimeInfo();
		if (runtimeInfo != null) {
			dto
				.setVersion(runtimeInfo.getVersion())
				.setFingerprint(runtimeInfo.getFingerprint())
				.setCertificate(DtoHelperService.convertTo(TransporterHostDto.CERTIFICATE_STATUS.class, runtimeInfo.getCertificate()))
				.setNotBefore(runtimeInfo.getNotBefore())
				.setNotAfter(runtimeInfo.getNotAfter())
				.setOs(runtimeInfo.getOs())
				.setVmwarevSphereSupport(runtimeInfo.isVmwarevSphereSupport())
				.setMsHypervSupport(runtimeInfo.isMsHypervSupport())
				.setNutanixSupport(runtimeInfo.isNutanixSupport())
				.setAwsEc2Support(runtimeInfo.isAwsEc2Support())
				.setRepositoryManagementSupport(runtimeInfo.isRepositoryManagementSupport())
				.setCifsShareSupport(runtimeInfo.isCifsShareSupport())
				.setNfsShareSupport(runtimeInfo.isNfsShareSupport())
				.setAwsS3Support(runtimeInfo.isAwsS3Support())
				.setHpeStoreOnceCatalystSupport(runtimeInfo.isHpeStoreOnceCatalystSupport())
				.setRepositoryEncryptionSupport(runtimeInfo.isRepositoryEncryptionSupport())
				.setWindowsGuestsRecoverySupport(runtimeInfo.isWindowsGuestsRecoverySupport())
				.setLinuxGuestsRecoverySupport(runtimeInfo.isLinuxGuestsRecoverySupport())
				.setFlashVmBootSupport(runtimeInfo.isFlashVmBootSupport())
				.setSaaSRepositorySupport(runtimeInfo.isSaaSRepositorySupport())
				.setOlrSupport(runtimeInfo.isOlrSupport())
				.setAzureBlobSupport(runtimeInfo.isAzureBlobSupport())
				.setPreSharedKey(runtimeInfo.getKey())
				.setDirectConnectSupport(runtimeInfo.isDirectConnectSupport())
				.setFreeBsd(runtimeInfo.isFreeBsd())
				.setExecuteCommandSupport(runtimeInfo.isExecuteCommandSupport())
				.setJournalServiceVersion(runtimeInfo.getJournalServiceVersion())
				.setJournalServiceSupport(runtimeInfo.isJournalServiceSupport())
				.setTapeManagementSupport(runtimeInfo.isTapeManagementSupport());
		}
		
		// The three alert fields are set together, so a DTO has either all of them from one alert
		// or none of them.
		Alert alert = th.getStateInfo().getAlert();
		if (alert != null) {
			dto
				.setAlertErrorCode(alert.getErrorCode())
				.setAlertTitle(th.getStateInfo().getAlert().getTitle())
				.setAlertDescription(th.getStateInfo().getAlert().getDescription());
		}
		
		// One LockedStatus lookup supplies the shared flag, the exclusive flag and the reason
		// list, so all three describe the same moment.
		LockedStatus lockedStatus = lockService.getLockedStatus(th);
		lockedStatus.getLockReasons();
		dto
			.setLockedShared(lockedStatus.isShared())
			.setLockedExclusive(lockedStatus.isExclusive())
			.setLockReasons(dtoHelperService.getLockReasons(lockedStatus));
		
		// Only whether the count is positive is exposed: a count of 3 sets true and 0 sets false.
		int assignedRepositoryCount = backupRepositoryService.getAssignedRepositoryCount(th);
		dto.setHasAssignedBackupRepositories(assignedRepositoryCount > 0);
		
		// Two separate discovery checks: items reached through this host acting as proxy
		// transporter are counted by the service, while items using this transporter are fetched
		// as a full list only to test that it is non-empty.
		dto.setHasAssignedDiscoveryItems(hypervisorDiscoveryService.getDiscoveryItemsViaProxyTransporterCount(th) > 0);
		// For hosts with many NAS items this loads the whole list just to compare its size with
		// zero.
		dto.setHasAssignedNasDiscoveryItems(hypervisorDiscoveryService.getDiscoveryItemsUsingTransporter(th).size() > 0);
		
		// Tenant assignments are only filled in for the master tenant when multitenancy is enabled
		if (MultitenancyInfoService.isMasterTenantEnabled() && MultitenancyInfoService.isMasterTenant()) {
			// The count and the VID list are built from the same tenant collection, so the count
			// always equals the list size, for example 2 tenants give a count of 2 and two VIDs.
			// Other callers get neither field.
			dto.setTenantCount(th.getTenants().size());
			
			List<String> tenants = th.getTenants().stream()
				.map(tenant -> InventoryTypeService.toVid(tenant))
				.collect(Collectors.toList());
			dto.setAssignedTenantVids(tenants);
		}
		
		// Load statistics are fetched last, as one more service call per conversion, and only the
		// current total load is copied into the DTO.
		TransporterLoadResponse response = transporterService.getTransporterLoadStats(th);
		dto.setCurrentTotalLoad(response.getCurrentLoad());
		
	}
	
}
