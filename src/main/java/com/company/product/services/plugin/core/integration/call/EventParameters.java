package com.company.product.services.plugin.core.integration.call;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * What the product knows about the job run a plugin notification comes from; an integration turns the
 * notification into a product event with it.
 */
public interface EventParameters {

	EventConstants.ACTIVITY getJobActivity();

	TransporterHost getSourceTransporter();

	TransporterHost getTargetTransporter();

	Job getJob();

	SourceObject getSourceObject();

	JobExecution getJobExecution();

	String getSourceVid();

	String getTargetVid();

	String getTargetCurrentName();

	String getTargetName();

	String getResolvedTargetName();

	String getTargetStorageVid();

	String getSourceStorageVid();

	String getTargetLuVid();

	HvType getHvType();

	JobEventRestriction getJobEventRestriction();
}
