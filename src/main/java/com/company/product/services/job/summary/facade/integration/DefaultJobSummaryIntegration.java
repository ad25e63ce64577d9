/*
 * Builds read-only summary objects for one resource, picked by the resource type encoded in its
 * vid. getSummaryInfo splits the vid into a type name and a numeric id. It maps the name onto
 * ResourceConstants.TYPE and hands the pair to a private builder for backup repositories, tape
 * devices or media pools, or to createTransporterHostSummary, or to the job-object path. The
 * job-object path delegates to jobObjectSummaryService and, while the source object has no target
 * yet, supplies a placeholder MappedItemDto built here. collect and collectJobObjectInfo always
 * throw FeatureNotSupportedException.
 */
package com.company.product.services.job.summary.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.dto.BackupRepositorySummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeDeviceStorageSummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeMediaPoolStorageSummaryDto;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Performs data collection for generic resource types
 */
@Component
public class DefaultJobSummaryIntegration extends AbstractJobSummaryIntegration {

	/**
	 * Used only by the tape device and media pool builders to count cartridges.
	 */
	@Autowired
	private TapeCartridgeService tapeCartridgeService;
	/**
	 * Collection is not supported by this integration, so every call ends in
	 * FeatureNotSupportedException.
	 */
	@Override
	public void collect(Job job, JobInfoDto dto, SummaryContext summaryContext) throws JobSummaryServiceException {
		throw new FeatureNotSupportedException();
	}

