/*
 * Holds one row of the MSP console's tenant list, joining the tenant record with the figures last
 * collected from it. Counts, status orders and ids are boxed and may be null. Storage is
 * BigInteger and may also be null. The flags disabled, remoteTenantConnected, lockedExclusive and
 * lockedShared are primitive booleans that default to false.
 */
package com.company.product.api.services.msptenantdata.tenantstatistic.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.multitenancy.dto.LabelDto;

import java.math.BigInteger;
import java.util.Collection;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A tenant in the MSP console's tenant list: identity, connection, locks, labels and the collected figures (error and warning counts, status order per area, storage) with the collection state.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TenantBasicInfoDto {

    private Long id;
    private String tenantUuid;
    private String tenantName;
    private boolean disabled;
    private ApiConstants.TENANT_CONNECT_TYPE type;
    /**
     * Id of the collected statistic record, kept apart from the tenant id; it may be null.
     */
    private Long tenantStatisticId;
    private ApiConstants.TENANT_STATISTIC_STATUS tenantStatisticStatus;
    /**
     * The unit of this duration is not fixed by this class.
     */
    private Long durationSinceLastDataCollection;
    private boolean remoteTenantConnected;
    /**
     * Each area has an error count, a warning count and a status order; nothing here derives the
     * order from the counts.
     */
    private Integer tenantStatusOrder;
    private Integer jobErrorCount;
    private Integer jobWarningCount;
    private Integer jobStatusOrder;
    private Integer transporterErrorCount;
    private Integer transporterWarningCount;
    private Integer transporterStatusOrder;
    private Integer repositoryErrorCount;
    private Integer repositoryWarningCount;
    private Integer repositoryStatusOrder;
    private Integer inventoryErrorCount;
    private Integer inventoryWarningCount;
    private Integer inventoryStatusOrder;
    /**
     * BigInteger keeps storage sizes exact beyond the range of long.
     */
    private BigInteger usedStorageAllocated;
    private BigInteger usedStorageTenant;
    private BigInteger availableStorageAllocated;
    private BigInteger availableStorageTenant;
    /**
     * Joda-Time DateTime, not java.time.
     */
    private DateTime updatedTime;
    private DateTime lastDataUpdatedTime;
    private Integer repositoryCount;
    private Integer localCloudRepositoryCount;
    /**
     * An array rather than a list, and null unless set.
     */
    private LabelDto[] labels;
    private boolean lockedExclusive;
    private boolean lockedShared;
    /**
     * Lombok does not derive the lock flags from this collection, and it does not derive this
     * collection from them; each is set separately.
     */
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
}
