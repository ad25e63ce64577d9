/*
 * Exposes Exchange item-level recovery as remoting endpoints, each guarded by the same permission.
 * Most methods first check that sid and operationId are not empty, then delegate to
 * ExchangeService, RtsItemRecoveryService or RtsUtils. Any Throwable from the delegated work is
 * wrapped in ExchangeRecoveryException. The sid ties calls to an existing session on
 * rtsItemRecoveryService: list expects it to be an agent session, while getExtendedInfoResult
 * expects a virtual-mount session. getExtendedInfoResult, getOperationStatus and remove all act on
 * an operation that is looked up by id within that session.
 */
package com.company.product.services.rts.exchange.facade;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.Calendar;
import com.company.product.api.plugin.features.olr.exchange.model.Contact;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.mssql.FolderDto;
import com.company.product.api.services.recovery.exchange.ExchangeRecoveryException;
import com.company.product.api.services.recovery.exchange.ExchangeRecoveryManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.exchange.core.ExchangeService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ExchangeRecoveryManagement.class)
public class ExchangeRecoveryFacade implements ExchangeRecoveryManagement
{
    /**
     * Used only by getExtendedInfoResult, to turn an item's extended info into the DTO returned to
     * the caller.
     */
    @Autowired
    private ItemDtoFactory itemDtoFactory;

    @Autowired
    private ExchangeService exchangeService;

