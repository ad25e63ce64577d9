/*
 * Holds the name of the Oracle database a transporter serves. Lombok setters return this, so calls
 * chain.
 */
package com.company.product.api.hypervisors.oraclerman.transporter.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The Oracle database a transporter serves.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class OracleRmanDeploymentInfoDto {

    private String oracleRmanDatabaseName;
}
