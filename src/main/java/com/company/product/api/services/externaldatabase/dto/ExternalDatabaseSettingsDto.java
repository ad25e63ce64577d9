package com.company.product.api.services.externaldatabase.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Connection settings of a product database as the console edits them. The type is "INTERNAL"
 * (the embedded database) or "POSTGRESQL".
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ExternalDatabaseSettingsDto {

    private String type;
    private String host;
    private Integer port;
    private String databaseName;
    private String username;
    private String password;
}
