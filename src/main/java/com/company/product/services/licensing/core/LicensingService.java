/*
 * Answers licensing questions for the current tenant, or for one given by tid, from the
 * LicensingState held in LicensingStateHolder.STATE. Installs, reloads and compliance checks are
 * handed to the operation beans. Usage and allocation figures come from
 * LicensedUnitsManagementService. Limits come from the tenant's state, except allocation and
 * global socket limits, which come from the master tenant's state. accountElapsedTime is the
 * periodic driver: under a lock on STATE it adds time to the master licence and persists it, then
 * may enter limited mode, rerun job compliance and raise expiry notifications.
 */
package com.company.product.services.licensing.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingConstants.TIMING_MODE;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.constants.CommonConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.licensing.events.LicenseExpiredAndGracePeriodActivatedAlarm;
import com.company.product.services.licensing.events.LicenseExpiresAndGracePeriodDaysChangedEvent;
import com.company.product.services.licensing.events.LicenseHasExpiredAlarm;
import com.company.product.services.licensing.events.LicenseWillExpireAlarm;
import com.company.product.services.licensing.events.MaintenanceAndSubscriptionHasEndedAlarm;
import com.company.product.services.licensing.events.MaintenanceAndSubscriptionWillEndAlarm;
import com.company.product.services.licensing.events.MaintenanceHasEndedAlarm;
import com.company.product.services.licensing.events.MaintenanceWillEndAlarm;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.call.ResourceUsageResponse;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.exception.LicenseNotEnoughUnits;
import com.company.product.services.licensing.core.call.ExtendedLicenseInfoResponse;
import com.company.product.services.licensing.core.call.InstallLicenseRequest;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.call.ResourceUsageDetailsResponse;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.model.LicensingStateHolder;
import com.company.product.services.licensing.core.model.SupportData;
import com.company.product.services.licensing.core.operations.CheckJobForLicenseComplianceOperation;
import com.company.product.services.licensing.core.operations.CheckJobsForLicenseComplianceOperation;
import com.company.product.services.licensing.core.operations.InstallLicenseOperation;
import com.company.product.services.licensing.core.operations.InstallTenantLicenseOperation;
import com.company.product.services.licensing.events.LimitedModeEnter;
import com.company.product.services.licensing.hive.HiveLicensingState;
import com.company.product.services.licensing.hive.SystemDataHive;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusService;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.licensing.status.LicensingStatusService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.logging.Alerter;

import java.io.File;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * The licensing service the rest of the program asks: what the licence of a tenant allows, its
 * expiry and maintenance, its usage and allocation, the compliance checks and the accounting of
 * the time a licence has worked.
 *
 * Nothing is allowed without a licence: when no state is loaded, or the loaded state has no
 * licence, canDo answers false and the program runs in limited mode. (Expiry concerns an
 * installed licence only: without one, isExpiredLicense and isGracePeriodModeEnded answer false.)
 */
@Service
public class LicensingService {

    /**
     * Days before the end of the licence (or of its maintenance) from which a warning is given
     * each day.
     */
    static final int NOTIFY_DAYS = 30;
    /**
     * Settings keys that keep the last notified marker: days left, or a negative marker. A warning
     * is raised only when the marker changes, so each value warns once.
     */
    static final String NOTIFIED_EXPIRES_DAYS_SETTING = "system.licensing.notified.expires.days";
    static final String NOTIFIED_MAINTENANCE_DAYS_SETTING = "system.licensing.notified.maintenance.days";
    /**
     * Negative markers for past the end date and past the grace period. Day counts computed from a
     * non-negative time left are never negative, so the markers cannot collide with them.
     */
    private static final int NOTIFIED_EXPIRED = -2;
    private static final int NOTIFIED_GRACE_ENDED = -3;

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private SystemDataHive hive;

    @Autowired
    private LicensingStatusService licensingStatusService;

    @Autowired
    private LicensingJobStatusService licensingJobStatusService;

