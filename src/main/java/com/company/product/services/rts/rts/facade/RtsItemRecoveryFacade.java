/*
 * Serves the remote item recovery API by turning each call into a request to one of several
 * session services, chosen by the type of the session context registered under the caller's
 * session uuid. createSession opens one of two things: a virtual mount session inside a new agent
 * session on a transporter's machine, or a session on the backup itself (file share, physical
 * file-level or generic). It returns the uuids the client passes afterwards. Later calls look the
 * context up through context(sessionUuid), convert paths through the context's resolver and
 * dispatch. File and SQL recoveries through a mount are readdressed to its agent session, and
 * getOperationStatus and closeSession map a mount to its agent as well. Most methods wrap any
 * failure into ItemRecoveryManagementException.
 */
package com.company.product.services.rts.rts.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.SearchResult;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.ItemRecoveryManagement;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.CommonRecoveryRequest;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.msad.call.MsAdRecoveryRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.activity.core.integration.recovery.model.ActivityRecovery;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryService;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.FlrSessionCloseOperation;
import com.company.product.services.flr.core.operations.ListOperation;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.i18n.Lang;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.util.DownloadUtils;
import com.company.product.services.rts.msad.core.MsAdItemRecoveryService;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;
import com.company.product.services.rts.filelevel.core.operations.FileLevelSessionCloseOperation;
import com.company.product.services.rts.filelevel.core.operations.FileLevelSessionOpenOperation;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;
import com.company.product.services.rts.mssql.core.SqlRecoveryService;
import com.company.product.services.rts.nas.core.operations.NasSessionCloseOperation;
import com.company.product.services.rts.nas.core.operations.NasSessionOpenOperation;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.FileLevelRecoveryOperation;
import com.company.product.services.rts.rts.core.operations.NasRecoveryOperation;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.LocaleUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remote facade of item recovery from a recovery point. Without a transporter the session is opened
 * on the backup (browse, search, download, forward); with one, the recovery point is mounted on the
 * transporter's machine through an agent session (browse, search, download, recovery of files and of
 * Microsoft SQL Server data). The calls take the session the create call answered; Active Directory
 * objects are browsed and recovered in it as well. Each call goes to the item recovery services.
 */
@Service
@RemotingApiAction(ItemRecoveryManagement.class)
public class RtsItemRecoveryFacade implements ItemRecoveryManagement {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ItemDtoFactory itemDtoFactory;

    @Autowired
    private ItemRecoveryService itemRecoveryService;

    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;

    @Autowired
    private MsAdItemRecoveryService msAdItemRecoveryService;

    @Autowired
    private SqlRecoveryService sqlRecoveryService;

    /**
     * Used only by list, for sessions that are not virtual mounts.
     */
    @Autowired
    private ListOperation listOperation;

    /**
     * closeSession picks this or the NAS or file-level close operation by context type when the
     * context is not a mount.
     */
    @Autowired
    private FlrSessionCloseOperation flrSessionCloseOperation;

    /**
     * Open operations used by createSession for NAS backups and for physical file-level backups.
     */
    @Autowired
    private NasSessionOpenOperation nasSessionOpenOperation;

    @Autowired
    private NasSessionCloseOperation nasSessionCloseOperation;

    @Autowired
    private FileLevelSessionCloseOperation fileLevelSessionCloseOperation;

    @Autowired
    private FileLevelSessionOpenOperation fileLevelSessionOpenOperation;

    /**
     * Recovery operations used by recover for NAS and file-level sessions.
     */
    @Autowired
    private NasRecoveryOperation nasRecoveryOperation;

