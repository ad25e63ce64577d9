package com.company.product.api.services.externaldatabase.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * What a target database holds.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ExternalDatabaseTargetDto {

    private boolean existing;
    private boolean empty;
    private boolean compatible;
    /** Only the credentials of the database in use differ. */
    private boolean updateCredentials;
}
