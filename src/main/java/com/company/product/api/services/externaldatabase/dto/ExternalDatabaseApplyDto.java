package com.company.product.api.services.externaldatabase.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Settings to apply, with the action: "SWITCH", "MIGRATE" or "UPDATE"; createDatabase asks a
 * migration to create the target database.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class ExternalDatabaseApplyDto extends ExternalDatabaseSettingsDto {

    private String action;
    private boolean createDatabase;
}