    @Autowired
    private LicensedUnitsManagementService licensedUnitsManagementService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * The operation beans are resolved lazily, on first use, rather than when this service is
     * built.
     */
    @Autowired
    @Lazy
    private InstallLicenseOperation installLicenseOperation;

    @Autowired
    @Lazy
    private InstallTenantLicenseOperation installTenantLicenseOperation;

    @Autowired
    @Lazy
    private CheckJobsForLicenseComplianceOperation checkJobsForLicenseComplianceOperation;

    @Autowired
    @Lazy
    private CheckJobForLicenseComplianceOperation checkJobForLicenseComplianceOperation;

    // ----- state -----

    /**
     * The loaded state of the current tenant, or null.
     */
    public LicensingState getState() {
        return LicensingStateHolder.STATE.get();
    }

    public LicensingState getState(@N String tid) {
        // A null tid means the current tenant, so getState(null) gives the same as getState().
        return tid == null ? LicensingStateHolder.STATE.get() : LicensingStateHolder.STATE.get(tid);
    }

    public boolean hasLicense() {
        LicensingState state = getState();
        return state != null && state.hasLicenseInstalled();
    }

    /**
     * Whether the licence of the current tenant allows the property. A property the licence does
     * not set gives defaultValue, but only when a licence is installed and not in limited mode.
     */
    public boolean canDo(PROPERTY property, boolean defaultValue) {
        LicensingState state = getState();
        return state != null && state.canDo(property, defaultValue);
    }

    public boolean canDo(@N String tid, PROPERTY property, boolean defaultValue) {
        LicensingState state = getState(tid);
        return state != null && state.canDo(property, defaultValue);
    }

    /**
     * Refuses a request that asks for a feature (requested true) the licence does not allow.
     */
    public void assertCanDo(PROPERTY property, @N Boolean requested, String parameterName) {
        // Only an explicit TRUE is checked; null and false pass even when the property is not
        // licensed. The check uses false as default, so a property the licence leaves unset is
        // refused.
        if (Boolean.TRUE.equals(requested) && !canDo(property, false)) {
            throw new AccessDeniedException(Lang.get("services.licensing.not.licensed.parameter", parameterName, property));
        }
    }

    /**
     * Whether the installed licence has expired. Without a licence nothing can expire (and
     * nothing is allowed either, see canDo).
     */
    public boolean isExpiredLicense() {
        LicensingState state = getState();
        return state != null && state.hasLicenseInstalled() && state.isExpired();
    }

    /**
     * Whether the grace period after the expiry of the installed licence has ended; false without
     * a licence.
     */
    public boolean isGracePeriodModeEnded() {
        LicensingState state = getState();
        return state != null && state.hasLicenseInstalled() && state.isGracePeriodModeEnded();
    }

    /**
     * Unlike the expiry checks, a missing state counts as maintenance ended and as limited mode:
     * with no state loaded both answer true.
     */
    public boolean isMaintenanceHasEnded() {
        LicensingState state = getState();
        return state == null || state.isMaintenanceHasEnded();
    }

    public boolean isLimitedMode() {
        LicensingState state = getState();
        return state == null || state.isLimitedMode();
    }

    public LicensingConstants.TYPE getLicenseType() {
        LicensingState state = getState();
        return state == null ? null : state.getType();
    }

    public String getLicenseSerial() {
        LicensingState state = getState();
        return state == null || !state.hasLicenseInstalled() ? null : state.getLicense().getUuid();
    }

    public LIMIT_MODE getLicensingMode() {
        LicensingState state = getState();
        // Without a loaded state the unit limit type defaults to VM.
        return state == null ? LIMIT_MODE.VM : state.getLicenseUnitLimitType();
    }

    /**
     * The timing mode of the master tenant's licence; NORMAL without one.
     */
    public TIMING_MODE getTimingMode() {
        // Reads the master tenant's state, not the current tenant's.
        LicensingState state = LicensingStateHolder.STATE.getMaster();
        return state == null ? TIMING_MODE.NORMAL : state.getTimingMode();
    }

