/*
 * Carries one activity's type-specific progress and item counts; Lombok chained setters let
 * callers fill it fluently.
 */
package com.company.product.services.activity.core.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ActivitySpecificInfoDto {
    private int progress;
    private Object specificActivityRunType;
    private String specificType;
    private String specificUuid;
    private long processedItem;
    private long skippedItemsCount;


}
