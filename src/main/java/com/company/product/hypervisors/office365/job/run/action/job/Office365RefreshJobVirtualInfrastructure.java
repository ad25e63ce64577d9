/*
 * Runs as a job step that refreshes discovery data only for the items a job uses, then checks
 * Office 365 user licensing for the job's SharePoint sites. run gathers the distinct source items
 * of the job's objects and may skip the refresh when one was updated recently. It then calls the
 * discovery service with a stop listener tied to the run context and counts the licensed users
 * that the selected sites would add. Going over the allocation, or an expired or invalid
 * certificate at an error's root, raises an alarm and fails the step; other errors there are only
 * logged.
 */
package com.company.product.hypervisors.office365.job.run.action.job;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError322;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError357;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError359;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.RefreshSourceItemsRequest;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.ExtendedLicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageDetailsResponse;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes job's objects. We refresh what we need, not whole org
 */
@Component(Office365RefreshJobVirtualInfrastructure.BEAN_NAME)
@Scope("prototype")
public class Office365RefreshJobVirtualInfrastructure extends AbstractJobAction
    implements SupportsMainRun
{
    /**
     * Bean name
     */
    public static final String BEAN_NAME = "Office365RefreshJobVirtualInfrastructure";
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private LicensingService licensingService;

    /**
     * Age window for the skip test: an item updated 3 days ago gives 3 - 7 = 4 days ahead, which
     * is after now, so the refresh may be skipped; one updated 8 days ago gives 1 day past, so it
     * is refreshed.
     */
    private static final int DAYS_TO_FORCE_INFRASTRUCTURE_REFRESH = 7;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request)
    {
        try
        {
            final JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            Collection<SourceItem> sourceItems = collectUsedSourceItems(job);
            final StopListener stopListener = createStopListener(jobRunContext);
            // Skipping needs two things: the job service allows it, and at least one source item
            // is recent. With no source items, anyMatch is false and the refresh still runs.
            boolean skipInfrastructureRefresh = jobService.shouldSkipInfrastructureRefresh();

            if (skipInfrastructureRefresh)
            {
                // don't refresh if any source item was updated within DAYS_TO_FORCE_INFRASTRUCTURE_REFRESH days
                skipInfrastructureRefresh = sourceItems.stream()
                    .anyMatch(n -> n.getUpdated().plusDays(DAYS_TO_FORCE_INFRASTRUCTURE_REFRESH).isAfterNow());
            }

            try
            {
                // The stop listener lets the discovery refresh see a stop of the job run while the
                // refresh is in progress.
                if (!skipInfrastructureRefresh)
                {
                    hypervisorDiscoveryService.refresh(
                        new RefreshSourceItemsRequest(sourceItems, stopListener, job));
                }

                // The license check runs even when the refresh was skipped. Exceeding the
                // allocation fails the step with retry disabled, since retrying would not free
                // licenses.
                if (isExceedTotalAllocatedUsers(job))
                {
                    BrandingResolver brandingResolver = new BrandingResolver();
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError322(job, brandingResolver));
                    return RunJobActionResponse
                        .failed(
                            Lang.get(
                                "office365.services.jobrunner.job.action.refresh.source.item.insufficient.licenses"))
                        .setCanRetry(false);
                }
            }
            catch (Exception e)
            {
                // Certificate problems are often wrapped, so the root cause is tested instead of
                // the caught exception itself.
                Throwable rootCause = Utils.getRootCause(e);
                if (Office365Utils.isCertificateExpiredException(rootCause))
                {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError357(job));

                    // Unlike the license failure, certificate failures leave the retry flag
                    // untouched.
                    return RunJobActionResponse.failed(e);
                }
                else if (Office365Utils.isCertificateInvalidException(rootCause))
                {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError359(job));

                    return RunJobActionResponse.failed(e);
                }
                else
                {
                    // Any other refresh or license-check error is logged only. The run then goes
                    // on to report skipped, stopped or succeeded below.
                    alerter.error(e);
                }
            }

            if (skipInfrastructureRefresh)
            {
                // The skipped result wins over a stop request, because it is returned before the
                // stop state is read.
                return RunJobActionResponse.skipped();
            }

            return jobRunContext.isStopped()
                ? RunJobActionResponse.stopped()
                : RunJobActionResponse.succeeded();
        }
        catch (Throwable t)
        {
            // Anything thrown outside the inner try, such as while collecting source items, fails
            // the step with retry disabled.
            alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Compares the users already counted against the license with those the job's selected
     * SharePoint sites would add. Example: with 10 allocated and 8 used, three distinct site
     * members of which one is already used give 8 + 2 = 10, not over; three new members would give
     * 11 > 10.
     */
    private boolean isExceedTotalAllocatedUsers(Job job) throws Exception
    {
        Collection<SharePoint> sharePoints = collectSelectedSharePoints(job);
        // A job with no selected sites cannot add users, so the license lookup is skipped
        // entirely.
        if (sharePoints.isEmpty())
        {
            return false;
        }
        ExtendedLicenseInfoResponse extendedLicenseInfoResponse =
            licensingService.getExtendedLicenseInfo();
        Integer totalAllocatedOffice365UserUnits =
            (Integer) extendedLicenseInfoResponse.getLicenseProperties()
                .get(LicensingConstants.PROPERTY.OFFICE365_USER_COUNT);
        // When the license carries no Office 365 user count, there is no limit to check and the
        // job is allowed.
        if (totalAllocatedOffice365UserUnits == null)
        {
            return false;
        }
        ResourceUsageDetailsResponse resourceUsageDetailsResponse =
            licensingService.getResourceUsageDetails(null, null);
        Collection<String> usedOffice365Users =
            resourceUsageDetailsResponse.getUsedOffice365Users();

        // The set merges members across sites, so a member that two sites list with equal
        // identifiers is counted once.
        Set<LicensedUnitIdentifier> sharePointMembersInJob = new HashSet<>();
        int currentOffice365UserCount = usedOffice365Users.size();
        for (SharePoint sharePoint: sharePoints)
        {
            sharePointMembersInJob.addAll(sharePoint.getLicensedUnitIdentifiers());
        }

        for (LicensedUnitIdentifier member: sharePointMembersInJob)
        {
            // Members already in the used list are not counted again. Each new one raises the
            // count and is logged against the job.
            if (!usedOffice365Users.contains(member.toUuid()))
            {
                currentOffice365UserCount++;
                alerter.l7info(Options.prefixedBy(new Identifiable[]{job}),
                    "office365.services.jobrunner.job.action.refresh.source.new.member",
                    member.toUuid());
            }
        }

        return currentOffice365UserCount > totalAllocatedOffice365UserUnits;
    }

    /**
     * Collects union of all objects' used in the job
     *
     * @param initialJob job to be processed
     * @return collection of {@link SourceItem}. Collection doesn't contain duplicates
     */
    private Collection<SourceItem> collectUsedSourceItems(
        final Job initialJob) throws Exception
    {
        // The job is read through gr.reattach inside the closure, and its objects are walked
        // there, not on the instance passed in.
        return gr.readAndReturn(new ExecuteAndReturnClosure()
        {
            @Override
            public <T> T execute() throws Exception
            {
                Job job = gr.reattach(initialJob);
                Map<String, SourceItem> sourceItemMap = new HashMap<>();
                for (JobObject jo: job.getObjects())
                {
                    String sourceVid = jo.getSourceVid();
                    // Keying by source vid resolves each vid once and keeps the result free of
                    // duplicates. A vid that resolved to null is not stored, so a repeat of it is
                    // looked up again.
                    if (!sourceItemMap.containsKey(sourceVid))
                    {
                        SourceItem sourceItem = resolveSourceItem(sourceVid);

                        // Objects with an invalid vid, or whose item is not found, are left out of
                        // the refresh.
                        if (sourceItem != null)
                        {
                            sourceItemMap.put(sourceVid, sourceItem);
                        }
                    }
                }
                //noinspection unchecked
                return (T) sourceItemMap.values();
            }
        });
    }

    /**
     * Return a list of selected SharePoint sites in the job,
     * without duplicates for a sharepoint site with multiple components.
     * @param initialJob job to be processed
     * @return collection of selected SharePoint sites
     */
    private Collection<SharePoint> collectSelectedSharePoints(
        final Job initialJob) throws Exception
    {
        return gr.readAndReturn(new ExecuteAndReturnClosure()
        {
            @Override
            public <T> T execute() throws Exception
            {
                Job job = gr.reattach(initialJob);
                Map<String, SharePoint> sharePointMap = new HashMap<>();
                for (JobObject jo: job.getObjects())
                {
                    String sourceVid = jo.getSourceVid();
                    // Only job objects whose source vid is a site are searched for SharePoint
                    // component mappings.
                    if (InventoryTypeService.isSite(sourceVid))
                    {
                        for (ComponentMapping componentMapping : jo.getComponentMappings())
                        {
                            // Only normal mappings count. Each mapped site vid is loaded at most
                            // once even when several components point to it.
                            if (componentMapping.isNormal()
                                && !sharePointMap.containsKey(componentMapping.getSourceVid()))
                            {
                                SharePoint sharePoint = InventoryUtils.get(gr, componentMapping.getSourceVid());
                                // A mapped site missing from the inventory is skipped rather than
                                // failing the license check.
                                if (sharePoint == null)
                                {
                                    continue;
                                }
                                sharePointMap.put(componentMapping.getSourceVid(), sharePoint);
                            }
                        }
                    }
                }
                //noinspection unchecked
                return (T) sharePointMap.values();
            }
        });
    }

    /**
     * Resolves source item by vid
     *
     * @param sourceVid source item's vid
     * @return source item
     */
    private SourceItem resolveSourceItem(String sourceVid)
    {
        SourceItem sourceItem = null;
        // An invalid vid returns null without touching the inventory.
        if (ValidationUtils.isValidVid(sourceVid))
        {
            sourceItem = InventoryUtils.get(gr, sourceVid);
        }

        return sourceItem;
    }

    /**
     * @param jobRunContext job run context
     * @return StopListener object to fail refresh if someone stop the job run
     */
    private StopListener createStopListener(final JobRunContext jobRunContext)
    {
        // The listener reads the run context each time it is asked, so a stop issued after it was
        // created is still seen.
        return new DefaultStopListener()
        {
            @Override
            public boolean isStopped()
            {
                return jobRunContext.isStopped();
            }
        };
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext)
    {
        // The step reports a fixed weight of one whatever the run context holds.
        return 1;
    }
}
