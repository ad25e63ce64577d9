/*
 * Turns each row of a tenant statistics query into a TenantBasicInfoDto, acting as a Hibernate
 * ResultTransformer. transformTuple reads columns by fixed position. It takes tenant identity and
 * state from the first slots, and takes the statistic counts, storage figures and times only when
 * column 6 is non-null. It then adds labels loaded through MultitenancyService and lock details
 * from LockService, ignoring failures of either. Last, renderTenantStatisticStatus reduces the
 * state flags, connection and collected counts to one status, while transformList passes the list
 * through unchanged.
 */
package com.company.product.services.msptenantdata.tenantstatistic.mining.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.msptenantdata.tenantstatistic.dto.TenantBasicInfoDto;
import com.company.product.api.services.multitenancy.dto.LabelDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.TransformDataUtils;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;

/**
 * Holds the four services so that one instance can transform every row of a query; column
 * positions, not aliases, define the row layout.
 */
public class TenantStatisticResultTransformer implements ResultTransformer {

    protected MultitenancyService multitenancyService;

    protected MultitenancyInfoService multitenancyInfoService;

    protected LockService lockService;

    protected DtoHelperService dtoHelperService;

    public TenantStatisticResultTransformer(MultitenancyService multitenancyService, MultitenancyInfoService multitenancyInfoService, LockService lockService, DtoHelperService dtoHelperService) {
        this.multitenancyService = multitenancyService;
        this.multitenancyInfoService = multitenancyInfoService;
        this.lockService = lockService;
        this.dtoHelperService = dtoHelperService;
    }

    /**
     * The aliases argument is never read, so the query's select order must match the indexes used
     * below.
     */
    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        TenantBasicInfoDto dto = new TenantBasicInfoDto();

        String tid = (String) tuple[1];
        // A null enabled column counts as disabled, so the DTO gets setDisabled(true).
        boolean enabled = tuple[4] != null ? TransformDataUtils.convertToBooleanValue(tuple[4]) : false;
        // Column 3 is used as an ordinal into TENANT_CONNECT_TYPE; a null value fails on unboxing
        // and an out-of-range value fails on the array index.
        ApiConstants.TENANT_CONNECT_TYPE tenantType = ApiConstants.TENANT_CONNECT_TYPE.values()[(int) tuple[3]];
        // Column 5 is a Stateful.STATE ordinal; only INACCESSIBLE gives true, and null gives
        // false.
        Boolean isInaccessible = tuple[5] != null ? Stateful.STATE.values()[(int) tuple[5]] == Stateful.STATE.INACCESSIBLE ? true : false : false;

        Long tenantId = TransformDataUtils.convertToLongValue(tuple[0]);

        dto.setId(tenantId)
                .setTenantUuid(tid)
                .setTenantName((String) tuple[2])
                .setDisabled(!enabled)
                .setType(tenantType);

        // A tenant that is not remote always counts as connected; for a remote tenant the
        // connection check decides.
        boolean isConnected = !MultitenancyInfoService.isRemoteTenant(tid) || multitenancyInfoService.isRemoteTenantConnected(tid);

        //if data already collected, then add related statistic info into the DTO
        if (tuple[6] != null) {
            // Columns 20 to 23 are storage figures; columns 24 and 25 are read later only as the
            // error and warning counts for the overall status.
            BigInteger usedAllocated = TransformDataUtils.convertToBigIntegerValue(tuple[20]);
            BigInteger usedTenant = TransformDataUtils.convertToBigIntegerValue(tuple[21]);
            BigInteger availableAllocated = TransformDataUtils.convertToBigIntegerValue(tuple[22]);
            BigInteger availableTenant = TransformDataUtils.convertToBigIntegerValue(tuple[23]);
            DateTime lastDataUpdatedTime = TransformDataUtils.convertToDateTimeValue(tuple[27]);
            if (lastDataUpdatedTime != null) {
                // Elapsed milliseconds since the last collection: a last update at 10,000 ms with
                // now at 70,000 ms gives 60,000.
                dto.setDurationSinceLastDataCollection(DatetimeUtils.getCurrentDatetime().getMillis() - lastDataUpdatedTime.getMillis());
            }
            dto.setTenantStatisticId(TransformDataUtils.convertToLongValue(tuple[6]))
                    .setJobErrorCount((Integer) tuple[8])
                    .setJobWarningCount((Integer) tuple[9])
                    .setJobStatusOrder((Integer) tuple[10])
                    .setTransporterErrorCount((Integer) tuple[11])
                    .setTransporterWarningCount((Integer) tuple[12])
                    .setTransporterStatusOrder((Integer) tuple[13])
                    .setRepositoryErrorCount((Integer) tuple[14])
                    .setRepositoryWarningCount((Integer) tuple[15])
                    .setRepositoryStatusOrder((Integer) tuple[16])
                    .setInventoryErrorCount((Integer) tuple[17])
                    .setInventoryWarningCount((Integer) tuple[18])
                    .setInventoryStatusOrder((Integer) tuple[19])
                    .setUsedStorageAllocated(usedAllocated)
                    .setUsedStorageTenant(usedTenant)
                    .setAvailableStorageAllocated(availableAllocated)
                    .setAvailableStorageTenant(availableTenant)
                    .setTenantStatusOrder((Integer) tuple[7])
                    .setUpdatedTime(TransformDataUtils.convertToDateTimeValue(tuple[26]))
                    .setLastDataUpdatedTime(lastDataUpdatedTime)
                    .setRepositoryCount(TransformDataUtils.convertToIntValue(tuple[28]))
                    .setLocalCloudRepositoryCount(TransformDataUtils.convertToIntValue(tuple[30]));
        }