    @Autowired
    private FileLevelRecoveryOperation fileLevelRecoveryOperation;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public FlrCreateResultDto createSession(CreateRequestDto request) throws ItemRecoveryManagementException {
        try {
            // The lambda cannot assign locals, so the lookups come back through this array: [0]
            // the backup item, [1] the transporter, or null when no transporter vid was sent.
            Object[] found = new Object[2];
            gr.read(() -> {
                found[0] = InventoryUtils.getExisting(gr, request.getItemVid());
                found[1] = request.getTransporterVid() == null ? null : InventoryUtils.getExisting(gr, request.getTransporterVid());
            });
            // The item vid must resolve to a BackupObject; anything else fails the cast and leaves
            // as ItemRecoveryManagementException.
            BackupObject backup = (BackupObject) found[0];
            String userSessionId = AuthenticationInfoService.getUserSessionId();
            OpenResponse opened;
            String agentSession = null;
            // Only a vid that resolves to a TransporterHost selects the mount path. No vid, or one
            // that resolves to another type, opens a session on the backup.
            if (found[1] instanceof TransporterHost transporter) {
                // the agent session of the transporter's machine signs in through the transporter
                CreateAgentRequest agentRequest = new CreateAgentRequest().setVid(transporter.getVmVid())
                        .setTransporterVid(request.getTransporterVid()).setTransporterHost(transporter).setIpAddress(transporter.getHost())
                        .setIsSourceWindows(!transporter.isLinuxTransporter()).setCredential(new CredentialDto()).setCreateSnapshot(false)
                        .setUserSessionId(userSessionId);
                // Requested with async false. The uuid from its response is the agent session the
                // mount below is opened in, and the one returned to the client as
                // agentSessionUuid.
                agentRequest.setAsync(false);
                agentSession = rtsItemRecoveryService.createAgentSession(agentRequest).getSessionUuid();
                try {
                    // The mount takes hv type and id from the backup, and the recovery point,
                    // encryption password id, user session and application type from the call.
                    opened = rtsItemRecoveryService.createVirtualMountSession(agentSession, new VirtualMountRequest().setHvType(backup.getHvType())
                            .setType(ResourceConstants.TYPE.BACKUP_OBJECT).setId(backup.getId()).setSpId(request.getSavepointId())
                            .setSpEncryptionPasswordId(request.getSavepointEncryptionPasswordId()).setUserSessionId(userSessionId)
                            .setAppType(request.getApplicationType()));
                } catch (Throwable mountFailure) {
                    // the agent session opened for the mount is closed again
                    try {
                        // Closed with force and synchronously, so an agent session whose mount
                        // failed is not left open.
                        CloseRequest close = new CloseRequest();
                        close.setSessionUuid(agentSession).setForce(true).setAsync(false);
                        rtsItemRecoveryService.closeAgentSession(close);
                    } catch (Throwable closeFailure) {
                        // A failure to close is attached as suppressed to the mount failure, which
                        // is rethrown and then wrapped at the end of the method.
                        mountFailure.addSuppressed(closeFailure);
                    }
                    throw mountFailure;
                }
            } else {
                // file share and physical file-level backups have sessions of their own
                OpenRequest open = new OpenRequest().setHvType(backup.getHvType()).setType(ResourceConstants.TYPE.BACKUP_OBJECT)
                        .setId(backup.getId()).setSpId(request.getSavepointId()).setUserSessionId(userSessionId)
                        .setSavepointEncryptionPasswordId(request.getSavepointEncryptionPasswordId()).setAppScan(false)
                        .setApplicationType(request.getApplicationType());
                // NAS and physical file-level backups open through their own operations with
                // olrSupport false. Every other backup opens through itemRecoveryService with
                // olrSupport true, for example a PHYSICAL backup whose source type is not
                // FILE_LEVEL.
                if (backup.getHvType() == CommonConstants.HvType.NAS) {
                    opened = nasSessionOpenOperation.run(open.setOlrSupport(false));
                } else if (backup.getHvType() == CommonConstants.HvType.PHYSICAL && backup.getSourceType() == BackupObject.SOURCE_TYPE.FILE_LEVEL) {
                    opened = fileLevelSessionOpenOperation.run(open.setOlrSupport(false));
                } else {
                    opened = itemRecoveryService.createSession(open.setOlrSupport(true));
                }
            }
            // the machine the recovery point was taken of, through its hypervisor's integration
            String[] source = new String[2];
            // Same array pattern; both entries stay null when no source machine is detected for
            // the recovery point given by request.getSavepointId().
            gr.read(() -> {
                VirtualMachine vm = itemRecoveryService.detectSourceVm(gr.get(Savepoint.class, request.getSavepointId()), backup.getHvType());
                source[0] = vm == null ? null : InventoryTypeService.toVid(vm);
                source[1] = vm == null ? null : vm.getName();
            });
            // The session uuid is the mount session's on the mount path and the backup session's
            // otherwise; agentSessionUuid is null on the backup path.
            return new FlrCreateResultDto(opened.getSessionUuid(), opened.getOperationId()).setAgentSessionUuid(agentSession)
                    .setSourceVid(source[0]).setSourceName(source[1]);
        } catch (Throwable t) {
            // Every failure, Errors and lookup failures included, reaches the caller as
            // ItemRecoveryManagementException.
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public FlrSessionStateDto getState(String sessionUuid) {
        // Not wrapped in try/catch, so an exception from the service propagates as is. A session
        // the service reports as not existing is answered CLOSED instead of raising an error.
        ProlongResponse state = rtsItemRecoveryService.getStateAndProlong(sessionUuid);
        return new FlrSessionStateDto().setSessionUuid(sessionUuid).setState(state.isExists()
                ? DtoHelperService.convertTo(ApiConstants.RECOVERY_SESSION_STATE.class, state.getState()) : ApiConstants.RECOVERY_SESSION_STATE.CLOSED);
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        try {
            // Only consulted when no session context is left for the uuid; while the context
            // exists, the status always comes from the session lookup below.
            if (rtsItemRecoveryService.getSessionContext(sessionUuid) == null) {
                // a recovery through a mounted session closes the session when it ends: its activity holds its end
                OperationStatusDto[] ended = new OperationStatusDto[1];
                gr.read(() -> {
                    // Activity status RUNNING maps to RUNNING, COMPLETED to SUCCEEDED, and any
                    // other status to FAILED. The third argument is 1000 only for COMPLETED, and
                    // the message is the activity's status description.
                    ActivityRecovery recovery = gr.getSingleByAttribute(ActivityRecovery.class, null, ActivityRecovery.COLUMN_OPERATION_UUID, operationId);
                    Activity.STATUS status = recovery == null ? null : recovery.getActivity().getStatus();
                    ended[0] = status == null ? null : new OperationStatusDto(operationId, status == Activity.STATUS.RUNNING ? OperationStatusDto.STATE.RUNNING
                            : status == Activity.STATUS.COMPLETED ? OperationStatusDto.STATE.SUCCEEDED : OperationStatusDto.STATE.FAILED,
                            status == Activity.STATUS.COMPLETED ? 1000 : 0, 0, recovery.getActivity().getStatusDesc(), null);
                });
                // With no activity for the id, the code falls through and context(sessionUuid)
                // throws the no-session error, because the context is gone.
                if (ended[0] != null) {
                    return ended[0];
                }
            }
            // a recovery through a mounted session runs in the session of the machine it is mounted on
            AbstractSessionContext<?, ?> context = context(sessionUuid);
            return RtsUtils.getOperationState(rtsItemRecoveryService, context instanceof VirtualMountSessionContext mounted
                    && !context.getOperations().containsKey(operationId) ? mounted.getAgentSessionContext().getUuid() : sessionUuid, operationId);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public String list(String sessionUuid, @N String path, @N FlrConstants.LIST_FILTER listFilter, @N FlrConstants.LIST_MODE listMode,
            @N Integer start, @N Integer limit) throws ItemRecoveryManagementException {
        try {
            // Null arguments default to the root path "", NORMAL filter and mode, start 0 and
            // limit 100.
            ListPathRequest request = new ListPathRequest().setUuid(sessionUuid).setPath(path == null ? "" : path)
                    .setListFilter(listFilter == null ? FlrConstants.LIST_FILTER.NORMAL : listFilter)
                    .setListMode(listMode == null ? FlrConstants.LIST_MODE.NORMAL : listMode)
                    .setStart(start == null ? 0 : start).setLimit(limit == null ? 100 : limit);
            // Virtual mount sessions list through rtsItemRecoveryService with the path as given
            // and UNKNOWN_LIST_TYPE. Other sessions first convert the path through their resolver
            // and list through listOperation.
            AbstractSessionContext<?, ?> context = context(sessionUuid);
            // the listed names of the disks and partitions are the session's ids
            return context instanceof VirtualMountSessionContext
                    ? rtsItemRecoveryService.virtualMountList(request, RtsItemRecoveryFacadeListType.UNKNOWN_LIST_TYPE)
                    : listOperation.run(request.setPath(RtsUtils.convertPath(request.getPath(), context.getResolver(), false)));
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public String search(SearchRequest request) throws ItemRecoveryManagementException {
        try {
            TypedDataFilter filter = new TypedDataFilter();
            // The search condition becomes the only criterion under DEFAULT_TYPE. The count is set
            // only when a limit is given, so otherwise the filter keeps its own default.
            filter.getCriteria().put(TypedDataFilter.DEFAULT_TYPE, List.of(new DataFilterCriterion().setValue(request.getSearchCondition())));
            if (request.getLimit() != null) {
                filter.setCount(request.getLimit());
            }
            AbstractSessionContext<?, ?> context = context(request.getSessionUuid());
            // A non-mount session whose plugin session is an FlrSession searches synchronously in
            // this call. The result is wrapped in an operation already marked succeeded and stored
            // under the context lock, so getListResult can fetch it by the returned id. Every
            // other session searches through rtsItemRecoveryService with the filter, and in both
            // cases a null path becomes "" without conversion.
            if (!(context instanceof VirtualMountSessionContext) && context.getSession() instanceof FlrSession session) {
                // a session opened on the backup searches through the backup's own session
                ItemRecoveryOperation operation = new ItemRecoveryOperation(false).setResult(session.search(new com.company.product.api.plugin.features
                        .itemrestore.call.SearchRequest(request.getPath() == null ? "" : RtsUtils.convertPath(request.getPath(), context.getResolver(), false),
                        request.getSearchCondition(), request.getLimit())));
                synchronized (context.getLOCK()) {
                    context.getOperations().put(operation.getId(), operation.setSucceeded());
                }
                return operation.getId();
            }
            // the listed names of the disks and partitions are the session's ids
            return rtsItemRecoveryService.search(request.getSessionUuid(), request.getPath() == null ? ""
                    : RtsUtils.convertPath(request.getPath(), context.getResolver(), false), filter);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        // Not wrapped: an unknown session or operation id fails with
        // ItemRecoveryManagementException directly. The map is read under the context lock because
        // search and openVirtualMountSession write it under that lock.
        AbstractSessionContext<?, ?> context = context(sessionUuid);
        ItemRecoveryOperation operation;
        synchronized (context.getLOCK()) {
            operation = context.getOperations().get(operationId);
        }
        if (operation == null) {
            throw new ItemRecoveryManagementException(Lang.get("services.rts.virtualmount.error.no.such.operation"));
        }
        // Only listing and search results yield items; toListDto returns an empty dto for any
        // other result type.
        return toListDto(operation.getResult(), context);
    }

    /**
     * A session on a file share or a file-level backup recovers through the backup's transporter, a
     * mounted one through the agent of the machine it is mounted on.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public String recover(FileRecoveryRequest request) throws ItemRecoveryManagementException {
        try {
            AbstractSessionContext<?, ?> context = context(request.getSessionUuid());
            // the listed names of the disks and partitions are the session's ids
            request.setPaths(request.getPaths().stream().map(path -> RtsUtils.convertPath(path, context.getResolver(), false)).toList());
            // NAS and file-level sessions get a request of their own type, with the session uuid
            // unchanged; each enum is mapped by DtoHelperService.convertTo.
            if (context instanceof NasSessionContext || context instanceof FileLevelSessionContext) {
                CommonRecoveryRequest recovery = context instanceof NasSessionContext ? new NasRecoveryRequest() : new FileLevelRecoveryRequest();
                recovery.setSessionUuid(request.getSessionUuid()).setSelectedPaths(request.getPaths()).setPathObjects(request.getPathObjects())
                        .setRecoveryType(DtoHelperService.convertTo(CommonRecoveryRequest.RecoveryType.class, request.getRecoveryType()))
                        .setLocation(DtoHelperService.convertTo(CommonRecoveryRequest.ExportLocation.class, request.getLocation()))
                        .setPathToTheShare(request.getPath()).setCredential(request.getCredentialDto());
                return recovery instanceof NasRecoveryRequest nas ? nasRecoveryOperation.run(nas) : fileLevelRecoveryOperation.run((FileLevelRecoveryRequest) recovery);
            }
            // Every other session recovers in its agent session: the request's uuid is replaced by
            // the agent's, and agentContext rejects a context that is neither a mount nor an agent
            // session.
            return rtsItemRecoveryService.recover(request.setSessionUuid(agentContext(request.getSessionUuid()).getUuid()));
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * The items are written to the response (a remote MSP's call gets a file): one item as it is,
     * several in a zip.
     */
    @Override
    @RemotingApiMethod(skipResponseWrite = true, killFile = true)
    @Secured("PERMISSION_RUN_FLR")
    public File download(com.company.product.api.services.recovery.call.DownloadRequest request) throws ItemRecoveryManagementException {
        // Looked up outside the try, so an unknown session fails before any output file exists.
        AbstractSessionContext<?, ?> context = context(request.getSessionUuid());
        // A missing client offset counts as 0.
        int offset = request.getClientTimeOffsetToUtc() == null ? 0 : request.getClientTimeOffsetToUtc();
        File outputFile = null;
        try {
            // The output file is created before anything is read. One path is written raw and two
            // or more are zipped; for example, three paths give a single zip. Each call gets a
            // fresh random request id.
            outputFile = DownloadUtils.getOutputFile(request.getFileName(), offset, LocaleUtils.getTimestampFormat12(), "services.flr.file.name");
            // try-with-resources closes the stream before the file is returned, whether the
            // download succeeds or fails.
            try (OutputStream stream = DownloadUtils.createOutputStream(outputFile, request.getFileName(), offset,
                    LocaleUtils.getTimestampFormat12(), "services.flr.file.name")) {
                // the listed names of the disks and partitions are the session's ids
                DownloadRequest download = new DownloadRequest().setPaths(request.getPaths().stream()
                        .map(path -> RtsUtils.convertPath(path, context.getResolver(), false)).toArray(String[]::new)).setStream(stream)
                        .setOutputType(request.getPaths().size() == 1 ? DownloadRequest.OUTPUT_TYPE.FILE_RAW : DownloadRequest.OUTPUT_TYPE.FILE_ZIP)
                        .setRequestId(UUID.randomUUID().toString());
                // A mount downloads through its virtual mount session; any other session downloads
                // through its plugin session, cast to a Session that takes a DownloadRequest.
                if (context instanceof VirtualMountSessionContext mounted) {
                    mounted.getVirtualMountSession().download(download);
                } else {
                    @SuppressWarnings("unchecked")
                    Session<?, ?, ?, ?, ?, ?, DownloadRequest> session = (Session<?, ?, ?, ?, ?, ?, DownloadRequest>) context.getSession();
                    session.download(download);
                }
            }
            return outputFile;
        } catch (Throwable t) {
            // A partly written file is removed on failure; deleteQuietly ignores a null file, as
            // when getOutputFile itself failed.
            FileUtils.deleteQuietly(outputFile);
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public String forward(ForwardRequest request) throws ItemRecoveryManagementException {
        try {
            AbstractSessionContext<?, ?> context = context(request.getSessionUuid());
            List<String> names = new ArrayList<>();
            List<String> paths = new ArrayList<>();
            // Each name is the last segment after '/', so "/Disk 1/docs/a.txt" gives "a.txt", and
            // a path with no '/' is used whole because lastIndexOf returns -1. The unconverted
            // paths travel along as origin paths.
            for (String path : request.getPaths()) {
                names.add(path.substring(path.lastIndexOf('/') + 1));
                paths.add(RtsUtils.convertPath(path, context.getResolver(), false));
            }
            // Recipients are joined into comma-separated strings, and the client time zone is
            // always UTC here.
            ItemForwardRequest forward = new ItemForwardRequest().setSessionUuid(request.getSessionUuid())
                    .setTo(String.join(",", request.getTo())).setCc(String.join(",", request.getCc())).setSubject(request.getSubject())
                    .setBody(request.getMessage()).setPaths(paths).setOriginPaths(request.getPaths()).setNames(names)
                    .setClientTimeZone(DateTimeZone.UTC);
            // Runs asynchronously and always goes to itemRecoveryService, whatever the session
            // type; its return value is passed back to the caller.
            forward.setAsync(true);
            return itemRecoveryService.forward(forward);
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_SQL")
    public List<String> listSqlInstances(String sessionUuid) throws ItemRecoveryManagementException {
        try {
            // Needs a mount or an agent session; agentContext throws for any other context.
            return sqlRecoveryService.listInstances(agentContext(sessionUuid));
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_SQL")
    public String recoverSql(SqlRecoveryRequest request) throws ItemRecoveryManagementException {
        try {
            // Same as recover's agent path: the SQL request is readdressed to the agent session,
            // which getOperationStatus then asks for ids not in the mount's own map.
            return rtsItemRecoveryService.recover(request.setSessionUuid(agentContext(request.getSessionUuid()).getUuid()));
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_AD")
    public String listMsAd(String sessionUuid, @N String path, @N FlrConstants.LIST_FILTER listFilter) throws ItemRecoveryManagementException {
        try {
            // Fixed window of start 0, limit 1000 and NORMAL mode; the session uuid and path are
            // passed without conversion.
            return msAdItemRecoveryService.list(new ListPathRequest().setUuid(sessionUuid).setPath(path == null ? "" : path)
                    .setListFilter(listFilter == null ? FlrConstants.LIST_FILTER.NORMAL : listFilter)
                    .setListMode(FlrConstants.LIST_MODE.NORMAL).setStart(0).setLimit(1000));
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_AD")
    public String recoverMsAd(MsAdRecoveryRequest request) throws ItemRecoveryManagementException {
        try {
            // Each API enum is mapped to the service's enum by DtoHelperService.convertTo; the
            // session uuid is used as given, not mapped to an agent session.
            return msAdItemRecoveryService.recover(new MsAdItemRecoveryRequest().setSessionUuid(request.getSessionUuid())
                    .setRecoveryType(DtoHelperService.convertTo(MsAdItemRecoveryRequest.RECOVERY_TYPE.class, request.getRecoveryType()))
                    .setOverwriteBehaviour(DtoHelperService.convertTo(MsAdItemRecoveryRequest.OVERWRITE_BEHAVIOUR.class, request.getOverwriteBehaviour()))
                    .setLocation(DtoHelperService.convertTo(MsAdItemRecoveryRequest.LOCATION.class, request.getLocation()))
                    .setUserPassword(DtoHelperService.convertTo(MsAdItemRecoveryRequest.USER_PASSWORD.class, request.getUserPassword()))
                    .setItems(request.getItems()).setCredentialDto(request.getCredentialDto()).setPath(request.getPath())
                    .setDatabasePath(request.getDatabasePath()).setDitRecovery(request.isDitRecovery()).setStopADInstance(request.isStopADInstance()));
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    /**
     * A listing's items, or what a recovery recovered (the users with their new passwords).
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OLR_MS_AD")
    public Object getMsAdResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException {
        try {
            Result result = msAdItemRecoveryService.getOperationResult(sessionUuid, operationId);
            // Listing results become a dto built with no session resolver; any other result is
            // returned as the service gave it.
            return result instanceof FlrSessionListResult ? toListDto(result, null) : result;
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    public void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException {
        try {
            AbstractSessionContext<?, ?> context = context(sessionUuid);
            CloseRequest request = new CloseRequest();
            // A mount is closed by closing its agent session, addressed by the agent's uuid. Other
            // types close under their own uuid with the matching operation, and the FLR close
            // operation takes any type not matched before it. force is passed through and the
            // close is synchronous.
            request.setSessionUuid(context instanceof VirtualMountSessionContext mounted ? mounted.getAgentSessionContext().getUuid() : sessionUuid)
                    .setForce(force).setAsync(false);
            if (context instanceof VirtualMountSessionContext) {
                rtsItemRecoveryService.closeAgentSession(request);
            } else if (context instanceof FileLevelSessionContext) {
                fileLevelSessionCloseOperation.run(request);
            } else if (context instanceof NasSessionContext) {
                nasSessionCloseOperation.run(request);
            } else {
                flrSessionCloseOperation.run(request);
            }
        } catch (Throwable t) {
            throw new ItemRecoveryManagementException(t);
        }
    }

    private AbstractSessionContext<?, ?> context(String sessionUuid) throws ItemRecoveryManagementException {
        // The pattern match is false for null, so an unknown uuid and a result of another type
        // both end in the no-session error.
        if (rtsItemRecoveryService.getSessionContext(sessionUuid) instanceof AbstractSessionContext<?, ?> context) {
            return context;
        }
        throw new ItemRecoveryManagementException(Lang.get("services.flr.error.no.session", sessionUuid));
    }

    /** The agent session of a session mounted on a machine. */
    private AgentSessionContext agentContext(String sessionUuid) throws ItemRecoveryManagementException {
        AbstractSessionContext<?, ?> context = context(sessionUuid);
        // A mount resolves to its agent, and an agent session to itself; any other context is
        // rejected with an error.
        if (context instanceof VirtualMountSessionContext mounted) {
            return mounted.getAgentSessionContext();
        }
        if (context instanceof AgentSessionContext agent) {
            return agent;
        }
        throw new ItemRecoveryManagementException(Lang.get("services.olr.wrong.path"));
    }

    private FlrListDto<RecoverableItemDto> toListDto(Result result, @N AbstractSessionContext<?, ?> context) {
        FlrListDto<RecoverableItemDto> dto = new FlrListDto<>();
        // Starts empty, so a null or unrecognised result yields a dto with no items and no paging
        // fields set.
        RestorableItem[] objects = new RestorableItem[0];
        if (result instanceof FlrSessionListResult listed) {
            objects = listed.getObjects();
            // Listing results carry their paging fields over. Search results are flagged as such,
            // and their total is the number of objects in this result; 25 objects give total 25.
            dto.setPath(listed.getPath()).setHasMore(listed.isHasMore()).setSearchResult(listed.isSearchResult()).setStart(listed.getStart())
                    .setTotal(listed.getTotal());
        } else if (result instanceof SearchResult found) {
            objects = found.getObjects();
            dto.setHasMore(found.isHasMore()).setSearchResult(true).setTotal(objects.length);
        }
        for (RestorableItem object : objects) {
            // Items the factory returns as null are left out, so the number of items can be below
            // the total.
            RecoverableItemDto item = itemDtoFactory.create(object, context == null ? null : context.getResolver(), true, true, null);
            if (item != null) {
                dto.getItems().add(item);
            }
        }
        return dto;
    }
}
