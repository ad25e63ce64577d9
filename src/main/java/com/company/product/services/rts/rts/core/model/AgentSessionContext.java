/*
 * Holds the mutable state of one agent session over its whole life. This covers how the target is
 * reached (VM, IP or transporter), credentials, host and transporter details, the selected
 * instance and its bitness, known databases, snapshot options, script progress flags and objects
 * reported as created. Values are written through setters that return this, and the inherited me()
 * lets base-class setters chain the same way. Several flags are volatile, so a change made on one
 * thread is seen by readers on others without locking. Snapshot reversal is reported only when
 * creation was also requested and a snapshot id has been recorded.
 */
package com.company.product.services.rts.rts.core.model;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.AbstractFlrSessionContext;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AgentSessionContext extends AbstractFlrSessionContext<AgentSessionContext> {

    public enum INSTANCE_TYPE {
        X64, X86
    }

    public enum CONNECTION_TYPE {
        VM, IP,TRANSPORTER
    }

    private String vid;

    private String transporterVid;
    private TransporterHost transporterHost;
    private TransporterHost proxyTransporterHost;

    private String ipAddress;
    private Integer port;
    private CredentialDto credential;

    private HostInfo hostInfo;
    /**
     * Held apart from transporterHost and proxyTransporterHost; each of the three is set through
     * its own setter.
     */
    private TransporterHost transporterHostProxyInfo;

    private String instance;
    /**
     * Volatile, like the script flags below: each read sees the latest write from any thread, but
     * a check followed by a set is not atomic.
     */
    private volatile String msAdDatabasePath;

    /**
     * Keyed by path. It is created empty in the constructor, so the add and lookup methods never
     * meet a null map.
     */
    private Map<String, DatabaseInfo> databaseInfoMap;
    private VirtualMountSessionContext virtualMountSessionContext;

    private ReportObjectCreatedRequest agentVolatileObject;
    private ReportObjectCreatedRequest mountedTargetsVolatileObject;

    /**
     * runningScript, abandonedScript and scriptsDeployed are separate volatile flags; no method
     * here updates two of them together.
     */
    private volatile boolean runningScript;
    private volatile boolean abandonedScript;

    private volatile boolean scriptsDeployed;

    /**
     * isWindows, isProxyTransporterWindows and isSourceWindows are independent flags, each set on
     * its own; none is derived from the others.
     */
    private boolean isWindows;

    private boolean isProxyTransporterWindows;

    private boolean isSourceWindows;

    /**
     * Maps instance names to their bitness; is32BitInstance reads it using the current instance as
     * the key.
     */
    private Map<String, INSTANCE_TYPE> instances;

    private AgentSessionContext.CONNECTION_TYPE connectionType;

    private FlrConstants.APP_TYPE applicationType;

    private List<String> databaseList;

    private String snapshotId;
    /**
     * Boxed Booleans, but the constructor sets both to false and their setters turn null into
     * false, so the unboxing in isCreateSnapshot and isRevertSnapshot does not meet null.
     */
    private Boolean createSnapshot;
    private Boolean revertSnapshot;
    private boolean snapshotPowerOn;
    private CredentialDto cifsCredentials;
    /**
     * By default, prerequisite checks are on and the session is marked new, while cleanup on
     * failure, the Linux agent install attempt and the proxy mount are off.
     */
    private boolean runCleanupOnFailures = false;
    private boolean checkPrerequisites = true;
    private boolean tryInstallAgentLinux = false;
    private boolean checkService;
    private boolean isNew = true;
    private boolean mountToProxyTransporter = false;
    /**
     * Boxed, so it stays null until set; callers that unbox it must handle that.
     */
    private Integer windowsDriveLetterCount;
    /**
     * Delegates with a null uuid; every other default comes from the main constructor.
     */
    public AgentSessionContext() {
        this(null);
    }

    public AgentSessionContext(String uuid) {
        super();
        // uuid is an inherited field, assigned here after the base constructor has run.
        this.uuid = uuid;
        this.databaseInfoMap = new HashMap<>();
        this.instances = new HashMap<>();
        this.createSnapshot = false;
        this.revertSnapshot = false;
        this.databaseList = new ArrayList<>();
    }

    /**
     * Supplies the self type to the generic base class, so its chained setters return
     * AgentSessionContext rather than the base type.
     */
    @Override
    protected AgentSessionContext me() {
        return this;
    }

    public String getVid() {
        return vid;
    }

    public AgentSessionContext setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public AgentSessionContext setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public AgentSessionContext setPort(Integer port) {
        this.port = port;
        return this;
    }

    public CredentialDto getCredential() {
        return credential;
    }

    public AgentSessionContext setCredential(CredentialDto credential) {
        this.credential = credential;
        return this;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public AgentSessionContext setHostInfo(HostInfo hostInfo) {
        this.hostInfo = hostInfo;
        return this;
    }

    public VirtualMountSessionContext getVirtualMountSessionContext() {
        return virtualMountSessionContext;
    }

    public AgentSessionContext setVirtualMountSessionContext(VirtualMountSessionContext virtualMountSessionContext) {
        this.virtualMountSessionContext = virtualMountSessionContext;
        return this;
    }

    public String getInstance() {
        return instance;
    }

    public AgentSessionContext setInstance(String instance) {
        this.instance = instance;
        return this;
    }

    public String getMsAdDatabasePath() {
        return msAdDatabasePath;
    }

    public AgentSessionContext setMsAdDatabasePath(String msAdDatabasePath) {
        this.msAdDatabasePath = msAdDatabasePath;
        return this;
    }

    /**
     * HashMap put: a second call with the same path replaces the earlier info.
     */
    public void addDatabaseInfo(String path, DatabaseInfo info) {
        databaseInfoMap.put(path, info);
    }

    public DatabaseInfo getDatabaseInfo(String path) {
        return databaseInfoMap.get(path);
    }

    /**
     * Tests get() against null, so a path stored with a null value counts as absent.
     */
    public boolean hasDatabaseInfo(String path) {
        return databaseInfoMap.get(path) != null;
    }



    /**
     * Recovery progress is tracked by the base class's prolongable-operation state; this method
     * only reads that state.
     */
    public boolean isRecoveryInProgress(){
        return isProlongableOperationInProgress();
    }

    public ReportObjectCreatedRequest getAgentVolatileObject() {
        return agentVolatileObject;
    }

    public AgentSessionContext setAgentVolatileObject(ReportObjectCreatedRequest agentVolatileObject) {
        this.agentVolatileObject = agentVolatileObject;
        return this;
    }

    public ReportObjectCreatedRequest getMountedTargetsVolatileObject() {
        return mountedTargetsVolatileObject;
    }

    public AgentSessionContext setMountedTargetsVolatileObject(ReportObjectCreatedRequest mountedTargetsVolatileObject) {
        this.mountedTargetsVolatileObject = mountedTargetsVolatileObject;
        return this;
    }

    public boolean isRunningScript() {
        return runningScript;
    }

    public AgentSessionContext setRunningScript(boolean runningScript) {
        this.runningScript = runningScript;
        return this;
    }

    public boolean isAbandonedScript() {
        return abandonedScript;
    }

    public AgentSessionContext setAbandonedScript(boolean abandonedScript) {
        this.abandonedScript = abandonedScript;
        return this;
    }

    public boolean isScriptsDeployed() {
        return scriptsDeployed;
    }

    public AgentSessionContext setScriptsDeployed(boolean scriptsDeployed) {
        this.scriptsDeployed = scriptsDeployed;
        return this;
    }

    public boolean isWindows() {
        return isWindows;
    }

    public AgentSessionContext setWindows(boolean windows) {
        isWindows = windows;
        return this;
    }

    public boolean isProxyTransporterWindows() {
        return isProxyTransporterWindows;
    }

    public AgentSessionContext setProxyTransporterWindows(boolean proxyTransporterWindows) {
        isProxyTransporterWindows = proxyTransporterWindows;
        return this;
    }

    public boolean isSourceWindows() {
        return isSourceWindows;
    }

    public AgentSessionContext setSourceWindows(boolean sourceWindows) {
        isSourceWindows = sourceWindows;
        return this;
    }

    public String getTransporterVid() {
        return transporterVid;
    }

    public AgentSessionContext setTransporterVid(String transporterVid) {
        this.transporterVid = transporterVid;
        return this;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public AgentSessionContext setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    /**
     * True only when the current instance is registered as X86. Example: after addInstance("SQL1",
     * X86) and setInstance("SQL1") it returns true. With instance "SQL2" unregistered, get yields
     * null and the result is false, as it also is for X64.
     */
    public boolean is32BitInstance(){
        return INSTANCE_TYPE.X86 == instances.get(instance);
    }

    /**
     * Registering the same name twice keeps the last type given.
     */
    public void addInstance(String instanceName, INSTANCE_TYPE instanceType){
        instances.put(instanceName, instanceType);
    }

    /**
     * Overrides the base accessor so the application type is kept in this class's own field.
     */
    @Override
    public FlrConstants.APP_TYPE getApplicationType() {
        return applicationType;
    }

    @Override
    public AgentSessionContext setApplicationType(FlrConstants.APP_TYPE applicationType) {
        this.applicationType = applicationType;
        return this;
    }

    public CONNECTION_TYPE getConnectionType() {
        return connectionType;
    }

    public AgentSessionContext setConnectionType(CONNECTION_TYPE connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public AgentSessionContext setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
        return this;
    }

    public boolean isCreateSnapshot() {
        return createSnapshot;
    }

    /**
     * A null argument is turned into false before storing, keeping the field non-null.
     */
    public AgentSessionContext setCreateSnapshot(Boolean createSnapshot) {
        if(Objects.isNull(createSnapshot)) {
            createSnapshot = false;
        }
        this.createSnapshot = createSnapshot;
        return this;
    }

    /**
     * All three conditions must hold. For instance, revertSnapshot true with createSnapshot false
     * gives false, and both true with no snapshotId recorded also gives false.
     */
    public Boolean isRevertSnapshot() {
        return createSnapshot && revertSnapshot && snapshotId != null;
    }

    public AgentSessionContext setRevertSnapshot(Boolean revertSnapshot) {
        if(Objects.isNull(revertSnapshot)){
            revertSnapshot = false;
        }
        this.revertSnapshot = revertSnapshot;
        return this;
    }

    /**
     * Returns the primitive field boxed, so the result is never null.
     */
    public Boolean isSnapshotPowerOn() {
        return snapshotPowerOn;
    }

    public AgentSessionContext setSnapshotPowerOn(boolean snapshotPowerOn) {
        this.snapshotPowerOn = snapshotPowerOn;
        return this;
    }

    /**
     * Exact match against the recorded database paths; addDatabasePath does not reject duplicates.
     */
    public boolean isDatabaseInList(String databasePath){
        return this.databaseList.contains(databasePath);
    }

    public void addDatabasePath(String databasePath) {
        this.databaseList.add(databasePath);
    }

    /**
     * Prefix match: returns true as soon as any recorded entry starts the path, e.g. the entry
     * "D:\data" matches "D:\data\sales.mdf". The test is a plain string prefix with no separator
     * check, and an empty list gives false.
     */
    public boolean isPathInList(String path){
        for(String database : databaseList){
            if(path.startsWith(database))
                return true;
        }
        return false;
    }

    public CredentialDto getCifsCredentials() {
        return cifsCredentials;
    }

    /**
     * Unlike the other setters this returns void, so it cannot sit inside a setter chain.
     */
    public void setCifsCredentials(CredentialDto cifsCredentials) {
        this.cifsCredentials = cifsCredentials;
    }

    public boolean isRunCleanupOnFailures() {
        return runCleanupOnFailures;
    }

    public AgentSessionContext setRunCleanupOnFailures(final boolean runCleanupOnFailures) {
        this.runCleanupOnFailures = runCleanupOnFailures;
        return this;
    }

    public boolean isCheckPrerequisites() {
        return checkPrerequisites;
    }

    public AgentSessionContext setCheckPrerequisites(final boolean checkPrerequisites) {
        this.checkPrerequisites = checkPrerequisites;
        return this;
    }

    public boolean isTryInstallAgentLinux() {
        return tryInstallAgentLinux;
    }

    public AgentSessionContext setTryInstallAgentLinux(final boolean tryInstallAgentLinux) {
        this.tryInstallAgentLinux = tryInstallAgentLinux;
        return this;
    }

    public boolean isCheckService() {
        return checkService;
    }

    public AgentSessionContext setCheckService(boolean checkService) {
        this.checkService = checkService;
        return this;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public AgentSessionContext setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;
        return this;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * The parameter is named aNew because new is a Java keyword.
     */
    public AgentSessionContext setNew(final boolean aNew) {
        isNew = aNew;
        return this;
    }

    public boolean isMountToProxyTransporter() {
        return mountToProxyTransporter;
    }

    public AgentSessionContext setMountToProxyTransporter(final boolean mountToProxyTransporter) {
        this.mountToProxyTransporter = mountToProxyTransporter;
        return this;
    }

    public TransporterHost getTransporterHostProxyInfo() {
        return transporterHostProxyInfo;
    }

    public AgentSessionContext setTransporterHostProxyInfo(TransporterHost transporterHostProxyInfo) {
        this.transporterHostProxyInfo = transporterHostProxyInfo;
        return this;
    }

    public Integer getWindowsDriveLetterCount() {
        return windowsDriveLetterCount;
    }

    public AgentSessionContext setWindowsDriveLetterCount(Integer windowsDriveLetterCount) {
        this.windowsDriveLetterCount = windowsDriveLetterCount;
        return this;
    }
}
