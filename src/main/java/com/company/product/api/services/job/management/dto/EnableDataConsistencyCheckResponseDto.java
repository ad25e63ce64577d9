package com.company.product.api.services.job.management.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of switching on the data consistency check of a job: OK, or CANNOT_LOCK when the job is
 * in use (running or being edited) and nothing was changed.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EnableDataConsistencyCheckResponseDto {

    public enum RESULT {
        OK,
        CANNOT_LOCK
    }

    private RESULT result;
}
