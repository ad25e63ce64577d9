/*
 * Turns the notifications the physical machine plugin raises during a job run into product events
 * and posts them. Each create or post call looks up the plugin event integration for the physical
 * hypervisor type. It passes this object to that integration twice, as the listener and as the
 * event parameters, so the integration reads the run's job, job object, transporters and storage
 * vids back through the getters. It also remembers the last non-empty notification id it was asked
 * to create.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.listener;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

/**
 * Turns the notifications the physical machine plugin raises during a job run into product
 * events, through the plugin event integration of physical machines, with the run's job, job
 * object, transporters and repository as event parameters.
 */
public class PhysicalJobPluginEventListener implements PluginEventListener, EventParameters {

    /**
     * Event source set on every posted event; create does not use it.
     */
    private final EventConstants.SOURCE source;
    private final EventConstants.ACTIVITY activity;
    private final IntegrationLocatorService integrationLocatorService;
    private final Alerter alerter;
    private final AccountInfo accountInfo;
    private final Job job;
    private final JobExecution jobExecution;
    private final SourceObject sourceObject;
    private final TransporterHost sourceTransporter;
    private final TransporterHost targetTransporter;
    /**
     * Storage vids given for the run: the target one, when non-null, takes precedence over the job
     * object's, and the source one has no fallback.
     */
    private final String sourceStorageVid;
    private final String targetStorageVid;
    /**
     * Volatile, so a reader on another thread sees the latest id written by create.
     */
    private volatile NotificationService.ID lastErrorId;

    public PhysicalJobPluginEventListener(EventConstants.SOURCE source, EventConstants.ACTIVITY activity,
            IntegrationLocatorService integrationLocatorService, Alerter alerter, AccountInfo accountInfo, Job job,
            JobExecution jobExecution, SourceObject sourceObject, TransporterHost sourceTransporter,
            TransporterHost targetTransporter, String sourceStorageVid, String targetStorageVid) {
        this.source = source;
        this.activity = activity;
        this.integrationLocatorService = integrationLocatorService;
        this.alerter = alerter;
        this.accountInfo = accountInfo;
        this.job = job;
        this.jobExecution = jobExecution;
        this.sourceObject = sourceObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
        this.sourceStorageVid = sourceStorageVid;
        this.targetStorageVid = targetStorageVid;
    }

    /**
     * Looked up on every call instead of being kept, and keyed by getHvType, which always gives
     * the physical entry; null when no integration is registered for it.
     */
    private AbstractPluginEventIntegration integration() {
        return integrationLocatorService.getIntegrations(AbstractPluginEventIntegration.class).get(getHvType());
    }

    @Override
    public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
        // Same as the full form, with no exception attached.
        return create(id, null, hints);
    }

    @Override
    public PluginEventHolder create(NotificationService.ID id, Exception exception, Hint... hints) {
        // An empty id leaves the previous one in place: creating X and then empty still reports X.
        if (id != NotificationService.ID.empty) {
            lastErrorId = id;
        }
        AbstractPluginEventIntegration integration = integration();
        // With no integration, the id is logged as an invalid event and the caller gets null
        // instead of a holder.
        if (integration == null) {
            alerter.l7error("services.plugin.invalid.event.created", String.valueOf(id));
            return null;
        }
        // The integration builds the event from the id, hints and optional exception, and reads
        // the job details through this object.
        return integration.createEvent(new CreateEventRequest()
                .setId(id)
                .setHints(hints)
                .setException(exception)
                .setAccountInfo(accountInfo)
                .setPluginEventListener(this)
                .setAlerter(alerter)
                .setEventParameters(this));
    }

    @Override
    public void post(PluginEventHolder holder) {
        AbstractPluginEventIntegration integration = integration();
        // With no integration, the holder is not posted and only an error is logged.
        if (integration == null) {
            alerter.l7error("services.plugin.invalid.event.posted");
            return;
        }
        // The source is passed on here and nowhere else.
        integration.post(new PostEventRequest()
                .setHolder(holder)
                .setSource(source)
                .setAlerter(alerter)
                .setAccountInfo(accountInfo)
                .setEventParameters(this));
    }

    /**
     * The last error notification the plugin raised through this listener, or null.
     */
    public NotificationService.ID getLastErrorId() {
        return lastErrorId;
    }

    @Override
    public EventConstants.ACTIVITY getJobActivity() {
        return activity;
    }

    @Override
    public TransporterHost getSourceTransporter() {
        return sourceTransporter;
    }

    @Override
    public TransporterHost getTargetTransporter() {
        return targetTransporter;
    }

    @Override
    public Job getJob() {
        return job;
    }

    @Override
    public SourceObject getSourceObject() {
        return sourceObject;
    }

    @Override
    public JobExecution getJobExecution() {
        return jobExecution;
    }

    @Override
    public String getSourceVid() {
        // These job-object getters return null when the listener was built without a job object.
        return sourceObject == null ? null : sourceObject.getSourceVid();
    }

    @Override
    public String getTargetVid() {
        return sourceObject == null ? null : sourceObject.getTargetVid();
    }

    @Override
    public String getTargetCurrentName() {
        return sourceObject == null ? null : sourceObject.getTargetCurrentName();
    }

    @Override
    public String getTargetName() {
        return sourceObject == null ? null : sourceObject.getTargetName();
    }

    /**
     * The name the target has now, else the one it is to get.
     */
    @Override
    public String getResolvedTargetName() {
        String current = getTargetCurrentName();
        return current != null ? current : getTargetName();
    }

    @Override
    public String getTargetStorageVid() {
        // E.g. if the listener was built with a null target storage vid and the job object holds
        // one, the job object's vid is returned.
        if (targetStorageVid != null) {
            return targetStorageVid;
        }
        return sourceObject == null ? null : sourceObject.getTargetStorageVid();
    }

    @Override
    public String getSourceStorageVid() {
        return sourceStorageVid;
    }

    @Override
    public String getTargetLuVid() {
        return sourceObject == null ? null : sourceObject.getTargetLuVid();
    }

    @Override
    public HvType getHvType() {
        // A constant, so integration() always looks up the same entry.
        return HvType.PHYSICAL;
    }

    @Override
    public JobEventRestriction getJobEventRestriction() {
        // No restriction object is supplied; the result is always null.
        return null;
    }
}
