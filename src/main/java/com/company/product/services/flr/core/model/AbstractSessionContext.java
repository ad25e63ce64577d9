/*
 * Holds the shared state of one item-level recovery session: identifiers, lifecycle state, target,
 * savepoint, locks, running operations, open OLR sessions keyed by path, and a bounded cache of
 * list results. Subclasses supply me(), so every setter returns the concrete type and calls can be
 * chained. Most fields are volatile, so a value set by one thread is seen by others, and LOCK is
 * handed out for callers that coordinate compound changes. The helpers at the end find which OLR
 * session owns a path by string-prefix matching over the olrSessions keys.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * T is the concrete subclass itself and S is its session type. Because me() returns T, chained
 * setters keep the subclass type, as in ctx.setUuid(u).setState(ACTIVE).
 */
public abstract class AbstractSessionContext<T extends AbstractSessionContext<T, S>, S extends Session> {
    /**
     * Recovery session state.
     */
    public static enum RECOVERY_SESSION_STATE {
        INITIAL,  // Context was created
        OPENING,  // Session opening operation was queuing or performing
        ACTIVE,   // Session is opened
        CLOSED;   // Session was closed
    }

    /**
     * Nothing in this class synchronizes on this object; getLOCK hands it out for callers to
     * synchronize on.
     */
    protected final Object LOCK = new Object();

    /**
     * Context UUID.
     */
    protected String uuid;

    /**
     * User Session ID.
     */
    protected String userSessionId;

    /**
     * Set once at construction; getStartDate falls back to the current time if it is null.
     */
    protected DateTime startDate;

    /**
     * Stays null until setState is called, because the constructor does not set INITIAL.
     */
    protected volatile RECOVERY_SESSION_STATE state;
    protected volatile CommonConstants.HvType hvType;
    protected volatile ResourceConstants.TYPE targetType;
    protected volatile long targetId;
    private volatile long spId;
    private volatile String spUuid;
    protected volatile LockContainer locks;
    private volatile Long transporterLoadRequestId;
    protected volatile FilesystemObjectNameResolver resolver;
    /**
     * setOperations replaces this map wholesale, and getOperations and
     * isProlongableOperationInProgress read whichever map is current.
     */
    private volatile Map<String, ItemRecoveryOperation> operations = new HashMap<>(10);
    private volatile boolean closePending;
    private volatile boolean olrSupport;
    private volatile FlrConstants.APP_TYPE applicationType;
    private volatile Boolean appScan;
    private String proxyTransporterVid;
    private List<String> originalDriveUuids;
    private volatile S session;
    /**
     * Keys are paths used as prefixes by the lookup helpers below. There is no setter, so the map
     * changes only through the reference returned by getOlrSessions.
     */
    private Map<String, OlrSessionInfo> olrSessions = new HashMap<>(3);
    private volatile String lastDownloadOperationId;
    private BackupEncryptionInfo backupEncryptionInfo;
    private AgentSessionContext agentSessionContext;