	/**
	 * The transaction is read-only, and noRollbackFor = Throwable.class stops a thrown error from
	 * marking it for rollback. containerVid is never read. Every failure reaches the caller as a
	 * JobSummaryServiceException, including a bad vid, an unknown type name or an unsupported
	 * type.
	 */
	@Override
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid)
			throws JobSummaryServiceException {
		try {
			// The pair's first element is the type name and the second is the numeric id; the
			// builders receive the whole pair.
			Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
			// valueOf throws IllegalArgumentException when the name matches no constant; the catch
			// below wraps it.
			ResourceConstants.TYPE resourceType = ResourceConstants.TYPE.valueOf(vidInfo.getOne());
			Object dto;
			switch (resourceType) {
				case BACKUP_REPOSITORY:
					dto = createBackupRepositorySummary(vidInfo);
					break;
				// Both device kinds load as TapeDevice, so they share one builder.
				case TAPE_LIBRARY:
				case TAPE_STANDALONE_DRIVE:
					dto = createTapeDeviceSummary(vidInfo);
					break;
				case TAPE_MEDIA_POOL:
					dto = createTapeMediaPoolSummary(vidInfo);
					break;
				case TRANSPORTER:
					dto = createTransporterHostSummary(vidInfo);
					break;
				// Both job-object kinds are cast to SourceObject; a stored object of another class
				// raises ClassCastException, which is then wrapped.
				case JOB_OBJECT:
				case CHILD_JOB_OBJECT:
					SourceObject so = (SourceObject) InventoryUtils.getExisting(gr, vidInfo);
					dto = createJobObjectSummary(so, jeStepVid);
					break;
				// Any type without a builder here is rejected.
				default:
					throw new FeatureNotSupportedException();
			}
			return dto;
		} catch (Throwable t) {
			throw new JobSummaryServiceException(t);
		}

	}

	@Override
	public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
		throw new FeatureNotSupportedException();
	}

	/**
	 * A placeholder target is built only when the source object has no target vid; otherwise null
	 * is passed to the service.
	 */
	private JobObjectSummaryDto createJobObjectSummary(SourceObject sourceObject, String jeStepVid) {
		MappedItemDto targetDto = null;
		if (null == sourceObject.getTargetVid()) {
			targetDto = createMappedItemDtoForNew(sourceObject);
		}
		return jobObjectSummaryService.createJobObjectSummary(sourceObject, targetDto, jeStepVid);
	}

	/**
	 * The placeholder has a null vid, zero size, UNKNOWN power state, zero savepoint count, zero
	 * journal size and an rpo of -1. Only the name, networks, storages, savepoint timestamp and
	 * parent come from the source object.
	 */
	private MappedItemDto createMappedItemDtoForNew(SourceObject sourceObject) {
		MappedItemDto targetDto = new MappedItemDto();
		// The component mappings are grouped by kind; the storage and network sets are read from
		// that map and may be null if a kind is absent.
		Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService.getMappedComponentType(sourceObject.getComponentMappings());
		Set<String> mappedStorages = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES);
		Set<String> mappedNetworks = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS);

		Identifiable mappedTarget = null;
		// The target LU vid takes precedence over the target storage vid. When both are null, no
		// lookup happens and parentName and parentVid stay null.
		String targetVid = null != sourceObject.getTargetLuVid() ? sourceObject.getTargetLuVid() : sourceObject.getTargetStorageVid();
		if (null != targetVid) {
			mappedTarget = (Identifiable) InventoryUtils.get(gr, targetVid);
		}
		String parentName = null == mappedTarget ? null : mappedTarget.getName();
		targetDto.setVid(null)
		.setName(sourceObject.getTargetName())
		.setSizeKb(0L)
		.setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN)
		.setParentName(parentName)
		.setParentVid(null == mappedTarget ? null : InventoryTypeService.toVid(mappedTarget))
		.setNetworks(mappedNetworks)
		.setStorages(mappedStorages)
		.setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(sourceObject))
		.setSavepointCount(0)
		.setLastSavepointTimestamp(null)
		.setJournalSize(0L)
		.setRpo(-1);

		return targetDto;
	}



	/**
	 * The repository is loaded with getExisting, and its figures are copied field by field.
	 * Transporter host and container are null-checked. getStateInfo, getDataStorageType and
	 * getType are dereferenced without a check.
	 */
	private BackupRepositorySummaryDto createBackupRepositorySummary(Pair<String, Long> vidInfo) {
		BackupRepository br = (BackupRepository) InventoryUtils.getExisting(gr, vidInfo);
		BackupRepositorySummaryDto dto = new BackupRepositorySummaryDto();
		TransporterHost transporterHost = br.getTransporterHost();

		dto.setAllocated(br.getAllocated())
		.setSize(br.getCapacity())
		.setFree(br.getFreeSpace())
		.setConsumed(br.getConsumedSpace())
		.setAttached(br.getStateInfo().getAttached())
		.setCompression(DtoHelperService.convertTo(ApiConstants.COMPRESSION.class, br.getCompression()))
		.setDeduplication(br.getDeduplication())
		.setCompressionRatio(br.getCompressionRatio())
		.setDeduplicationRatio(br.getDeduplicationRatio())
		.setLogicalSize(br.getLogicalSize())
		.setTransporterName(transporterHost == null ? null : transporterHost.getName())
		.setPath(br.getPathDesired() )
		.setDataStorageType(br.getDataStorageType().toString())
		.setType(br.getType().toString())
		.setBucket(br.getBucketName())
		.setStorageAccount(br.getContainer() != null ? br.getContainer().getDiscoveryItem().getStorageAccount() : null)
		.setStorageContainer(br.getContainer() != null ? br.getContainer().getName() : null);
		return dto;
	}

	/**
	 * The vid is re-derived from the loaded device rather than taken from the input. A
	 * TapeCartridgeServiceException from the count goes to getSummaryInfo's catch.
	 */
	private TapeDeviceStorageSummaryDto createTapeDeviceSummary(Pair<String, Long> vidInfo)
			throws TapeCartridgeServiceException {
		TapeDevice device = (TapeDevice) InventoryUtils.get(gr, vidInfo);
		return new TapeDeviceStorageSummaryDto()
				.setVid(InventoryTypeService.toVid(device))
				.setLocation(device.getLocationName())
				.setTapeCartridgeCount(tapeCartridgeService.countCartridges(device));
	}
	/**
	 * Works like the tape device builder but has no location field.
	 */
	private TapeMediaPoolStorageSummaryDto createTapeMediaPoolSummary(Pair<String, Long> vidInfo)
			throws TapeCartridgeServiceException {
		TapeMediaPool mediaPool = (TapeMediaPool) InventoryUtils.get(gr, vidInfo);
		return new TapeMediaPoolStorageSummaryDto()
				.setVid(InventoryTypeService.toVid(mediaPool))
				.setTapeCartridgeCount(tapeCartridgeService.countCartridges(mediaPool));
	}

}
