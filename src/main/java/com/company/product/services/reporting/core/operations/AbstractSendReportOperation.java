/*
 * Mails generated report files and then removes their HTML copies. A GeneratedReport maps each
 * output type to a file; the send methods read the HTML file, if there is one, as the message
 * body, attach every other file by absolute path, and hand both to the notification service.
 * Subclasses build reports with toGeneratedReport, send them, and call deleteAllFiles to clear
 * leftover files after a failure. Every failure during sending reaches the caller as a
 * ReportingServiceException, and the HTML files are deleted whether or not the send worked.
 */
package com.company.product.services.reporting.core.operations;

import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Qualifier;

@RequiredArgsConstructor
public abstract class AbstractSendReportOperation
{

    @Qualifier( "AlerterMain" )
    protected final Alerter alerter;

    protected final MessageNotificationService messageNotificationService;

    public void sendReport( String recipientList, String title, GeneratedReport report )
        throws ReportingServiceException
    {
        try
        {
            String message = null;
            // Keyed by absolute path, so two entries pointing at the same file collapse into one
            // attachment.
            Map<String, Boolean> attachments = new HashMap<String, Boolean>();
            Map<OUTPUT_TYPE, File> files = report.getTargetFiles();

            for ( OUTPUT_TYPE type : files.keySet() )
            {
                if ( type == OUTPUT_TYPE.HTML )
                {
                    message = FileUtils.readFileToString( files.get( type ), StandardCharsets.UTF_8 );
                }
                else
                {
                    attachments.put( files.get( type ).getAbsolutePath(), true );
                }
            }

            // A report with attachments but no HTML still gets a localized stock description as
            // its body; with neither, the message stays null and is sent that way.
            if ( message == null && !attachments.isEmpty() )
            {
                message = Lang.get( "service.reporting.all.report.description" );
            }

            // A false return becomes an exception here, which the catch below then wraps again
            // like any other failure.
            if ( !messageNotificationService.sendNotification( title, message, recipientList, attachments, true ) )
            {
                throw new ReportingServiceException( Lang.get( "service.reporting.cannot.send" ) );
            }
        }
        catch ( Throwable t )
        {
            throw new ReportingServiceException( t );
        }
        finally
        {
            // Only the HTML file is removed; the attached files stay on disk for the caller to
            // handle.
            deleteHtmlFile( report );
        }
    }

    public void sendReports( String recipientList, String title, List<GeneratedReport> reports )
        throws ReportingServiceException
    {
        try
        {
            String message = null;
            Map<String, Boolean> attachments = new HashMap<String, Boolean>();

            // Each HTML file overwrites message, so the body is the HTML of the last report in
            // list order that has one. For reports [A(PDF, HTML), B(CSV, HTML)], the body is B's
            // HTML and both the PDF and the CSV are attached.
            for ( GeneratedReport report : reports )
            {
                Map<OUTPUT_TYPE, File> files = report.getTargetFiles();

                for ( OUTPUT_TYPE type : files.keySet() )
                {
                    if ( type == OUTPUT_TYPE.HTML )
                    {
                        message = FileUtils.readFileToString( files.get( type ), StandardCharsets.UTF_8 );
                    }
                    else
                    {
                        attachments.put( files.get( type ).getAbsolutePath(), true );
                    }
                }
            }

            if ( message == null && !attachments.isEmpty() )
            {
                message = Lang.get( "service.reporting.all.report.description" );
            }

            if ( !messageNotificationService.sendNotification( title, message, recipientList, attachments, true ) )
            {
                throw new ReportingServiceException( Lang.get( "service.reporting.cannot.send" ) );
            }
        }
        catch ( Throwable t )
        {
            throw new ReportingServiceException( t );
        }
        finally
        {
            // Runs for every report even when sending failed, so no HTML file from the batch is
            // left behind.
            for ( GeneratedReport report : reports )
            {
                deleteHtmlFile( report );
            }
        }
    }

    protected void deleteHtmlFile( GeneratedReport report )
    {
        if ( report != null )
        {
            // A report without an HTML entry yields null here, which deleteQuietly ignores.
            File htmlFile = report.getTargetFiles().get( OUTPUT_TYPE.HTML );
            FileUtils.deleteQuietly( htmlFile );
        }
    }

    protected void deleteAllFiles( GeneratedReport report )
    {
        if ( report != null )
        {
            for ( File file : report.getTargetFiles().values() )
            {
                FileUtils.deleteQuietly( file );
            }
        }
    }

    protected GeneratedReport toGeneratedReport( OUTPUT_TYPE outputType, File report, File htmlReport )
    {
        // For outputType PDF with a non-null htmlReport, the map holds PDF to report and HTML to
        // htmlReport; if outputType is HTML itself, the put replaces report with htmlReport.
        Map<OUTPUT_TYPE, File> map = CollectionUtils.map( outputType, report );
        if ( htmlReport != null )
        {
            map.put( OUTPUT_TYPE.HTML, htmlReport );
        }
        return new GeneratedReport( map );
    }

    protected String getHostIp()
    {
        // Both host helpers pass their value through prettyEmpty; the group report operation
        // compares the hostname with "N/A" to fall back to the IP.
        return RenderingUtils.prettyEmpty( NetUtils.getLocalIp().getIp() );
    }

    protected String getHostname()
    {
        return RenderingUtils.prettyEmpty( NetUtils.getHostname() );
    }

}
