/*
 * Supplies the listener for Microsoft 365 job runs by reusing PhysicalJobPluginEventListener
 * wholesale and changing only the platform type it reports.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.dataCopy;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobPluginEventListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

/**
 * Turns the notifications the Microsoft 365 plugin raises during a job run into product events, through the plugin event
 * integration of Microsoft 365; otherwise as the physical machine plugin's listener.
 */
public class Office365JobPluginEventListener extends PhysicalJobPluginEventListener {

    /**
     * Takes the parent's twelve arguments and forwards them unchanged and in the same order; the
     * source and target transporters and storage vids are whatever the caller resolved for this
     * run.
     */
    public Office365JobPluginEventListener(EventConstants.SOURCE source, EventConstants.ACTIVITY activity,
            IntegrationLocatorService integrationLocatorService, Alerter alerter, AccountInfo accountInfo, Job job,
            JobExecution jobExecution, SourceObject sourceObject, TransporterHost sourceTransporter,
            TransporterHost targetTransporter, String sourceStorageVid, String targetStorageVid) {
        super(source, activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, sourceObject,
                sourceTransporter, targetTransporter, sourceStorageVid, targetStorageVid);
    }

    @Override
    public HvType getHvType() {
        // Overriding this is the only change to inherited behaviour, so any inherited code that
        // consults getHvType() sees OFFICE365.
        return HvType.OFFICE365;
    }
}
