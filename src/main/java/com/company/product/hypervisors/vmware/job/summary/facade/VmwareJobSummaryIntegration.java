/*
 * Builds VMware-specific job summary data: storage and disk totals for replication, recovery and
 * failover jobs, summaries of a job object or datastore, job object info for virtual machines,
 * component counts and source VM/template counts. Most paths resolve vids to inventory objects
 * through InventoryUtils with the inherited gr and use the results of the inherited
 * jobObjectSummaryService. The storages a job touches are recorded in the caller's SummaryContext
 * through accountStorage, so one context collects storage use across every object of a job. The
 * two transactional entry points wrap every failure in JobSummaryServiceException.
 */
package com.company.product.hypervisors.vmware.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectSummaryDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.MappedItemDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.call.CountVmTypesResponse;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.job.summary.facade.dto.DatastoreSummaryDto;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.AbstractJobSummaryIntegration;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component whose inherited gr, jobSummaryDao and jobObjectSummaryService fields are used
 * by the methods below.
 */
@Component
public class VmwareJobSummaryIntegration extends AbstractJobSummaryIntegration {

	@Autowired
	private VirtualMachineService virtualMachineService;
	@Autowired
	private BackupService backupService;
	@Autowired
	private JobService jobService;

	/**
	 * Seven replication, recovery and failover job types always get storage info, and tape
	 * recovery gets it only when the job restores a tape backup to a VM. Any other type throws
	 * FeatureNotSupportedException, which the catch below wraps, so callers only ever see
	 * JobSummaryServiceException. noRollbackFor keeps a thrown failure from triggering a rollback
	 * of the read-only transaction.
	 */
	@Override
	@Transactional(
			readOnly = true,
			noRollbackFor = Throwable.class)
	public void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException {
		try {
			switch (job.getType()) {
			case REPLICATION:
			case REAL_TIME_REPLICATION:
			case RECOVERY_VMS:
			case FLASH_BOOT:
			case REPLICA_FAILOVER:
			case REAL_TIME_REPLICA_FAILOVER:
			case REPLICA_FAILBACK:
				processStorageInfo(context, dto, job);
				break;
			case RECOVERY_VMS_FROM_TAPE:
				if (job.isRecoveryTapeBackupToVm()) {
					processStorageInfo(context, dto, job);
				}
				break;
			default:
				throw new FeatureNotSupportedException("the job type is not supported");
			}
		} catch (Throwable t) {
			throw new JobSummaryServiceException(t);
		}
	}

	/**
	 * fromVid splits resourceVid into a type string and a numeric id. The type is first matched
	 * against the generic resource types; if it is not one of them, it is parsed as a VMware type
	 * with valueOf. An unknown name there throws IllegalArgumentException, which the catch wraps
	 * like any other failure.
	 */
	@Override
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public Object getSummaryInfo(@N String containerVid, String resourceVid, @N String jeStepVid) throws JobSummaryServiceException {
		try {
			Object dto; 
			Pair<String, Long> vidInfo = InventoryTypeService.fromVid(resourceVid);
			
			ResourceConstants.TYPE resourceNonHvType = ResourceConstants.TYPE.getByValue(vidInfo.getOne());
			if (null != resourceNonHvType) {
				final ResourceConstants.TYPE resourceType = resourceNonHvType;
				
				switch (resourceType) {
				case JOB_OBJECT:
				case CHILD_JOB_OBJECT:
					// A job object summary is answered only inside a job container, so a null or
					// non-job containerVid is rejected.
					if ((null == containerVid) || !InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
						throw new FeatureNotSupportedException("request type is not supported");
					}
					final SourceObject so = (SourceObject)InventoryUtils.getExisting(gr, vidInfo);
					dto = createJobObjectSummary(so, jeStepVid);
					break;
				default:
					throw new FeatureNotSupportedException("resource type is not supported");
				}
				
			} else {
				// Only datastores and datastore clusters are summarised here; every other VMware
				// type is refused.
				VmwareConstants.TYPE resourceType = VmwareConstants.TYPE.valueOf(vidInfo.getOne());
				
				switch (resourceType) {
					case VMWARE_DATASTORE:
					case VMWARE_DATASTORE_CLUSTER:
						dto = createDatastoreSummary(resourceVid);
						break;
					default:
						throw new FeatureNotSupportedException("resource type is not supported");
				}
				
			}
			return dto;
		} catch (Throwable t) {
			throw new JobSummaryServiceException(t);
		}
	}
	
