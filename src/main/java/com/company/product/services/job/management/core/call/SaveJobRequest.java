/*
 * Carries a job DTO to save, its hypervisor type, the origin of the save and an enabled flag, with
 * Lombok accessors whose setters chain.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.constants.CommonConstants;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
public class SaveJobRequest {

    /**
     * Places a save can come from; origin starts at NONE.
     */
    public enum SAVE_ORIGIN{
        NONE,
        UI_MINI_EDITOR,
        UI_CALENDAR_VIEW,
        CHANGE_DESTINATION_BULK,
        CLONE,
        SAVE_SLOT,
    }

    @Getter
    SAVE_ORIGIN origin = SAVE_ORIGIN.NONE;
    @Getter
    JobDto dto;
    @Getter
    CommonConstants.HvType hvType;

    /** True by default but can be disabled. */
    @Getter
    boolean enabled = true;

}
