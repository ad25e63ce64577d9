/*
 * Creates item recovery sessions, keeps them in the ephemeral store under one store name, and
 * starts the operations that run in them. An agent session comes first. A virtual mount session is
 * linked to it and is prolonged only while that agent session is still stored, whereas agent and
 * disk mount sessions are prolonged while their context reports a recovery in progress. Each
 * session context holds a map of ItemRecoveryOperation objects keyed by id, and callers poll them
 * by session uuid and operation id under the context's lock. Opening work runs inline or as a
 * queued task through run, and removal from the store triggers the matching close, with its
 * failures sent to the alerter.
 */
package com.company.product.services.rts.rts.core;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDatabase;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.exchange.core.ExchangeService;
import com.company.product.services.rts.mssql.core.SqlRecoveryService;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.call.ScanServerDiskMountResponse;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountRecoveryOperation;
import com.company.product.services.rts.rts.core.operations.DiskMountSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.FileRecoveryOperation;
import com.company.product.services.rts.rts.core.operations.ListFileSystemOperation;
import com.company.product.services.rts.rts.core.operations.VirtualMountSearchOperation;
import com.company.product.services.rts.rts.core.session.AgentSessionService;
import com.company.product.services.rts.rts.core.session.DiskMountSessionService;
import com.company.product.services.rts.rts.core.session.VirtualMountSessionService;
import com.company.product.services.rts.rts.facade.RtsItemRecoveryFacadeListType;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.ephemeral.EphemeralCallback;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Item recovery through an agent installed on a machine: agent sessions, virtual mount sessions
 * (the recovery point's disks mounted on the agent's machine) and disk mount sessions, the
 * operations run in them (listing, search, file, SQL Server and disk mount recovery) and their
 * states. Sessions live in the ephemeral store under {@link #SESSION_STORE} and close when they
 * expire unused. The application services (Exchange, Active Directory) extend this one.
 */
@Service
@Primary
public class RtsItemRecoveryService {

    /**
     * Store name shared by agent, virtual mount and disk mount sessions, so one uuid lookup may
     * return any of the three context types and callers must test the type they get.
     */
    public static final String SESSION_STORE = "ITEM_RECOVERY_SERVICE";

    /**
     * Minutes an unused session is kept.
     */
    private static final int SESSION_TTL_MINUTES = 10;

    /**
     * Receives the errors from store removal callbacks and queued tasks, which have no caller to
     * rethrow to.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    /**
     * Holds every session context with its time to live and its prolong and removal callbacks.
     */
    @Autowired
    protected EphemeralDataService ephemeralDataService;

    /**
     * Queues asynchronous session opens and every SQL recovery.
     */
    @Autowired
    protected TaskExecutorService taskExecutorService;

    /**
     * Used only by fill, to read the Savepoint of a request's recovery point id.
     */
    @Autowired
    private GenericResolver genericResolver;

    /**
     * Open the sessions once their contexts are stored.
     */
    @Autowired
    private AgentSessionService agentSessionService;

    @Autowired
    private VirtualMountSessionService virtualMountSessionService;

    @Autowired
    private DiskMountSessionService diskMountSessionService;

    /**
     * The close operations are also run from the removal callbacks, with force set.
     */
    @Autowired
    private AgentSessionCloseOperation agentSessionCloseOperation;

    @Autowired
    private DiskMountSessionCloseOperation diskMountSessionCloseOperation;

    /**
     * Each of these returns an operation id that the caller then polls through getOperationState.
     */
    @Autowired
    private ListFileSystemOperation listFileSystemOperation;

    @Autowired
    private VirtualMountSearchOperation virtualMountSearchOperation;

    @Autowired
    private FileRecoveryOperation fileRecoveryOperation;

    @Autowired
    private DiskMountRecoveryOperation diskMountRecoveryOperation;

    /**
     * Resolved with getObject only when a SQL recovery or an Exchange listing is requested, so the
     * missing bean fails that call rather than startup.
     */
    @Autowired
    private ObjectProvider<SqlRecoveryService> sqlRecoveryServiceProvider;

    @Autowired
    private ObjectProvider<ExchangeService> exchangeServiceProvider;

    // ---- sessions

    /**
     * Creates an agent session for the machine of the request and installs the agent there (in a
     * task when the request is asynchronous); returns the session and its open operation.
     */
    public CreateAgentResponse createAgentSession(CreateAgentRequest request) throws RtsItemRecoveryServiceException {
        // Serves as both the store key and the uuid returned to the caller.
        String sessionUuid = UUID.randomUUID().toString();
        // A null isSourceWindows counts as Windows, because only an explicit FALSE gives false,
        // while createSnapshot is on only for an explicit TRUE. So a request with both null opens
        // a Windows session without a snapshot.
        AgentSessionContext context = new AgentSessionContext(sessionUuid)
                .setVid(request.getVid())
                .setIpAddress(request.getIpAddress())
                .setPort(request.getPort())
                .setCredential(request.getCredential())
                .setTransporterVid(request.getTransporterVid())
                .setTransporterHost(request.getTransporterHost())
                .setProxyTransporterHost(request.getProxyTransporterHost())
                .setWindows(!Boolean.FALSE.equals(request.getIsSourceWindows()))
                .setSourceWindows(!Boolean.FALSE.equals(request.getIsSourceWindows()))
                .setCreateSnapshot(Boolean.TRUE.equals(request.getCreateSnapshot()))
                .setApplicationType(request.getAppType())
                .setRunCleanupOnFailures(request.isRunCleanupOnFailures())
                .setCheckPrerequisites(request.isCheckPrerequisites())
                .setTryInstallAgentLinux(request.isTryInstallAgentLinux())
                .setCheckService(request.isCheckService())
                .setMountToProxyTransporter(request.isMountToProxyTransporter());
        // The state is set before the context is stored, so a getStateAndProlong poll made right
        // after this method returns already sees INITIAL.
        context.setUserSessionId(request.getUserSessionId())
                .setProxyTransporterVid(request.getProxyTransporterVid())
                .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL);

        // the disk mount recovery and the malware scan on this session reuse its operation, and stop through its request
        ItemRecoveryOperation operation = new ItemRecoveryOperation(false)
                .setRequest(new com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest());
        // The operation is registered before the context is stored and before the open starts, so
        // the returned id resolves through getOperationState at once, even while an asynchronous
        // open is still queued.
        context.getOperations().put(operation.getId(), operation);
        // From here on, an unused session expires after SESSION_TTL_MINUTES and is force-closed.
        storeAgentContext(context);

        // When asynchronous, exceptions from the open reach only the alerter. When synchronous,
        // they propagate to the caller wrapped as RtsItemRecoveryServiceException.
        run(request.isAsync(), "services.flr.open.task", () -> agentSessionService.openAgentSession(context, operation));
        return new CreateAgentResponse(sessionUuid, operation.getId());
    }

    /**
     * Mounts the recovery point of the request on the machine of the agent session (in a task when
     * the request is asynchronous); returns the virtual mount session and its open operation.
     */
    public OpenResponse createVirtualMountSession(String agentSessionUuid, VirtualMountRequest request) throws RtsItemRecoveryServiceException {
        // Also resets the agent session's time to live; the result is null for an unknown or
        // expired uuid.
        AgentSessionContext agentContext = ephemeralDataService.getAndProlong(SESSION_STORE, agentSessionUuid);
        if (agentContext == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.session", agentSessionUuid));
        }
        String sessionUuid = UUID.randomUUID().toString();
        VirtualMountSessionContext context = new VirtualMountSessionContext(sessionUuid);
        // fill may throw when the savepoint read fails, which happens before anything is linked or
        // stored.
        fill(context, request);
        context.setAgentSessionContext(agentContext);
        // getNameResolver and listDatabases follow this link from the agent context to the mount.
        agentContext.setVirtualMountSessionContext(context);

        ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        context.getOperations().put(operation.getId(), operation);
        // No operation lock is taken here because the context is not yet shared with other
        // threads.
        ephemeralDataService.store(SESSION_STORE, sessionUuid, context, SESSION_TTL_MINUTES, new EphemeralCallback() {
            @Override
            public boolean shouldProlong(Object ctx) {
                // the virtual mount session lives as long as its agent session
                return ephemeralDataService.get(SESSION_STORE, agentSessionUuid) != null;
            }

            // The mount is closed through the agent context it was opened on. Throwable is caught
            // so a failing close does not escape into the store's removal.
            @Override
            public void onAfterRemove(Object ctx) {
                try {
                    virtualMountSessionService.closeVirtualMountSession(agentContext);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        });

        // The open runs against both contexts, so it needs the links set above.
        run(request.isAsync(), "services.flr.open.task", () -> virtualMountSessionService.openVirtualMountSession(agentContext, context, operation));
        return new OpenResponse(sessionUuid, operation.getId());
    }

    /**
     * Prepares the disks of the request's recovery point for mounting (in a task when the request
     * is asynchronous); the open operation's result lists them.
     */
    public OpenResponse createDiskMountSession(VirtualMountRequest request) throws RtsItemRecoveryServiceException {
        // This session stands alone and has no agent session; mountDisks later pairs its disks
        // with one.
        String sessionUuid = UUID.randomUUID().toString();
        DiskMountSessionContext context = new DiskMountSessionContext(sessionUuid);
        fill(context, request);

        ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
        context.getOperations().put(operation.getId(), operation);
        ephemeralDataService.store(SESSION_STORE, sessionUuid, context, SESSION_TTL_MINUTES, new EphemeralCallback() {
            @Override
            public boolean shouldProlong(Object ctx) {
                // A running disk mount keeps the session alive; otherwise it expires after
                // SESSION_TTL_MINUTES without use.
                return context.isRecoveryInProgress();
            }

            @Override
            public void onAfterRemove(Object ctx) {
                try {
                    // The context is passed explicitly, and not by uuid, because the entry has
                    // already been removed from the store.
                    CloseContextRequest<DiskMountSessionContext> closeRequest = new CloseContextRequest<>();
                    closeRequest.setExplicitContext(context);
                    closeRequest.setForce(true);
                    diskMountSessionCloseOperation.run(closeRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        });

        // The prepared disks become the operation's result, which getDiskMountResult reads.
        run(request.isAsync(), "services.flr.open.task", () -> diskMountSessionService.prepareDisks(context, operation));
        return new OpenResponse(sessionUuid, operation.getId());
    }

    /**
     * The disks the open operation of a disk mount session prepared.
     */
    public PrepareDisksResponse getDiskMountResult(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        // Throws when the session has expired or the operation id is unknown.
        ItemRecoveryOperation operation = getOperation(sessionUuid, operationId);
        Object result = operation.getResult();
        // A null result, as while the operation is still running or after it failed, or a result
        // of any other type, gives an error instead of an empty list.
        if (!(result instanceof PrepareDisksResponse prepareDisksResponse)) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.virtualmount.error.operation.no.result"));
        }
        return prepareDisksResponse;
    }

    /**
     * Mounts the selected disks of a disk mount session on the machine of an agent session.
     */
    public ScanServerDiskMountResponse mountDisks(MountDisksRequestDto request) throws RtsItemRecoveryServiceException {
        return diskMountRecoveryOperation.run(request);
    }

    /**
     * Closes an agent session with its virtual mount session.
     */
    public void closeAgentSession(CloseRequest request) throws RtsItemRecoveryServiceException {
        agentSessionCloseOperation.run(request);
    }

    /**
     * Whether the session still exists, and its state; prolongs it.
     */
    public ProlongResponse getStateAndProlong(String sessionUuid) {
        // Unlike getSessionContext, this lookup also renews the session's time to live.
        AbstractSessionContext<?, ?> context = ephemeralDataService.getAndProlong(SESSION_STORE, sessionUuid);
        return context == null ? ProlongResponse.notFound() : new ProlongResponse(true, context.getState());
    }

    /**
     * The stored context of a session (agent, virtual mount or disk mount), or null.
     */
    public Object getSessionContext(String sessionUuid) {
        return getSessionContext(SESSION_STORE, sessionUuid);
    }

    /**
     * The context stored under the uuid in the given store, or null.
     */
    public Object getSessionContext(String store, String sessionUuid) {
        // A plain read that does not prolong the session.
        return ephemeralDataService.get(store, sessionUuid);
    }

    /**
     * The resolver between the ids and the names of the disks and partitions of a session.
     */
    public FilesystemObjectNameResolver getNameResolver(String sessionUuid) throws RtsItemRecoveryServiceException {
        Object context = getSessionContext(sessionUuid);
        // An agent uuid uses the resolver of its virtual mount, because the disk and partition
        // names come from the mount. Without a mount, the agent context's own resolver is
        // returned.
        if (context instanceof AgentSessionContext agentContext && agentContext.getVirtualMountSessionContext() != null) {
            context = agentContext.getVirtualMountSessionContext();
        }
        // Null or a stored object that is not a session context gives the no-session error.
        if (!(context instanceof AbstractSessionContext<?, ?> sessionContext)) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.session", sessionUuid));
        }
        return sessionContext.getResolver();
    }

    // ---- operations

    public OperationStatus getOperationState(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        // The status is built from the live operation after getOperation has released the lock.
        return OperationStatus.of(getOperation(sessionUuid, operationId));
    }

    /**
     * Forgets a finished operation of a session; false when there was no such operation.
     */
    public boolean removeOperation(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        // Throws for an unknown or expired session and prolongs a known one.
        AbstractSessionContext<?, ?> context = retrieveContext(sessionUuid);
        synchronized (context.getLOCK()) {
            // The operation is removed whatever its status; an unknown id only gives false.
            return context.getOperations().remove(operationId) != null;
        }
    }

    /**
     * Starts a search under a path of a virtual mount session; returns the operation id.
     */
    public String search(String sessionUuid, String path, TypedDataFilter filter) throws RtsItemRecoveryServiceException {
        return virtualMountSearchOperation.run(sessionUuid, path, filter);
    }

    /**
     * Starts a listing of a virtual mount session; returns the operation id. Paths into an Exchange
     * database (".edb/") list its mailboxes and their items through the Exchange service, others the
     * file system.
     */
    public String virtualMountList(ListPathRequest request, RtsItemRecoveryFacadeListType listType) throws RtsItemRecoveryServiceException {
        // A null path becomes empty, so it never counts as an Exchange path: it lists the file
        // system, or fails for an APPLICATION listing.
        String path = request.getPath() == null ? "" : request.getPath();
        // The match ignores case, so a path such as "Data/Mail.EDB/Inbox" counts.
        boolean exchangePath = path.toLowerCase(Locale.ROOT).contains(".edb/");
        // FILE_SYSTEM always lists files. Other list types go to the Exchange service when the
        // path contains ".edb/". APPLICATION without it throws, and the remaining list types
        // without it list files.
        if (listType != RtsItemRecoveryFacadeListType.FILE_SYSTEM && exchangePath) {
            ExchangeService exchangeService = exchangeServiceProvider.getObject();
            // The cast fails when the uuid names an agent or disk mount session instead of a
            // virtual mount session.
            VirtualMountSessionContext context = (VirtualMountSessionContext) retrieveContext(request.getUuid());
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            // Registration and start happen under the lock because other threads poll the
            // operation map.
            synchronized (context.getLOCK()) {
                context.getOperations().put(operation.getId(), operation);
                operation.setStarted();
            }
            try {
                // the database path itself ("<database>.edb/") lists its mailboxes
                boolean mailboxes = path.toLowerCase(Locale.ROOT).endsWith(".edb/");
                // The descriptor is fetched only for paths below the database; the mailbox branch
                // leaves it null and never reads it.
                var descriptor = mailboxes ? null : exchangeService.getItemListDescriptor(context, path, request.getStart(), request.getLimit(), null);
                // The trailing slash is cut off, so "x/mail.edb/" asks for the mailboxes of
                // "x/mail.edb". The mailboxes are looked up on the agent session, not on the
                // mount.
                var items = (mailboxes ? exchangeService.getMailboxes(context.getAgentSessionContext(), path.substring(0, path.length() - 1), null)
                        : descriptor.getItems()).toArray(new com.company.product.api.plugin.features.itemrestore.model.RestorableItem[0]);
                synchronized (context.getLOCK()) {
                    // The listing runs in the caller's thread, so the operation is already
                    // finished when its id is returned. For mailboxes the total is the number
                    // returned, and for items it is the descriptor's total count.
                    operation.setResult(new com.company.product.services.flr.core.model.FlrSessionListResult(items, path, true, true,
                            com.company.product.services.flr.FlrConstants.LIST_RESULT.OK, request.getStart(), items.length, mailboxes ? items.length : descriptor.getTotalCount()))
                            .setFound(items.length)
                            .setSucceeded();
                }
            } catch (Throwable t) {
                // The operation is marked failed and the exception is rethrown as well, so a later
                // poll of this id also reports the failure.
                synchronized (context.getLOCK()) {
                    operation.setFailed().setReason(Utils.getMessage(t));
                }
                throw new RtsItemRecoveryServiceException(t);
            }
            return operation.getId();
        }
        // Reached only when the Exchange branch was not taken.
        if (listType == RtsItemRecoveryFacadeListType.APPLICATION && !exchangePath) {
            throw new FeatureNotSupportedException(Lang.get("services.olr.wrong.path"));
        }
        return listFileSystemOperation.run(request);
    }

    /**
     * The application databases the virtual mount of an agent session found, as the given type:
     * the databases themselves, Exchange database folders, or their session paths. A non-empty
     * extension keeps only the databases with it.
     */
    public <T> List<T> listDatabases(AgentSessionContext context, String extension, Class<T> type) throws RtsItemRecoveryServiceException {
        // A null context, as when the caller's session lookup failed, gets its own error.
        if (context == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.session.created"));
        }
        // Null when the virtual mount has not opened successfully or has no open result, which is
        // reported as an inactive session.
        VirtualMountOpenResult openResult = RtsUtils.findOpenOperationResult(context.getVirtualMountSessionContext());
        if (openResult == null) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.session.not.active", context.getUuid()));
        }
        FilesystemObjectNameResolver resolver = context.getVirtualMountSessionContext().getResolver();
        List<T> result = new ArrayList<>();
        // A mount that found no databases gives an empty list, not an error.
        if (openResult.getDatabases() == null) {
            return result;
        }
        for (VirtualMountDatabase database : openResult.getDatabases()) {
            // The extension check ignores case, so ".EDB" keeps "Mail.edb". A null or empty
            // extension keeps every non-null database, and a database without a name is dropped
            // only while filtering.
            if (database == null || (extension != null && !extension.isEmpty()
                    && (database.getName() == null || !database.getName().toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT))))) {
                continue;
            }
            // This is tested first, so asking for VirtualMountDatabase or a supertype such as
            // Object returns the database objects themselves.
            if (type.isInstance(database)) {
                result.add(type.cast(database));
            } else if (type == Folder.class) {
                // The folder uuid is the database path converted through the mount's resolver.
                Folder folder = new Folder()
                        .setUuid(RtsUtils.convertPath(database.getPath(), resolver, true))
                        .setType(Folder.TYPE.DATABASE);
                folder.setIdentifier(database.getIdentifier());
                folder.setName(database.getName());
                result.add(type.cast(folder));
            } else if (type == String.class) {
                result.add(type.cast(database.getPath()));
            } else {
                // Thrown only when at least one database passes the filter, so an unsupported type
                // with no matching database returns an empty list.
                throw new FeatureNotSupportedException("Not supported type " + type.getName());
            }
        }
        return result;
    }

    /**
     * Starts a recovery of files of an agent session; returns the operation id.
     */
    public String recover(FileRecoveryRequest request) throws RtsItemRecoveryServiceException {
        return fileRecoveryOperation.run(request);
    }

    /**
     * Starts a SQL Server recovery of an agent session in a task; returns the operation id.
     */
    public String recover(SqlRecoveryRequest request) throws RtsItemRecoveryServiceException {
        // The cast fails when the uuid names a virtual mount or disk mount session.
        AgentSessionContext context = (AgentSessionContext) retrieveContext(request.getSessionUuid());
        ItemRecoveryOperation operation = new ItemRecoveryOperation(false)
                .setRequest(new com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest());
        // The operation is added under the lock because other threads may be reading the map.
        synchronized (context.getLOCK()) {
            context.getOperations().put(operation.getId(), operation);
        }
        // The service is fetched before queuing, so a missing bean fails the call and no operation
        // is left unstarted.
        SqlRecoveryService sqlRecoveryService = sqlRecoveryServiceProvider.getObject();
        // This recovery is always queued, unlike the session opens, which honour isAsync.
        taskExecutorService.queue(Lang.get("services.rts.recovery.task"), BasicAccountInfo.create(), factory -> {
            operation.setStarted();
            try {
                RecoveryResponse response = sqlRecoveryService.recover(context, request, operation);
                // A null response counts as a failure with a generic message; otherwise the
                // response's own reason is kept.
                if (response == null || response.isFailed()) {
                    operation.setFailed().setReason(response == null ? Lang.get("services.rts.result.error") : response.getReason());
                } else {
                    operation.setSucceeded();
                }
            } catch (Throwable t) {
                // The failure is both alerted and recorded on the operation for pollers.
                alerter.error(t);
                operation.setFailed().setReason(Utils.getMessage(t));
            }
        });
        // The id is returned as soon as the task is queued, so the first polls may show the
        // operation not yet started.
        return operation.getId();
    }

    // ---- helpers

    private void storeAgentContext(AgentSessionContext context) {
        // Agent sessions expire SESSION_TTL_MINUTES after last use unless a recovery keeps them
        // alive.
        ephemeralDataService.store(SESSION_STORE, context.getUuid(), context, SESSION_TTL_MINUTES, new EphemeralCallback() {
            @Override
            public boolean shouldProlong(Object ctx) {
                return context.isRecoveryInProgress();
            }

            @Override
            public void onAfterRemove(Object ctx) {
                try {
                    // Forced close, with the context passed directly because the store no longer
                    // holds it; Throwable is caught so the removal is not disrupted.
                    CloseContextRequest<AgentSessionContext> closeRequest = new CloseContextRequest<>();
                    closeRequest.setExplicitContext(context);
                    closeRequest.setForce(true);
                    agentSessionCloseOperation.run(closeRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        });
    }

    /**
     * Copies the settings that virtual mount and disk mount requests share, and resolves the
     * recovery point before the context is stored.
     */
    private void fill(AbstractSessionContext<?, ?> context, VirtualMountRequest request) throws RtsItemRecoveryServiceException {
        context.setUserSessionId(request.getUserSessionId());
        context.setHvType(request.getHvType());
        context.setTargetType(request.getType());
        context.setTargetId(request.getId());
        context.setAppScan(request.getAppScan());
        context.setApplicationType(request.getAppType());
        context.setOriginalDriveUuids(request.getOriginalDriveUuids());
        // A new session starts in INITIAL, as an agent session does.
        context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL);
        // A one-element array, because the lambda below cannot assign a local variable.
        Savepoint[] savepoint = new Savepoint[1];
        if (request.getSpId() != null) {
            try {
                // The savepoint is read inside genericResolver.read; any exception becomes
                // RtsItemRecoveryServiceException.
                genericResolver.read(() -> savepoint[0] = genericResolver.get(Savepoint.class, request.getSpId()));
            } catch (Exception e) {
                throw new RtsItemRecoveryServiceException(e);
            }
        }
        // A null spId is stored as 0, and a savepoint that is not found leaves its uuid null, for
        // example spId 42 with no row gives (42, null).
        context.setSavepointInfo(request.getSpId() == null ? 0L : request.getSpId(), savepoint[0] == null ? null : savepoint[0].getUuid());
    }

    /**
     * Every operation lookup goes through here, so each call also renews the session's time to
     * live.
     */
    private AbstractSessionContext<?, ?> retrieveContext(String sessionUuid) throws RtsItemRecoveryServiceException {
        AbstractSessionContext<?, ?> context = ephemeralDataService.getAndProlong(SESSION_STORE, sessionUuid);
        if (Objects.isNull(context)) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.session", sessionUuid));
        }
        return context;
    }

    /**
     * The lookup runs under the context's lock, but the returned operation is then used outside
     * it.
     */
    private ItemRecoveryOperation getOperation(String sessionUuid, String operationId) throws RtsItemRecoveryServiceException {
        AbstractSessionContext<?, ?> context = retrieveContext(sessionUuid);
        synchronized (context.getLOCK()) {
            ItemRecoveryOperation operation = context.getOperations().get(operationId);
            if (operation == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.virtualmount.error.no.such.operation"));
            }
            return operation;
        }
    }

    /**
     * Opening work that reports failures through its operation.
     */
    private interface OpenWork {
        /**
         * Unlike Runnable, this may throw checked exceptions, which run then wraps or alerts.
         */
        void run() throws Exception;
    }

    /**
     * Synchronously, RtsItemRecoveryServiceException passes through unchanged, other exceptions
     * are wrapped, and Errors propagate as they are. Asynchronously, every Throwable only reaches
     * the alerter.
     */
    private void run(boolean async, String taskNameKey, OpenWork work) throws RtsItemRecoveryServiceException {
        if (async) {
            taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), factory -> {
                try {
                    work.run();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
            // The caller returns at once; the queued work reports through its operation and the
            // alerter.
            return;
        }
        try {
            work.run();
        } catch (RtsItemRecoveryServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new RtsItemRecoveryServiceException(e);
        }
    }
}
