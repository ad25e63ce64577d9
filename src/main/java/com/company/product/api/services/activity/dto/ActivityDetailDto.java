package com.company.product.api.services.activity.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * An activity as its detail view shows it: what it is, who started it, what it works on and from/to
 * where, and its state.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Accessors(chain = true)
public class ActivityDetailDto extends AbstractActivityDetailDto {

    private Long id;
    private String name;
    /**
     * What the activity processes, in words (e.g. "3 VMs").
     */
    private String content;
    private ApiConstants.ACTIVITY_TYPE type;
    private ApiConstants.ACTIVITY_STATUS status;
    private String statusDesc;
    private String source;
    private String target;
    private Long sourceId;
    private String targetId;
    private ApiConstants.ACTIVITY_INITIATOR initiator;
    private String initiatorName;
    /**
     * The kind of the activity's type-specific record and its uuid.
     */
    private String specificType;
    private String specificUuid;
    private Object specificActivityRunType;
    private Integer skippedItemsCount;
    private DateTime created;
    private DateTime lastRunDateTime;
}
