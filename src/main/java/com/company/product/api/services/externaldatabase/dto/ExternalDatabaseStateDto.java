package com.company.product.api.services.externaldatabase.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * State of the last switch or migration: type "SWITCH" or "MIGRATE"; state "ABSENT", "RUNNING",
 * "FAILED" or "SUCCEEDED"; progress in percent while it runs.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ExternalDatabaseStateDto {

    private String type;
    private String state;
    private String failureReason;
    private Integer progress;
}