	/**
	 * Accepts only virtual machines and returns their vid, name, UUID and MOR id. This method is
	 * not wrapped, so the FeatureNotSupportedException, whose message holds the source vid or
	 * "null", reaches the caller as is.
	 */
	@Override
	public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem) {
		if (!(sourceItem instanceof VirtualMachine)) {
			throw new FeatureNotSupportedException("unsupported source: " + (sourceItem == null ? "null" : InventoryTypeService.toVid(sourceItem)));
		}
		
		return new ListJobSavepointsResponse.JobObjectInfo(InventoryTypeService.toVid(sourceItem), sourceItem.getName(), ((VirtualMachine) sourceItem).getUuid(), ((VirtualMachine) sourceItem).getMorId());
	}
	
	/**
	 * Shortcut for real-time replica failover when savepointVid is not a valid vid and no
	 * component mapping fields are stored for vid. The counts then come from the source VM's
	 * real-time replication totals, with an empty component list. In every other case, including a
	 * source that is not a VM, the parent implementation answers.
	 */
	@Override
	public GetMarkedComponentsInfoResponse collectComponentsInfo(String vid, String sourceVid, String targetVid, String savepointVid, Job.TYPE jobType, BackupObject.SOURCE_TYPE sourceType) {
		
		if ((jobType == Job.TYPE.REAL_TIME_REPLICA_FAILOVER) && !ValidationUtils.isValidVid(savepointVid) 
				&& jobSummaryDao.getComponentMappingFields(vid).isEmpty()) {
			final Identifiable source = (Identifiable) InventoryUtils.get(gr, sourceVid);
			if (source instanceof VirtualMachine) {
				final VirtualMachine vm = (VirtualMachine)source;
				return new GetMarkedComponentsInfoResponse(vm.getRealtimeReplicationDiskCount(), vm.getRealtimeReplicationCapacityKb(), vm.getRealtimeReplicationAllocatedKb(), new ArrayList<>());
			}
		}
		return super.collectComponentsInfo(vid, sourceVid, targetVid, savepointVid, jobType, sourceType);
	}
	
	
	
	/**
	 * Only the two failover types, plain and real-time, report that they use no transporters.
	 */
	@Override
	protected boolean isJobUsesTransporters(Job job) {
		return ((job.getType() != Job.TYPE.REPLICA_FAILOVER) && (job.getType() != Job.TYPE.REAL_TIME_REPLICA_FAILOVER));
	}

	/**
	 * Describes the target of a job object whose VM does not exist yet. Size, savepoint count and
	 * journal size are zero, power state is UNKNOWN and rpo is -1. Networks and storages come from
	 * the object's component mappings.
	 */
	private MappedItemDto createMappedItemDtoForNew(SourceObject sourceObject) {
		final MappedItemDto targetDto = new MappedItemDto();

		final Map<ApiConstants.MAPPED_COMPONENT_TYPE, Set<String>> mappedComponents = jobObjectSummaryService.getMappedComponentType(sourceObject.getComponentMappings());
		final Set<String> mappedStorages = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_STORAGES);
		final Set<String> mappedNetworks = mappedComponents.get(ApiConstants.MAPPED_COMPONENT_TYPE.MAPPED_NETWORKS);
		Identifiable mappedTarget = null;

		// The target LU vid wins over the target storage vid. For example, with no LU and storage
		// vid set, the parent becomes that storage.
		final String targetVid = (null != sourceObject.getTargetLuVid()) ? sourceObject.getTargetLuVid() : sourceObject.getTargetStorageVid();
		if (null != targetVid) {
			mappedTarget = (Identifiable) InventoryUtils.get(gr, targetVid);
		}
		final String vcName = getVirtualCenterName(targetVid);
		// The virtual center name is prefixed only when getVirtualCenterName returns one, e.g.
		// "vc1 > datastore1". Otherwise the target's own name is used, and with no target the
		// parent name is null.
		final String parentName = (null == mappedTarget) ? null : (vcName.isEmpty() ? mappedTarget.getName() : (vcName + " > " + mappedTarget.getName()));

		targetDto.setVid(null).setName(sourceObject.getTargetName()).setSizeKb(0L)
				.setPowerState(ApiConstants.JOB_OBJECT_POWER_STATE.UNKNOWN).setParentName(parentName)
				.setParentVid((null == mappedTarget) ? null : InventoryTypeService.toVid(mappedTarget))
				.setNetworks(mappedNetworks).setStorages(mappedStorages)
				.setSavepointTimestamp(jobObjectSummaryService.getTargetSavepointTimestamp(sourceObject)).setSavepointCount(0)
				.setLastSavepointTimestamp(null).setJournalSize(0L).setRpo(-1);
		return targetDto;
	}
	
	/**
	 * Free space and capacity come from the Storage, and the location is its parent's name. A type
	 * is set only for Datastore instances, so other Storage kinds leave it unset.
	 */
	private Object createDatastoreSummary(String vid) {
		final DatastoreSummaryDto dto = new DatastoreSummaryDto();
		final Storage storage = (Storage)InventoryUtils.getExisting(gr, vid);
		final Hierarchical parent = ((Hierarchical)storage).getParent();
		dto.setFree(storage.getFreeSpace())
			.setSize(storage.getCapacity())
			.setLocation(((Identifiable)parent).getName());
		
		if (storage instanceof Datastore) {
			dto.setType(((Datastore)storage).getType());
		}
		
		return dto;
	}

	/**
	 * For each job object it adds capacity, allocated size and disk count from
	 * getMarkedComponentsInfo. It then records the storages the object uses in the context. The
	 * totals are written to the dto only after the loop.
	 */
	@SuppressWarnings("deprecation")
	private void processStorageInfo(SummaryContext context, JobInfoDto dto, Job job) {
		long sourcesSizeKb = 0;
		long sourcesAllocatedSizeKb = 0;
		int diskCount = 0;
		for (JobObject jobObject : job.getObjects()) {
			GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(jobObject);
			sourcesSizeKb += response.getCapacityInKb();
			sourcesAllocatedSizeKb += response.getAllocatedInKb();
			diskCount += response.getDiskCount();

			// Restores to the original location treat the source vid as the replica. Only a
			// replica VM that has original info records its original storage vid; anything else
			// records nothing.
			if (job.getJobOptions().getTargetLocationType() == JobOptions.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION) {
				final Object replicaItem = InventoryUtils.get(gr, jobObject.getSourceVid());
				if (replicaItem instanceof VirtualMachine) {
					VirtualMachine replicaVm = (VirtualMachine) replicaItem;
					if (replicaVm.getOriginalInfo() != null) {
						context.accountStorage(replicaVm.getOriginalInfo().getStorageVid());
					}
				}
			} else {
				// A target that does not resolve to a VM reaches accountUsedStorage as null and is
				// handled there as a not-yet-created VM.
				final VirtualMachine targetItem = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
				accountUsedStorage(context, jobObject, targetItem);
			}
		}

		dto.setSourcesSize(sourcesSizeKb).setSourcesAllocatedSize(sourcesAllocatedSizeKb).
			setDiskCount(diskCount); 
	}

	/**
	 * A mapped target dto is built only when the object has no target VM. Otherwise null is passed
	 * and the summary service fills the target itself.
	 */
	private JobObjectSummaryDto createJobObjectSummary(SourceObject sourceObject, String jeStepVid) {
		MappedItemDto targetDto = null;
		if (null == sourceObject.getTargetVid()) {
			// Mapped item dto is valid only for new VM
			targetDto = createMappedItemDtoForNew(sourceObject);
		}

		final String sourceVcName = getVirtualCenterName(sourceObject.getSourceVid());
		final String targetVcName = getVirtualCenterName(sourceObject.getTargetVid());

		final JobObjectSummaryDto jobObjectSummaryDto = jobObjectSummaryService.createJobObjectSummary(sourceObject, targetDto, jeStepVid);
		// Virtual center names are added to the parent names only when non-empty, which
		// getVirtualCenterName allows only with several virtual centers.
		if (!sourceVcName.isEmpty()) {
			jobObjectSummaryDto.getSource().addToParentName(sourceVcName);
		}
		if (!targetVcName.isEmpty()) {
			jobObjectSummaryDto.getTarget().addToParentName(targetVcName);
		}
		return jobObjectSummaryDto;
	}

	/**
	 * Returns a name only when the inventory holds more than one virtual center and the vid
	 * resolves to a DatacenterAware object whose datacenter has a virtual center. For example,
	 * with two centers "A" and "B" and a VM in a datacenter of "A", it returns "A". With a single
	 * center it always returns "", so names stay unprefixed.
	 */
	private String getVirtualCenterName(String vid) {
		// Find VC associated with vid
		final Collection<VirtualCenter> virtualCenters = gr.getAll(VirtualCenter.class);
		String vcName = "";
		final Identifiable identifiable = (Identifiable) InventoryUtils.get(gr, vid);
		if (!virtualCenters.isEmpty() && virtualCenters.size() > 1 && null != identifiable && identifiable instanceof DatacenterAware) {
			final VirtualCenter vc = ((DatacenterAware) identifiable).getDatacenter().getVirtualCenter();
			if (null != vc) {
				vcName = vc.getName();
			}
		}		
		return vcName;
	}

	/**
	 * Without a target VM, it records the current target of each non-skipped mapping whose source
	 * is a virtual disk, then the job object's current target storage. With a target VM, it
	 * records the datastore of each non-raw disk and the VM's configuration location.
	 */
	private void accountUsedStorage(SummaryContext context, JobObject jobObject, @N VirtualMachine targetItem) {
		if (targetItem == null) {
			for (ComponentMapping cm : jobObject.getComponentMappings()) {
				if (InventoryTypeService.isVirtualDisk(cm.getSourceVid()) && !cm.isSkipped()) {
					context.accountStorage(cm.getTargetCurrentVid());
				}
			}
			context.accountStorage(jobObject.getTargetStorageCurrentVid());
		} else {
			for (VirtualDisk vd : targetItem.getVirtualDisks()) {
				if (!vd.isRaw()) {
					context.accountStorage(InventoryTypeService.toVid(vd.getDatastore()));
				}
			}
			context.accountStorage(InventoryTypeService.toVid(targetItem.getConfigLocation()));
		}
	}

	/**
	 * Returns 0 VMs and 0 templates for a job with no sources.
	 */
	@Override
	public SourceObjectCountDto getSourceObjectCount(Job job) {
		int vmCount = 0;
		int vmTemplateCount = 0;

		//get all source vids for job
		List<String> vidList = new ArrayList<>(jobService.getSourceVids(job));

		//if job is empty then return 0 counts 
		if (!vidList.isEmpty()) {
			//check if job is based on vm or vm template
			boolean listHasVms = InventoryTypeService.isVm(vidList.get(0));

			//depending if list is based on vm or vm template, method fo respective services is called 
			if (listHasVms) {
				final CountVmTypesResponse response = virtualMachineService.countVmTypes(vidList);

				vmCount = response.getVmCount();
				vmTemplateCount = response.getVmTemplateCount();
			} else {
				final com.company.product.services.backup.core.call.CountVmTypesResponse response = backupService.countVmTypes(vidList);

				vmCount = response.getVmCount();
				vmTemplateCount = response.getVmTemplateCount();
			}
		}

		return new SourceObjectCountDto(vmCount, vmTemplateCount);
	}
}