    /**
     * Supplies session contexts, per-session name resolvers, database listing and operation
     * removal.
     */
    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public String recover( ExchangeRecoveryRequest request ) throws ExchangeRecoveryException
    {
        // Catching Throwable means callers see every failure, runtime errors included, as
        // ExchangeRecoveryException with the original as its cause.
        try
        {
            return exchangeService.recover( request );
        }
        catch( Throwable th )
        {
            throw new ExchangeRecoveryException( th );
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public void clearTempRecoveringData( String sid )
    {
        // An empty sid is rejected before delegating; unlike most methods here, no try block wraps
        // a failure from the service.
        ValidationUtils.assertNotEmpty( sid, "common.error.empty.value", "sid" );
        exchangeService.clearTempRecoveringData( sid );
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public List<FolderDto> list( String sid, String database ) throws ExchangeRecoveryException
    {
        ValidationUtils.assertNotEmpty( sid, "common.error.empty.value", "sid" );

        try
        {
            final List<Folder> folders;
            // The cast requires the session to be an agent session; any other context type throws
            // ClassCastException, which the catch below wraps.
            AgentSessionContext context = (AgentSessionContext) rtsItemRecoveryService.getSessionContext( sid );
            // With no database given, the session's databases are listed; with one given, the
            // target mailboxes inside that database are listed instead.
            if( StringUtils.isEmpty( database ) )
                folders = rtsItemRecoveryService.listDatabases( context, null, Folder.class );
            else
                folders = exchangeService.getTargetMailboxes( context, database );

            // Only uuid and name are copied into each FolderDto, in the same order as the source
            // list.
            return folders.stream().map( n -> {
                final FolderDto folderDto = new FolderDto();
                folderDto.setUuid( n.getUuid() );
                folderDto.setName( n.getName() );
                return folderDto;
            } ).collect( Collectors.toList() );
        }
        catch( Throwable th )
        {
            throw new ExchangeRecoveryException( th );
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public String getExtendedInfo( String sid, String path ) throws ExchangeRecoveryException
    {
        ValidationUtils.assertNotEmpty( sid, "common.error.empty.value", "sid" );
        ValidationUtils.assertNotEmpty( path, "common.error.empty.value", "path" );

        try
        {
            // Leading separators are collapsed first, so "///Inbox" reaches the converter as
            // "/Inbox".
            path = refinePath( path );
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver( sid );
            // The resolver comes from the session, so the same input path can convert differently
            // from one session to another.
            path = RtsUtils.convertPath( path, resolver, false );
            return exchangeService.getExtendedInfo( sid, path );
        }
        catch( Throwable th )
        {
            throw new ExchangeRecoveryException( th );
        }
    }

    // Reduces a leading run of separators so the path starts with a single "/"
    private String refinePath( String path )
    {
        if( Objects.nonNull( path ) )
        {
            final String doublePathSeparatorFlr = "//";
            // Drops one character per pass while the path starts with "//": "///a" becomes "//a"
            // and then "/a", where the loop stops. "/a" and "a//b" are left unchanged, and a null
            // path is returned as is.
            while( path.indexOf( doublePathSeparatorFlr ) == 0 )
                path = path.substring( 1 );
        }
        return path;
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public OlrGetExtendedInfoResultDto getExtendedInfoResult( String sid, String operationId ) throws ExchangeRecoveryException
    {
        ValidationUtils.assertNotEmpty( sid, "common.error.empty.value", "sid" );
        ValidationUtils.assertNotEmpty( operationId, "common.error.empty.value", "operationId" );

        try
        {
            // Unlike list, this method requires a virtual-mount session; a different context type
            // fails the cast and is wrapped below.
            VirtualMountSessionContext context = (VirtualMountSessionContext) rtsItemRecoveryService.getSessionContext( sid );
            // If no operation is stored under this id, operation is null and the next line throws
            // NullPointerException, which the catch wraps.
            ItemRecoveryOperation operation = context.getOperations().get( operationId );
            Result result = operation.getResult();
            // These checks throw inside the try block, so the catch below wraps each one in a
            // further ExchangeRecoveryException.
            if( !( result instanceof FlrSessionListResult ) )
                throw new ExchangeRecoveryException( Lang.get( "services.olr.wrong.operation.result.type" ) );

            RestorableItem[] objects = ( (FlrSessionListResult) result ).getObjects();
            if( objects.length == 0 )
                throw new ExchangeRecoveryException( Lang.get( "services.olr.empty.operation.result" ) );

            // Only the first item of the listed result is inspected; any further items are
            // ignored.
            RestorableItem object = objects[0];
            final ApplicationItemExtendedInfo extendedInfo;
            // Classes are compared exactly, so a subclass of Email, Contact or Calendar does not
            // match here and ends in the wrong-path error.
            if( object.getClass() == Email.class )
                extendedInfo = ( (Email) object ).getInfo();
            else if( object.getClass() == Contact.class )
                extendedInfo = ( (Contact) object ).getInfo();
            else if( object.getClass() == Calendar.class )
                extendedInfo = ( (Calendar) object ).getInfo();
            else
                throw new ExchangeRecoveryException( Lang.get( "services.olr.wrong.path" ) );

            OlrExtendedInfoDto infoDto = itemDtoFactory.createExtendedInfo( extendedInfo );
            return new OlrGetExtendedInfoResultDto( infoDto );
        }
        catch( Throwable th )
        {
            throw new ExchangeRecoveryException( th );
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public OperationStatusDto getOperationStatus( String sid, String operationId ) throws ExchangeRecoveryException
    {
        ValidationUtils.assertNotEmpty( sid, "common.error.empty.value", "sid" );
        ValidationUtils.assertNotEmpty( operationId, "common.error.empty.value", "operationId" );

        try
        {
            // The status lookup is left to RtsUtils, using the same service and the same ids.
            return RtsUtils.getOperationState( rtsItemRecoveryService, sid, operationId );
        }
        catch( Throwable th )
        {
            throw new ExchangeRecoveryException( th );
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public void remove( String sid, String operationId ) throws ExchangeRecoveryException
    {
        ValidationUtils.assertNotEmpty( sid, "common.error.empty.value", "sid" );
        ValidationUtils.assertNotEmpty( operationId, "common.error.empty.value", "operationId" );

        try
        {
            // Removes the operation from the session by id; whether an unknown id fails depends on
            // the service, and any failure is wrapped.
            rtsItemRecoveryService.removeOperation( sid, operationId );
        }
        catch( Throwable th )
        {
            throw new ExchangeRecoveryException( th );
        }
    }

    @Override
    @RemotingApiMethod(skipResponseWrite = true, killFile = true)
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public File download( DownloadRequest downloadRequest ) throws ItemRecoveryManagementException
    {
        // The range 1 to 1 means the request must carry exactly one path; zero or several paths
        // are rejected before download.
        ValidationUtils.assertInRange( downloadRequest.getPaths(), 1, 1, "common.error.not.in.valid.range", "downloadRequest.paths" );
        // No try block is used here, so an ItemRecoveryManagementException from the service
        // reaches the caller directly.
        return exchangeService.download( downloadRequest );
    }
}
