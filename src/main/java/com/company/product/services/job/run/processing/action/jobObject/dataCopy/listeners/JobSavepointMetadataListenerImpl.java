/*
 * Edits savepoint metadata through the SavepointProcessingIntegration found for the hypervisor
 * type given at construction, and passes the job type with each request. Both methods start from
 * the UTF-8 bytes of the incoming metadata and return those bytes unchanged when the integration
 * throws. The error is logged and not rethrown. Each method resets the alerter's log prefix on
 * every exit.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.JobSavepointMetadataListener;
import com.company.product.constants.CommonConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.util.logging.Alerter;

import java.nio.charset.StandardCharsets;

public class JobSavepointMetadataListenerImpl implements JobSavepointMetadataListener
{
	private final Alerter alerter;
	private final CommonConstants.HvType hvType;
	private final CommonConstants.JobType jobType;
	private final IntegrationLocatorService integrationLocatorService;
	
	public JobSavepointMetadataListenerImpl(Alerter alerter, IntegrationLocatorService integrationLocatorService, CommonConstants.HvType hvType, CommonConstants.JobType jobType)
	{
		this.alerter = alerter;
		this.hvType = hvType;
		this.jobType = jobType;
		this.integrationLocatorService = integrationLocatorService;
	}

	public byte[] updateExpiredDate(String metadata, Long extendedExpiredDate)
	{
		// The fallback result is built before the try, so null metadata throws to the caller and
		// is not caught here.
		byte[] updatedMetadata = metadata.getBytes(StandardCharsets.UTF_8);
		try
		{
			// All common operation that implies savepoint metadata handling are done
			// on the same place, in savepoint integration type.
			
			EditSavepointMetadataRequest editSavepointMetadataRequest = new EditSavepointMetadataRequest()
					.setOriginalSavepointMetadata(metadata)
					.setExtendedExpiredDate(extendedExpiredDate);
			SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(hvType);
			// Unlike updateBackupEncryptionInfo, a null returned here is passed on as it is.
			updatedMetadata = integration.editSavepointExpiredDateMetadata(editSavepointMetadataRequest, jobType);
		}
		catch(Exception e)
		{
			// Shouldn't append, but we don't want to prevent job execution because of exception
			alerter.error(e);
		}
		finally
		{
			// Runs on both the success path and the error path.
			alerter.resetLogPrefix();
		}
		return updatedMetadata;
	}

	public byte[] updateBackupEncryptionInfo(StatefulJob job, String metadata) {
		byte[] updatedMetadata = metadata.getBytes(StandardCharsets.UTF_8);
		try
		{
			EditSavepointMetadataRequest editSavepointMetadataRequest = new EditSavepointMetadataRequest()
					.setOriginalSavepointMetadata(metadata);
			// Encryption info is attached only for a BackupEncryptionJob whose info is non-null;
			// otherwise the request carries the original metadata alone.
			if (job instanceof BackupEncryptionJob && ((BackupEncryptionJob)job).getBackupEncryptionInfo() != null) {
				editSavepointMetadataRequest.setBackupEncryptionInfo(((BackupEncryptionJob)job).getBackupEncryptionInfo().copyForMetadata());
			}
			SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(hvType);
			byte[] editedMetadata = integration.editSavepointBackupEncryptionMetadata(editSavepointMetadataRequest, jobType);
			// A null from the integration keeps the original bytes.
			if (editedMetadata != null) {
				updatedMetadata = editedMetadata;
			}
		}
		catch (Exception e) {
			// Shouldn't append, but we don't want to prevent job execution because of exception
			// Everything is fine except, this savepoint won't have backup encryption information metadata
			alerter.error(e);
		}
		finally
		{
			alerter.resetLogPrefix();
		}
		return updatedMetadata;
	}
}