        dto.setRemoteTenantConnected(isConnected);

        //if the tenant can't be loaded, just ignore the labels for it
        Tenant tenant = null;
        // Any Throwable from the lookup leaves tenant null, so the DTO simply gets no labels.
        try {
            tenant = multitenancyService.getTenantByUuid(tid);
        } catch (Throwable t) {
            //nothing to do
        }
        if (tenant != null) {
            // The array is sized from the label list and filled in the same order, keeping only
            // each label's name and id.
            LabelDto[] labelDtoList = new LabelDto[tenant.getLabels().size()];
            List<Label> labels = tenant.getLabels();
            for (int i = 0; i < labels.size(); i++) {
                Label label = labels.get(i);
                LabelDto labelDto = new LabelDto().setName(label.getName()).setId(label.getId());
                labelDtoList[i] = labelDto;
            }
            dto.setLabels(labelDtoList);
        }

        boolean isLockedByEnableAction = false;
        try {
            // A null status yields false for both flags and an empty reasons set; if the call
            // throws, the lock fields stay unset on the DTO.
            LockedStatus lockedStatus = lockService.getLockedStatus(ResourceConstants.TYPE.TENANT, tenantId);

            boolean shared = lockedStatus != null && lockedStatus.isShared();
            boolean exclusive = lockedStatus != null && lockedStatus.isExclusive();
            Collection<ApiConstants.LOCK_REASON> lockReasons = lockedStatus != null ? dtoHelperService.getLockReasons(lockedStatus) : Collections.emptySet();

            dto.setLockedExclusive(exclusive)
                    .setLockedShared(shared)
                    .setLockReasons(lockReasons);

        } catch (Throwable t) {
            //lock info is optional, ignore failures
        }


        // Column 29 is a StateInfo.STATUS ordinal; null means neither enabling nor disabling.
        Boolean isEnabling = tuple[29] != null ? StateInfo.STATUS.values()[(int) tuple[29]] == StateInfo.STATUS.ENABLING ? true : false : false;
        Boolean isDisabling = tuple[29] != null ? StateInfo.STATUS.values()[(int) tuple[29]] == StateInfo.STATUS.DISABLING ? true : false : false;

        // A tenant also counts as enabling when its row says enabled but
        // MultitenancyInfoService.isEnabled is still false for its uuid.
        boolean enabling = isEnabling || ((!MultitenancyInfoService.isEnabled(tid) && enabled) ? true : false);
        // A non-null column 6 (the statistic id) is what marks statistics as collected.
        ApiConstants.TENANT_STATISTIC_STATUS tenantStatus = renderTenantStatisticStatus(tuple[6] != null, (Integer) tuple[24], (Integer) tuple[25], isConnected, enabled, enabling, isDisabling, isInaccessible);

        dto.setTenantStatisticStatus(tenantStatus);

        return dto;
    }

    /**
     * Checks run in priority order: enabling, disabling, disabled, inaccessible. After those, a
     * connected tenant without statistics is ADDING, and one with statistics is ERROR if its error
     * count is above 0, WARNING if its warning count is above 0, and OK otherwise. Null counts act
     * as 0. Every other case, which is an unconnected tenant, is DISCONNECT. Example: enabled,
     * connected, collected, 0 errors and 2 warnings gives WARNING.
     */
    private ApiConstants.TENANT_STATISTIC_STATUS renderTenantStatisticStatus(boolean isCollected, Integer tenantErrorCount,
                                                                Integer tenantWarningCount, Boolean isConnected,
                                                                Boolean enabled, boolean enabling, boolean disabling, Boolean isInaccessible) {


        if (enabling) {
            return ApiConstants.TENANT_STATISTIC_STATUS.ENABLING;
        }
        if (disabling) {
            return ApiConstants.TENANT_STATISTIC_STATUS.DISABLING;
        }
        if (!enabled) {
            return ApiConstants.TENANT_STATISTIC_STATUS.DISABLE;
        }
        if (isInaccessible) {
            return ApiConstants.TENANT_STATISTIC_STATUS.INACCESSIBLE;
        }
        //Tenant is just added -> means, their resources such as repository or VM have not finished to work for the first time
        else if (isConnected && !isCollected) {
            return ApiConstants.TENANT_STATISTIC_STATUS.ADDING;
        } else if (isConnected && isCollected) {
            if (tenantErrorCount != null && tenantErrorCount > 0) {
                return ApiConstants.TENANT_STATISTIC_STATUS.ERROR;
            }
            if (tenantWarningCount != null && tenantWarningCount > 0) {
                return ApiConstants.TENANT_STATISTIC_STATUS.WARNING;
            }
            return ApiConstants.TENANT_STATISTIC_STATUS.OK;
        }
        return ApiConstants.TENANT_STATISTIC_STATUS.DISCONNECT;
    }

    /**
     * Returns the same list of DTOs that transformTuple produced, without further grouping.
     */
    @Override
    public List transformList(List collection) {
        return collection;
    }
}
