/*
 * Base for replication services. It holds their shared injected collaborators and offers helpers
 * for several tasks: deciding network acceleration and encryption between a source and target
 * transporter host, describing and raising replication events, recording the last backup savepoint
 * replicated for a job object, and rejecting incompatible transporter pairs. Subclasses must
 * supply target analysis and the step that applies a target to a plugin-side job, while realtime
 * analysis defaults to returning null. The helpers read job options and transporter ids and keep
 * no state beyond the injected beans.
 */
package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr009;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractReplicationService {
	@Autowired protected GenericResolver gr;
	@Autowired @Qualifier("AlerterJobs") protected Alerter alerter;
	@Autowired protected RunAsService runAsService;
	@Autowired protected LockService lockService;
	@Autowired protected VolatileObjectService volatileObjectService;
	@Autowired protected IntegrationLocatorService integrationLocatorService;
	@Autowired protected EventRenderingService eventRenderingService;
	@Autowired protected DataCopyProcessingService dataCopyProcessingService;
	@Autowired protected BrandingResolver brandingResolver;
	@Autowired
	protected SavepointEncryptionOptionsService savepointEncryptionOptionsService;

	/**
	 * Subclasses must implement the per-target analysis after a data copy; each implementation
	 * defines what the returned string array holds.
	 */
	protected abstract String[] analyzeTargetObject(
			RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime,
			SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped)
			throws JobRunnerException;
	/**
	 * Realtime variant with an extra failure flag; it is optional and returns null here, so
	 * callers must handle a null array from subclasses that do not override it.
	 */
	protected String[] analyzeRealtimeTargetObject(
			RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime,
			SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped, boolean wasFailed)
			throws JobRunnerException {
		return null;
	};

	protected abstract void applyTargetToLastPluginJob(Job job,  SourceObject sourceObject);

	/**
	 * Acceleration applies only when the job option is not NONE and a different target transporter
	 * exists. Example: option set, source host id A and target host id B gives the option
	 * converted to the JobConstants enum, while a null target or target id A gives NONE.
	 * sourceNode is dereferenced only when targetNode is non-null.
	 */
	protected JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode(
			TransporterHost sourceNode, TransporterHost targetNode,
			com.company.product.services.job.management.core.model.Job job, Identifiable sourceObject, boolean skipAlarm) {
		JobOptions.NETWORK_ACCELERATION_MODE networkAccelerationMode = job.getJobOptions().getNetworkAccelerationMode();
		if (JobOptions.NETWORK_ACCELERATION_MODE.NONE.equals(networkAccelerationMode))
			return JobConstants.NETWORK_ACCELERATION_MODE.NONE;

		// check if actually using compression
		boolean useCompression = targetNode != null && !targetNode.getId().equals(sourceNode.getId());
		return useCompression
				? DtoHelperService.convertTo(JobConstants.NETWORK_ACCELERATION_MODE.class, networkAccelerationMode)
				: JobConstants.NETWORK_ACCELERATION_MODE.NONE;
	}
	/**
	 * Encryption is off whenever the job option is NONE. Otherwise it is on for real-time
	 * replication jobs, when no target transporter is given, or when the two hosts differ.
	 * Example: the same host id on both sides gives false for a non-real-time job but true for a
	 * real-time replication job. Unlike the acceleration check, a null target turns encryption on.
	 */
	protected boolean isUseEncryptionMode(TransporterHost sourceNode,
											   TransporterHost targetNode,
											   com.company.product.services.job.management.core.model.Job job, Identifiable sourceObject) {
		if (JobOptions.ENCRYPTION_MODE.NONE.equals(job.getJobOptions().getEncryptionMode()))
			return false;

		// no encryption when source and target transporter are the same, except for real-time replication
		return   job.getType() == com.company.product.services.job.management.core.model.Job.TYPE.REAL_TIME_REPLICATION
				|| targetNode == null || !targetNode.getId().equals(sourceNode.getId());
	}

	/**
	 * Describes a replication event by hypervisor type alone; the public overload below also
	 * passes the source vid.
	 */
	protected JobTypeDescriptor describe(CommonConstants.HvType hvType) {
		return eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, hvType);
	}

	public JobTypeDescriptor describe(com.company.product.services.job.management.core.model.Job job, String sourceVid) {
		return eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, job.getHvType(), sourceVid);
	}

	/**
	 * Both methods raise the event under the job-execution source: at error level here, and at
	 * warning level in notification.
	 */
	public <T extends BasicEvent & JobAware> void alarm(T event) {
		alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
	}
	public<T extends BasicEvent & JobAware> void notification(T event) {
		alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
	}

	/**
	 * The lookup and save run inside the gr.write callback. Nothing is written when the inventory
	 * item for the source vid is not a BackupObject.
	 */
	public void updateLastBackupReplicationSavepoint(final SourceObject so) throws Exception {
		this.gr.write(() -> {
			Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(this.gr, so.getSourceVid());
			if (sourceItem instanceof BackupObject) {
				Savepoint sp = ((BackupObject)sourceItem).getLastSavepoint();

				// The source object is reattached and cast to JobObject, so a SourceObject of any
				// other type fails here with a ClassCastException.
				JobObject jobObject = (JobObject) this.gr.reattach(so);
				jobObject.setLastBackupReplicationSavepointVid(InventoryTypeService.toVid(sp));
				this.gr.save(jobObject);
			}
		});
	}

	/**
	 * Raises the EventBecr009 alarm before throwing, so the event is recorded even though the
	 * caller only sees the JobRunnerException. If neither side of the pair is set, it returns
	 * without effect.
	 */
	protected void validateCompatibleTransporter(com.company.product.services.job.management.core.model.Job job,
												 Identifiable sourceItem,
												 TransporterHost sourceTransporter,
												 TransporterHost targetTransporter
												 ) throws JobRunnerException {

		Pair<TransporterHost, TransporterHost> notCompatibleTransporterResponse =
				savepointEncryptionOptionsService.collectIncompatibleTransporter(sourceTransporter, targetTransporter);

		// Either element being non-null counts as incompatible, and both are passed to the event,
		// so one of them may be null there.
		if (notCompatibleTransporterResponse.getOne() != null || notCompatibleTransporterResponse.getTwo() != null) {
			this.alarm(new EventBecr009(job, sourceItem, this.describe(job.getHvType()),
					notCompatibleTransporterResponse.getOne(), notCompatibleTransporterResponse.getTwo()));
			throw new JobRunnerException("Feature does not support");
		}
	}

}