    public LicenseInfoResponse getLicenseInfo() {
        LicensingState state = getState();
        LicenseInfoResponse response = new LicenseInfoResponse();
        if (state == null || !state.hasLicenseInstalled()) {
            return response.setInstalled(false)
                    .setHasExpiration(true)
                    .setExpiresIn(-1L)
                    .setGracePeriodEndsIn(-1L)
                    .setLimitedMode(true);
        }
        ProductLicense license = state.getLicense();
        // Purpose and vendor are strings on the licence and are turned into enums by toEnum. An
        // unknown or missing value becomes null instead of failing.
        return response.setInstalled(true)
                .setWorkloadLicense(state.isWorkloadLicense())
                .setSerial(license.getUuid())
                .setClient(license.getOwnerName())
                .setType(state.getType())
                .setPurpose(toEnum(LicensingConstants.PURPOSE.class, license.getPurpose()))
                .setVendor(toEnum(LicensingConstants.VENDOR.class, license.getVendor()))
                .setMaintenanceMode((LicensingConstants.MAINTENANCE_MODE) state.getProperty(PROPERTY.MAINTENANCE_MODE))
                .setHasExpiration(state.hasExpiration())
                .setExpiresIn(state.getExpiresIn())
                .setGracePeriodEndsIn(state.getGracePeriodEndsIn())
                .setHasMaintenanceEnd(state.hasMaintenanceEnd())
                .setMaintenanceEndsIn(state.getMaintenanceEndsIn())
                .setMaintenanceEndDate(state.getMaintenanceEndDate())
                .setLimitedMode(state.isLimitedMode())
                .setPerpetualWithSubscriptionLimitedMode(state.isPerpetualWithSubscriptionLimitedMode());
    }