    /**
     * This map is used to store last 10 user's session list results.
     */
    private volatile Map<String, FlrSessionListResult> listResultCache =
            new LinkedHashMap<String, FlrSessionListResult>(10, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String,FlrSessionListResult> eldest) {
                    // The third constructor argument (true) turns on access order, so each get
                    // moves an entry to the end. Once size exceeds CACHE_MAX_ENTRIES, the least
                    // recently used result is dropped; with a limit of 10, the eleventh put evicts
                    // the entry left untouched longest.
                    return size() > FlrConstants.CACHE_MAX_ENTRIES;
                }
            };

    /**
     * Must return this object, because every setter returns its result for chaining.
     */
    protected abstract T me();

    public AbstractSessionContext() {
        // Stamped when the context is built, not when the session later becomes ACTIVE.
        this.startDate = DatetimeUtils.getCurrentDatetime();
    }

    public Object getLOCK() {
        return LOCK;
    }

    public String getUuid() {
        return uuid;
    }

    public T setUuid(String uuid) {
        this.uuid = uuid;
        return me();
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public T setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
        return me();
    }

    public RECOVERY_SESSION_STATE getState() {
        return state;
    }

    public T setState(RECOVERY_SESSION_STATE state) {
        this.state = state;
        return me();
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public T setHvType(final CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return me();
    }

    public ResourceConstants.TYPE getTargetType() {
        return targetType;
    }

    public T setTargetType(ResourceConstants.TYPE targetType) {
        this.targetType = targetType;
        return me();
    }

    public long getTargetId() {
        return targetId;
    }

    public T setTargetId(final long targetId) {
        this.targetId = targetId;
        return me();
    }

    public long getSpId() {
        return spId;
    }

    public String getSpUuid() {
        return spUuid;
    }

    /**
     * Savepoint id and UUID are only set together, so both always come from the same call.
     */
    public T setSavepointInfo(long spId, String spUuid) {
        this.spId = spId;
        this.spUuid = spUuid;
        return me();
    }

    public LockContainer getLocks() {
        return locks;
    }

    public T setLocks(LockContainer locks) {
        this.locks = locks;
        return me();
    }

    public Long getTransporterLoadRequestId() {
        return transporterLoadRequestId;
    }

    public T setTransporterLoadRequestId(Long transporterLoadRequestId) {
        this.transporterLoadRequestId = transporterLoadRequestId;
        return me();
    }

    public FilesystemObjectNameResolver getResolver() {
        return resolver;
    }

    public T setResolver(final FilesystemObjectNameResolver resolver) {
        this.resolver = resolver;
        return me();
    }

    /**
     * Returns the map itself rather than a copy, so changes made by callers are seen by
     * isProlongableOperationInProgress.
     */
    public Map<String, ItemRecoveryOperation> getOperations() {
        return operations;
    }

    public T setOperations(Map<String, ItemRecoveryOperation> operations) {
        this.operations = operations;
        return me();
    }

    public boolean isClosePending() {
        return closePending;
    }

    public T setClosePending(boolean closePending) {
        this.closePending = closePending;
        return me();
    }

    public boolean isOlrSupport() {
        return olrSupport;
    }

    public T setOlrSupport(boolean olrSupport) {
        this.olrSupport = olrSupport;
        return me();
    }

    public FlrConstants.APP_TYPE getApplicationType() {
        return applicationType;
    }

    public T setApplicationType(final FlrConstants.APP_TYPE applicationType) {
        this.applicationType = applicationType;
        return me();
    }

    public Boolean getAppScan() {
        return appScan;
    }

    public T setAppScan(final Boolean appScan) {
        this.appScan = appScan;
        return me();
    }

    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    public T setProxyTransporterVid(final String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return me();
    }

    public List<String> getOriginalDriveUuids() {
        return originalDriveUuids;
    }

    public T setOriginalDriveUuids(List<String> originalDriveUuids) {
        this.originalDriveUuids = originalDriveUuids;
        return me();
    }

    public AgentSessionContext getAgentSessionContext() {
        return agentSessionContext;
    }

    public T setAgentSessionContext(final AgentSessionContext agentSessionContext) {
        this.agentSessionContext = agentSessionContext;
        return me();
    }

    public S getSession() {
        return session;
    }

    public T setSession(S session) {
        this.session = session;
        return me();
    }

    /**
     * Returns the live map, so the sessions callers put here are what the prefix lookups below
     * search.
     */
    public Map<String, OlrSessionInfo> getOlrSessions() {
        return olrSessions;
    }

    public Map<String, FlrSessionListResult> getListResultCache() {
        return listResultCache;
    }

    public String getLastDownloadOperationId() {
        return lastDownloadOperationId;
    }

    public T setLastDownloadOperationId(String lastDownloadOperationId) {
        this.lastDownloadOperationId = lastDownloadOperationId;
        return me();
    }

    public DateTime getStartDate() {
        return startDate == null ? DateTime.now() : startDate;
    }

    /**
     * Returns the value of the first key that is a string prefix of pathToCheck, or null if no key
     * is. When several keys are prefixes, HashMap iteration order decides which wins. An exact
     * match counts, so key "/db" yields its session for both "/db" and "/db/t1".
     */
    public OlrSessionInfo getOlrSessionInfo(String pathToCheck) {
        for (String path : getOlrSessions().keySet()) {
            if (pathToCheck.startsWith(path)) {
                return getOlrSessions().get(path);
            }
        }

        return null;
    }

    /**
     * Same prefix search, but an exact match is skipped: with key "/db", the path "/db" gives null
     * while "/db/t1" gives that session.
     */
    public OlrSessionInfo getOlrSessionIgnoreRootPath(String pathToCheck) {
        for (String path : getOlrSessions().keySet()) {
            if (!pathToCheck.equals(path) && pathToCheck.startsWith(path)) {
                return getOlrSessions().get(path);
            }
        }

        return null;
    }

    public BackupEncryptionInfo getBackupEncryptionInfo() {
        return backupEncryptionInfo;
    }

    public T setBackupEncryptionInfo(final BackupEncryptionInfo backupEncryptionInfo) {
        this.backupEncryptionInfo = backupEncryptionInfo;
        return me();
    }

    /**
     * Returns true as soon as any current operation passes the OlrUtils check; an empty operation
     * map gives false.
     */
    public boolean isProlongableOperationInProgress() {
        for (ItemRecoveryOperation operation : getOperations().values()) {
            if (OlrUtils.isProlongableOperationInProgress(operation)) return true;
        }

        return false;
    }

    public boolean doPathsBelongToSingleSession(List<String> paths) {
        // Returns true without scanning when there is exactly one session or exactly one path.
        if (getOlrSessions().size() == 1 || paths.size() == 1) return true;

        String matchedSessionPath = null;
        // Remembers the first session key matched and returns false on any different matching key.
        // Paths under no key are ignored, so an empty list or no match at all gives true. With
        // keys "/a" and "/b" and paths "/a/1" and "/b/2", "/a" is remembered, then "/b" differs
        // and the result is false.
        for (String path : paths) {
            for (String sessionPath : getOlrSessions().keySet()) {
                if (path.startsWith(sessionPath)) {
                    if (matchedSessionPath == null) {
                        matchedSessionPath = sessionPath;
                    } else if (!matchedSessionPath.equals(sessionPath)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
