/*
 * Builds the overview report of all job runs and mails it to a recipient list. run logs the
 * request, and the recipient list is checked before anything else; in multitenancy mode on the
 * master tenant, one report set is made for each enabled, reachable tenant, and otherwise one set
 * is made for the current tenant. Each set holds one report per requested output type, made
 * locally by CreateJobReportOperation or by a remote createOverviewReport call, and is sent with
 * sendReports from the base class. On failure the set's files are deleted and a
 * CannotCreateGroupReportEvent warning is raised before a ReportingServiceException reaches the
 * caller.
 */
package com.company.product.services.reporting.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.reporting.ReportingManagement;
import com.company.product.api.services.reporting.call.CreateOverviewReportResponseDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.core.call.InvokeMethodSyncRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.call.CreateJobRunReportRequest;
import com.company.product.services.reporting.core.events.CannotCreateGroupReportEvent;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CreateAndSendGroupRunReportOperation
    extends AbstractSendReportOperation
{
    private final MultitenancyInfoService multitenancyInfoService;

    private final CreateJobReportOperation createJobReportOperation;

    private final MspPreLoadService mspPreLoadService;

    public CreateAndSendGroupRunReportOperation( @Qualifier( "AlerterMain" ) Alerter alerter,
                                                 MessageNotificationService messageNotificationService,
                                                 MultitenancyInfoService multitenancyInfoService,
                                                 CreateJobReportOperation createJobReportOperation,
                                                 MspPreLoadService mspPreLoadService )
    {
        super( alerter, messageNotificationService );
        this.multitenancyInfoService = multitenancyInfoService;
        this.createJobReportOperation = createJobReportOperation;
        this.mspPreLoadService = mspPreLoadService;
    }

    /**
     * Logs the zone, output types and recipients before any validation, so a request with an empty
     * recipient list is still logged.
     */
    public void run( String recipientList, DateTimeZone clientZone, List<OUTPUT_TYPE> outputTypes )
        throws ReportingServiceException
    {
        alerter.l7info( "service.reporting.job.create.send.job.group.report.request", clientZone,
                        CollectionUtils.toString( outputTypes ), recipientList );
        createAndSendGroupRunReport( recipientList, clientZone, outputTypes );
    }

    private void createAndSendGroupRunReport( String recipientList, DateTimeZone clientZone,
                                              List<OUTPUT_TYPE> outputTypes )
        throws ReportingServiceException
    {
        // Checked before any report is built, so no files are created when there is nobody to send
        // them to.
        if ( recipientList == null || recipientList.isEmpty() )
        {
            throw new ReportingServiceException( Lang.get( "service.reporting.no.recipient.list" ) );
        }

        // The localized group name only labels the failure event.
        String groupName = Lang.get( "service.reporting.overview.group.name" );

        // Per-tenant sending needs both multitenancy mode and the master tenant; a non-master
        // tenant in multitenancy mode gets only its own report.
        if ( MultitenancyInfoService.isMultitenancyModeEnabled() && isMasterTenant() )
        {
            createAndSendForEachTenant( recipientList, clientZone, outputTypes, groupName );
        }
        else
        {
            createAndSendForCurrentTenant( recipientList, clientZone, outputTypes, groupName );
        }
    }

    private void createAndSendForCurrentTenant( String recipientList, DateTimeZone clientZone,
                                                List<OUTPUT_TYPE> outputTypes, String groupName )
        throws ReportingServiceException
    {
        // Declared outside the try so the catch can delete the files of every report made before
        // the failure.
        List<GeneratedReport> reports = new ArrayList<GeneratedReport>();
        String lastRunStatus = null;
        int jobCount = 0;
        try
        {
            for ( OUTPUT_TYPE outputType : outputTypes )
            {
                CreateJobRunReportRequest request =
                    new CreateJobRunReportRequest().setClientZone( clientZone ).setOutputType( outputType ).
                        setDisableHtmlInTitle( true );
                CreateJobReportResponse response = createJobReportOperation.run( request );
                reports.add( response.getReport() );
                // Summary values come from the first response that supplies them. With output
                // types [PDF, CSV] where the PDF response has job count 0 and the CSV one has 5,
                // the title shows 5; a count of 0 or a null status remains only if every response
                // gives it.
                if ( lastRunStatus == null )
                {
                    lastRunStatus = response.getLastRunStatus();
                }
                if ( jobCount == 0 )
                {
                    jobCount = response.getJobCount();
                }
            }

            String hostname = getHostname();
            String hostIp = getHostIp();
            // The single-tenant title carries both hostname and IP, unlike the per-tenant title,
            // which shows one of them.
            String title =
                Lang.get( "service.reporting.all.report.title.single.tenant", hostname, hostIp, jobCount, lastRunStatus );

            // On success, sendReports removes the HTML files; the other output files are not
            // deleted by this operation.
            sendReports( recipientList, title, reports );
        }
        catch ( ReportingServiceException e )
        {
            for ( GeneratedReport report : reports )
            {
                deleteAllFiles( report );
            }

            CannotCreateGroupReportEvent event = new CannotCreateGroupReportEvent( groupName, Utils.getDescription( e ) );
            alerter.eventWarning( EventConstants.SOURCE.REPORTING, event );
            throw new ReportingServiceException( e );
        }
    }

    private void createAndSendForEachTenant( String recipientList, DateTimeZone clientZone,
                                             List<OUTPUT_TYPE> outputTypes, String groupName )
        throws ReportingServiceException
    {
        // Tenants are visited in the map's iteration order, and each tenant's reports are built
        // and sent separately.
        final Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalAndRemoteTenants();
        Throwable failure = null;
        for ( final TenantInfo ti : enabledTenants.values() )
        {
            // Disabled tenants, and remote tenants without a live connection, are skipped
            // silently, with no event and no recorded failure.
            if ( isTenantDisabled( ti.getIdentifier() ) )
            {
                continue;
            }

            if ( ti.isRemoteTenant() && !mspPreLoadService.isConnected( ti.getIdentifier() ) )
            {
                continue;
            }

            // Fresh for each tenant, so a failure deletes only that tenant's files.
            List<GeneratedReport> reports = new ArrayList<GeneratedReport>();
            String title = null;
            try
            {
                for ( final OUTPUT_TYPE outputType : outputTypes )
                {
                    // runAs executes the closure as the tenant with this identifier, so the local
                    // branch builds the report in that tenant's context.
                    CreateJobReportResponse response = (CreateJobReportResponse) new RunAsClosure()
                    {
                        @Override
                        public <T> T execute()
                            throws Exception
                        {
                            // Remote tenants are asked through mspPreLoadService to run
                            // ReportingManagement.createOverviewReport. Joda's getOffset(null)
                            // gives the zone's offset at the current instant, so the remote side
                            // receives a fixed offset rather than the zone, along with the output
                            // type converted to the API export type.
                            if ( ti.isRemoteTenant() )
                            {
                                InvokeMethodSyncRequest<?, ?> request =
                                    new InvokeMethodSyncRequest<>().setAction( ReportingManagement.class.getSimpleName() ).
                                        setMethodName( "createOverviewReport" ).
                                        setTenantUuid( ti.getIdentifier() ).
                                        setParameters( clientZone.getOffset( null ),
                                                       DtoHelperService.convertTo( ApiConstants.EXPORT_TYPE.class, outputType ) );
                                // The remote DTO carries the report file and an optional HTML
                                // file, which toGeneratedReport combines into the same response
                                // shape the local branch returns.
                                CreateOverviewReportResponseDto dto =
                                    (CreateOverviewReportResponseDto) mspPreLoadService.invokeMethodSync( request );
                                return (T) new CreateJobReportResponse( toGeneratedReport( outputType, dto.getReport(), dto.getHtmlReport() ),
                                                                        dto.getLastRunStatus(),
                                                                        dto.getJobCount() );
                            }
                            else
                            {
                                CreateJobRunReportRequest request =
                                    new CreateJobRunReportRequest().setClientZone( clientZone ).
                                        setOutputType( outputType ).setDisableHtmlInTitle( true );
                                return (T) createJobReportOperation.run( request );
                            }

                        }
                    }.runAs( ti.getIdentifier() );
                    // The title is built once per tenant from the first output type's response,
                    // even when its job count is 0 or its status is null, unlike the single-tenant
                    // path.
                    if ( title == null )
                    {

                        String hostnameOrIp = getHostname();
                        // Falls back to the IP when the hostname helper returned "N/A".
                        if ( "N/A".equals( hostnameOrIp ) )
                        {
                            hostnameOrIp = getHostIp();
                        }

                        title =
                            Lang.get( "service.reporting.all.report.title.multi.tenant", hostnameOrIp, ti.getName(),
                                      response.getJobCount(), response.getLastRunStatus() );
                    }

                    reports.add( response.getReport() );
                }

                // Each tenant gets its own notification, so the recipient list receives one
                // message per reporting tenant.
                sendReports( recipientList, title, reports );
            }
            catch ( Throwable e )
            {
                // A failure for one tenant deletes that tenant's files and raises the event; the
                // other tenants still get their reports, and the first failure is thrown after.
                for ( GeneratedReport report : reports )
                {
                    deleteAllFiles( report );
                }

                CannotCreateGroupReportEvent event =
                    new CannotCreateGroupReportEvent( groupName, Utils.getDescription( e ) );
                alerter.eventWarning( EventConstants.SOURCE.REPORTING, event );
                if ( failure == null )
                {
                    failure = e;
                }
            }
        }
        // Only the first failure is rethrown, wrapped; failures of later tenants appear only as
        // warning events.
        if ( failure != null )
        {
            throw new ReportingServiceException( failure );
        }
    }

    /**
     * Overridable instance wrappers around the static MultitenancyInfoService checks.
     */
    protected boolean isMultiTenancyModeEnabled()
    {
        return MultitenancyInfoService.isMultitenancyModeEnabled();
    }

    protected boolean isMasterTenant()
    {
        return MultitenancyInfoService.isMasterTenant();
    }

    protected boolean isTenantDisabled( String identifier )
    {
        // A tenant counts as disabled whenever isEnabled returns false for its identifier.
        return !MultitenancyInfoService.isEnabled( identifier );
    }
}