    /**
     * Trims and upper-cases before the lookup: a value " abc " is looked up as ABC. A name the
     * enum lacks gives null instead of IllegalArgumentException.
     */
    private static <E extends Enum<E>> E toEnum(Class<E> type, @N String value) {
        if (value == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ----- usage and allocation -----

    /**
     * The units allocated to all tenants, the global socket limits of the master licence and the
     * properties of the current tenant's licence.
     */
    public ExtendedLicenseInfoResponse getExtendedLicenseInfo() {
        LicensingState state = getState();
        LicensingState master = LicensingStateHolder.STATE.getMaster();
        // Totals are counted in the unit kind of the current tenant's licence, which is VM when no
        // state is loaded.
        AllocationInfo total = licensedUnitsManagementService.getAllocatedUnitTotal(getLicensingMode());
        // Missing integer totals become 0 through intOf. The two NAS totals are passed on as
        // returned.
        ExtendedLicenseInfoResponse response = new ExtendedLicenseInfoResponse()
                .setTotalAllocatedUnits(intOf(total.getAllocated()))
                .setTotalAllocatedEc2InstanceUnits(intOf(total.getAllocatedEc2Instances()))
                .setTotalAllocatedPhysicalServerUnits(intOf(total.getAllocatedPhysicalServers()))
                .setTotalAllocatedPhysicalWorkstationUnits(intOf(total.getAllocatedPhysicalWorkstations()))
                .setTotalAllocatedOffice365UserUnits(intOf(total.getAllocatedOffice365Users()))
                .setTotalAllocatedOracleDatabaseUnits(intOf(total.getAllocatedOracleDatabases()))
                .setTotalAllocatedNasSizeUnits(total.getAllocatedTotalNasSize())
                .setTotalAllocatedUnitsForRtr(intOf(total.getAllocatedForRtr()))
                .setTotalAllocatedUnitsForMonitoring(intOf(total.getAllocatedForMonitoring()))
                .setTotalAllocatedNasSizeSubscriptionUnits(total.getAllocatedTotalNasSizeSubscription());
        // Global socket limits come only from the master state. With no master state they are not
        // set here.
        if (master != null) {
            response.setGlobalSocketLimit(master.getInteger(PROPERTY.SOCKET_COUNT))
                    .setGlobalSocketLimitForRtr(master.getInteger(PROPERTY.SOCKET_COUNT_FOR_RTR))
                    .setGlobalSocketLimitForMonitoring(master.getInteger(PROPERTY.SOCKET_COUNT_FOR_MONITORING));
        }
        // Without a current state the licence properties are an empty, immutable map.
        response.setLicenseProperties(state == null ? Map.of() : state.getActiveProperties());
        return response;
    }

    /**
     * Null-to-zero helpers for boxed counts that may be missing.
     */
    private static int intOf(@N Integer value) {
        return value == null ? 0 : value;
    }

    private static long longOf(@N Long value) {
        return value == null ? 0L : value;
    }

    /**
     * The units in use by the tenant (all tenants for null).
     */
    public ResourceUsageSummaryResponse getResourceUsageSummary(@N String tid) {
        // The NAS subscription limit comes from the tenant's state (the current one for a null
        // tid). It stays null when no state is loaded.
        LicensingState state = getState(tid);
        Long nasSubscriptionLimit = state == null ? null : state.getLong(PROPERTY.TOTAL_NAS_SIZE_SUBSCRIPTION);
        // A null tid selects all-tenant totals for the VM figure, the three socket figures, Oracle
        // databases and NAS. A null VM total reads as 0 and a null NAS total as 0 through longOf.
        // The other counts receive tid as is, null included.
        boolean all = tid == null;
        return new ResourceUsageSummaryResponse(
                all ? licensedUnitsManagementService.getUsedUnitCountTotal(LIMIT_MODE.VM).getAllocated() == null ? 0 : licensedUnitsManagementService.getUsedUnitCountTotal(LIMIT_MODE.VM).getAllocated()
                        : licensedUnitsManagementService.getUsedVmCount(tid),
                all ? licensedUnitsManagementService.getUsedSocketCountTotal() : licensedUnitsManagementService.getUsedSocketCount(tid, null),
                licensedUnitsManagementService.getUsedEc2InstanceCount(tid),
                licensedUnitsManagementService.getUsedPhysicalServerCount(tid),
                licensedUnitsManagementService.getUsedPhysicalWorkstationCount(tid),
                licensedUnitsManagementService.getUsedOffice365UserCount(tid),
                all ? licensedUnitsManagementService.getUsedOracleDatabaseCountTotal() : licensedUnitsManagementService.getUsedOracleDatabaseCount(tid),
                licensedUnitsManagementService.getUsedVmCountForRtr(tid),
                all ? licensedUnitsManagementService.getUsedSocketCountTotalForRtr() : licensedUnitsManagementService.getUsedSocketCountForRtr(tid, null),
                licensedUnitsManagementService.getUsedVmCountForMonitoring(tid),
                all ? licensedUnitsManagementService.getUsedSocketCountTotalForMonitoring() : licensedUnitsManagementService.getUsedSocketCountForMonitoring(tid, null),
                all ? longOf(licensedUnitsManagementService.getUsedNasCountTotal()) : licensedUnitsManagementService.getUsedNasCount(tid),
                0L,
                nasSubscriptionLimit);
    }

    /**
     * The units the licence of the current tenant provides. An unlimited kind reads
     * Integer.MAX_VALUE; without a licence everything is 0.
     */
    public ResourceUsageSummaryResponse getAvailableResource() {
        LicensingState state = getState();
        // Without a licence every amount provided is zero.
        if (state == null || !state.hasLicenseInstalled()) {
            return new ResourceUsageSummaryResponse(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L, 0L, 0L);
        }
        // limit turns a kind the licence leaves unset into Integer.MAX_VALUE. A licence with
        // VM_COUNT 50 and no SOCKET_COUNT provides 50 VMs and Integer.MAX_VALUE sockets. An unset
        // TOTAL_NAS_SIZE likewise becomes Long.MAX_VALUE.
        return new ResourceUsageSummaryResponse(
                limit(state, PROPERTY.VM_COUNT),
                limit(state, PROPERTY.SOCKET_COUNT),
                limit(state, PROPERTY.EC2_INSTANCE_COUNT),
                limit(state, PROPERTY.PHYSICAL_SERVER_COUNT),
                limit(state, PROPERTY.PHYSICAL_WORKSTATION_COUNT),
                limit(state, PROPERTY.OFFICE365_USER_COUNT),
                limit(state, PROPERTY.ORACLE_DATABASE_COUNT),
                limit(state, PROPERTY.VM_COUNT_FOR_RTR),
                limit(state, PROPERTY.SOCKET_COUNT_FOR_RTR),
                limit(state, PROPERTY.VM_COUNT_FOR_MONITORING),
                limit(state, PROPERTY.SOCKET_COUNT_FOR_MONITORING),
                state.getLong(PROPERTY.TOTAL_NAS_SIZE) == null ? Long.MAX_VALUE : state.getLong(PROPERTY.TOTAL_NAS_SIZE),
                state.getLong(PROPERTY.TOTAL_NAS_SIZE_SUBSCRIPTION) == null ? 0L : state.getLong(PROPERTY.TOTAL_NAS_SIZE_SUBSCRIPTION),
                state.getLong(PROPERTY.TOTAL_NAS_SIZE_SUBSCRIPTION));
    }

    /**
     * Gives a tenant its allocation out of the units of the master licence: refused when the tenants together
     * would get more than the licence gives (a unit the licence does not limit is not checked); without a licence
     * there are no units to give.
     */
    public void allocateUnits(String tid, AllocationInfo allocation) throws LicenseNotEnoughUnits {
        // Limits always come from the master tenant's state, whichever tenant is being allocated.
        LicensingState master = getState(MultitenancyConstants.MASTER_TENANT_UUID);
        boolean licensed = master != null && master.hasLicenseInstalled();
        // The unit limit type chooses the main count. Under a socket licence that is SOCKET_COUNT
        // and SOCKET_COUNT_FOR_RTR, otherwise VM_COUNT and VM_COUNT_FOR_RTR. Without a licence the
        // mode is VM and every limit is an explicit zero.
        LicensingConstants.LIMIT_MODE mode = licensed ? master.getLicenseUnitLimitType() : LicensingConstants.LIMIT_MODE.VM;
        boolean sockets = mode == LicensingConstants.LIMIT_MODE.SOCKET;
        // Limits the licence leaves unset reach the units service as null, while the unlicensed
        // case passes zeros. The workload flag is false without a licence.
        licensedUnitsManagementService.allocateUnits(tid,
                licensed ? master.getInteger(sockets ? PROPERTY.SOCKET_COUNT : PROPERTY.VM_COUNT) : Integer.valueOf(0), mode,
                licensed ? master.getInteger(PROPERTY.EC2_INSTANCE_COUNT) : Integer.valueOf(0),
                licensed ? master.getInteger(PROPERTY.PHYSICAL_SERVER_COUNT) : Integer.valueOf(0),
                licensed ? master.getInteger(PROPERTY.PHYSICAL_WORKSTATION_COUNT) : Integer.valueOf(0),
                licensed ? master.getInteger(PROPERTY.OFFICE365_USER_COUNT) : Integer.valueOf(0),
                licensed ? master.getInteger(PROPERTY.ORACLE_DATABASE_COUNT) : Integer.valueOf(0),
                licensed ? master.getLong(PROPERTY.TOTAL_NAS_SIZE) : Long.valueOf(0L),
                licensed && master.isWorkloadLicense(), allocation,
                licensed ? master.getInteger(sockets ? PROPERTY.SOCKET_COUNT_FOR_RTR : PROPERTY.VM_COUNT_FOR_RTR) : Integer.valueOf(0),
                licensed ? master.getLong(PROPERTY.TOTAL_NAS_SIZE_SUBSCRIPTION) : Long.valueOf(0L));
    }

    private static int limit(LicensingState state, PROPERTY property) {
        Integer value = state.getInteger(property);
        return value == null ? Integer.MAX_VALUE : value;
    }

    public ResourceUsageDetailsResponse getResourceUsageDetails(@N String tid, @N Long excludedJobId) {
        // tid and excludedJobId go straight to the units service. The three host info lists come
        // from separate calls that take no tenant.
        ResourceUsageResponse usage = licensedUnitsManagementService.getResourceUsage(tid, excludedJobId);
        return new ResourceUsageDetailsResponse(
                usage.getUsedHosts(), usage.getUsedTenantHosts(), usage.getUsedVms(), usage.getUsedEc2Instances(),
                usage.getUsedPhysicalServers(), usage.getUsedPhysicalWorkstations(), usage.getUsedOffice365Users(),
                usage.getUsedOracleDatabases(), usage.getUsedTotalNasSize(), licensedUnitsManagementService.getUsedHostsInfo(),
                usage.getUsedHostsForRtr(), usage.getUsedTenantHostsForRtr(), usage.getUsedVmsForRtr(), licensedUnitsManagementService.getUsedHostsInfoForRtr(),
                usage.getUsedHostsForMonitoring(), usage.getUsedTenantHostsForMonitoring(), usage.getUsedVmsForMonitoring(),
                licensedUnitsManagementService.getUsedHostsInfoForMonitoring());
    }

    public SupportData getSupportData() {
        LicensingState state = getState();
        // String.valueOf turns a null state into the text "null" in the support data.
        return new SupportData(String.valueOf(state), String.valueOf(getLicenseInfo()),
                licensedUnitsManagementService.getSupportData(), licensingJobStatusService.getSupportData());
    }

    // ----- installing -----

    public void installLicense(InstallLicenseRequest request) throws LicensingServiceException {
        installLicenseOperation.run(request);
    }

    public void installTenantLicense(String tid, AllocationInfo allocationInfo) throws LicensingServiceException {
        installTenantLicenseOperation.run(tid, allocationInfo);
    }

    public void reloadTenantState(String tid, boolean runLicenseCheck) throws LicensingServiceException {
        installTenantLicenseOperation.reloadTenantState(tid, runLicenseCheck);
    }

    /**
     * The master tenant can push tenants into limited mode: every enabled tenant's state is
     * reloaded against the master state and its jobs checked again.
     */
    public void updateLimitedModeForAllEnabledTenants() {
        // Only enabled local tenants are reloaded, and the master itself is skipped.
        for (String tid : multitenancyInfoService.getEnabledLocalTenants().keySet()) {
            if (MultitenancyConstants.MASTER_TENANT_UUID.equals(tid)) {
                continue;
            }
            // Each tenant is reloaded in its own try. A failure is alerted and the loop goes on
            // with the next tenant.
            try {
                reloadTenantState(tid, true);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    // ----- compliance -----

    public void checkJobLicenseCompliance(Long jobId) throws LicensingServiceException {
        try {
            // Checks against the whole state holder. LicensingServiceException passes through
            // unchanged; any other Throwable, errors included, is wrapped in one, so callers see a
            // single checked type.
            checkJobForLicenseComplianceOperation.checkJob(jobId, LicensingStateHolder.STATE);
        } catch (LicensingServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    public void checkAllJobsLicenseCompliance() throws LicensingServiceException {
        checkJobsForLicenseComplianceOperation.run(LicensingStateHolder.STATE);
    }

    /**
     * Monitoring items are counted by the monitoring service; here the monitoring usage is reset
     * so that the next monitoring update counts against the current limits, and a limited state
     * reports that monitoring is not allowed.
     */
    public void checkMonitoringLicenseCompliance(boolean force) {
        // With force the monitoring usage is always reset; otherwise only when monitoring is not
        // allowed. The info line then logs whether MONITORING_CAN_CREATE is allowed now.
        if (force || !canDo(PROPERTY.MONITORING_CAN_CREATE, false)) {
            licensedUnitsManagementService.resetAllMonitoringStates();
        }
        alerter.l7info("services.licensing.monitoring.check", canDo(PROPERTY.MONITORING_CAN_CREATE, false));
    }

    /**
     * Jobs are checked before monitoring, and the monitoring check is always forced. An exception
     * from the job check skips the monitoring step.
     */
    public void runCheckAllLicenseCompliance() throws LicensingServiceException {
        checkAllJobsLicenseCompliance();
        checkMonitoringLicenseCompliance(true);
    }

    public void checkAllJobsLicenseComplianceForAllEnabledTenants() {
        // Runs checkAllJobsLicenseCompliance once for each tenant the state holder iterates. The
        // closure returns null because it has no result.
        LicensingStateHolder.STATE.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                checkAllJobsLicenseCompliance();
                return null;
            }
        });
    }

    // ----- time accounting -----

    /**
     * Adds the elapsed time to the time worked of the master tenant's licence and stores it in the
     * database, the licensing status and the hive. With useAbsoluteTimes the counters are
     * reconciled: the time worked never falls behind the larger of the stored counters, so
     * restoring an older database does not give a licence its time back. A licence that has now
     * expired past its grace period enters limited mode.
     */
    public void accountElapsedTime(long elapsedMillis, long nowMillis, boolean useAbsoluteTimes) {
        LicensingState state = LicensingStateHolder.STATE.getMaster();
        // Only the master licence gains time worked. Without a state or a licence the call does
        // nothing, not even notifications.
        if (state == null || !state.hasLicenseInstalled()) {
            return;
        }
        // Limited mode is read before time is added. The code after the lock can then tell a fresh
        // entry into limited mode from one that already held.
        boolean wasLimited = state.isLimitedMode();
        // Locks the shared STATE holder, so callers that also lock it cannot interleave the update
        // of time worked with its persistence.
        synchronized (LicensingStateHolder.STATE) {
            state.addTimeWorked(elapsedMillis);
            if (useAbsoluteTimes) {
                HiveLicensingState hiveState = hive.load();
                // The hive counter is used only when set and when it belongs to the same licence
                // UUID. With 10 h in state after adding and 12 h in the hive, behind is 2 h and
                // state becomes 12 h. With the hive at 8 h nothing changes.
                if (hiveState != null && state.getLicense().getUuid().equals(hiveState.getLicenseUuid()) && hiveState.getTimeWorked() != null) {
                    long behind = hiveState.getTimeWorked() - state.getTimeWorkedMillis();
                    if (behind > 0) {
                        state.addTimeWorked(behind);
                    }
                }
            }
            // The database and status saves run as the master system account. A failure there is
            // alerted, and the hive is still saved below.
            try {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        licenseService.updateTimeWorkedForActiveLicense(state.getTimeWorkedMillis());
                        licensingStatusService.save(state);
                        return null;
                    }
                }.runAsSystem(MultitenancyConstants.MASTER_TENANT_UUID);
            } catch (Throwable t) {
                alerter.error(t);
            }
            // The hive receives the reconciled time worked while the lock is still held.
            hive.save(state);
        }
        // Limited mode was entered in this call. Its properties are updated, a warning and an
        // event are raised, and jobs are checked at once.
        if (!wasLimited && state.isLimitedMode()) {
            state.updateLimitedModeProps(true);
            alerter.l7warn("services.licensing.limited.mode.enter", String.valueOf(nowMillis));
            alerter.eventInfo(EventConstants.SOURCE.LICENSING, new LimitedModeEnter());
            try {
                // jobs stop at once, not at the next daily check
                checkAllJobsLicenseCompliance();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        try {
            // Expiry notification runs on every call, even when nothing changed; a failure is only
            // alerted.
            notifyExpiry(state, nowMillis);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Warns of the coming end of the licence and of its maintenance (each day of the last
     * NOTIFY_DAYS days, once per day), and alarms once when the licence has expired, when its
     * grace period has ended and when maintenance has ended. The notified day is kept in settings,
     * so a restart does not repeat a warning; installing a licence clears it.
     */
    private void notifyExpiry(LicensingState state, long nowMillis) {
        if (!state.hasLicenseInstalled()) {
            return;
        }
        if (state.hasExpiration()) {
            // expiresIn is in milliseconds: it is added to nowMillis for the alarm date and
            // divided by DAY_MILLIS for whole days.
            long expiresIn = state.getExpiresIn();
            // notified is the marker stored last. A marker that differs from it triggers the alarm
            // and becomes the new stored value.
            int notified = settingsService.getIntegerValue(NOTIFIED_EXPIRES_DAYS_SETTING, CommonConstants.NO_DATA);
            int marker;
            // Grace ended is tested first. A licence past its grace period gets the expired alarm,
            // even though its expiresIn is negative as well.
            if (state.isGracePeriodModeEnded()) {
                marker = NOTIFIED_GRACE_ENDED;
                if (notified != marker) {
                    alerter.alarmError(EventConstants.SOURCE.LICENSING, new LicenseHasExpiredAlarm(brandingResolver));
                }
            } else if (expiresIn < 0) {
                marker = NOTIFIED_EXPIRED;
                if (notified != marker) {
                    // The grace end date is now plus the remaining grace milliseconds.
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING,
                            new LicenseExpiredAndGracePeriodActivatedAlarm(brandingResolver, new DateTime(nowMillis + state.getGracePeriodEndsIn())));
                }
            } else {
                // Integer division rounds down to whole days: 30.5 days left gives 30 and warns,
                // while 31.9 days gives 31 and does not. The marker still changes daily outside
                // NOTIFY_DAYS, so it is stored and raises the days-changed event without an alarm.
                marker = (int) (expiresIn / LicensingState.DAY_MILLIS);
                if (marker <= NOTIFY_DAYS && notified != marker) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseWillExpireAlarm(brandingResolver, new DateTime(nowMillis + expiresIn)));
                }
            }
            // Any change of marker, with or without an alarm, is stored and raises the
            // days-changed event. That event carries the grace days left, floored at -1: a grace
            // end 5.5 days past gives -5, reported as -1.
            if (notified != marker) {
                settingsService.setValueSilent(NOTIFIED_EXPIRES_DAYS_SETTING, String.valueOf(marker));
                long graceEndsIn = state.getGracePeriodEndsIn();
                alerter.eventInfo(EventConstants.SOURCE.LICENSING,
                        new LicenseExpiresAndGracePeriodDaysChangedEvent((int) Math.max(-1L, graceEndsIn / LicensingState.DAY_MILLIS)));
            }
        }
        if (state.hasMaintenanceEnd()) {
            long endsIn = state.getMaintenanceEndsIn();
            int notified = settingsService.getIntegerValue(NOTIFIED_MAINTENANCE_DAYS_SETTING, CommonConstants.NO_DATA);
            // Unlike expiry, the maintenance marker is stored only together with an alarm. At 45
            // days left nothing is stored until the marker reaches 30; once maintenance has ended
            // the marker is NOTIFIED_EXPIRED.
            int marker = endsIn < 0 ? NOTIFIED_EXPIRED : (int) (endsIn / LicensingState.DAY_MILLIS);
            if (notified != marker && (endsIn < 0 || marker <= NOTIFY_DAYS)) {
                // Subscription licences get the combined maintenance-and-subscription alarms
                // instead of the maintenance-only ones.
                boolean subscription = state.isSubscription();
                DateTime when = new DateTime(nowMillis + endsIn);
                if (endsIn < 0) {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, subscription
                            ? new MaintenanceAndSubscriptionHasEndedAlarm(brandingResolver) : new MaintenanceHasEndedAlarm(brandingResolver));
                } else {
                    alerter.alarmWarning(EventConstants.SOURCE.LICENSING, subscription
                            ? new MaintenanceAndSubscriptionWillEndAlarm(brandingResolver, when) : new MaintenanceWillEndAlarm(brandingResolver, when));
                }
                settingsService.setValueSilent(NOTIFIED_MAINTENANCE_DAYS_SETTING, String.valueOf(marker));
            }
        }
    }

    /**
     * Opens the licence file, verifies it and installs it (see InstallLicenseOperation).
     */
    public void installLicenseFile(File file, boolean removeFileWhenDone) throws LicensingServiceException {
        InstallLicenseRequest request = new InstallLicenseRequest().setLicenseFile(file).setRemoveFileWhenDone(removeFileWhenDone);
        installLicenseOperation.run(request);
    }
}
