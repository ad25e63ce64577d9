/*
 * @Data bean holding a successful count and a failed count for each recovery kind, with equality
 * over all fields and chained setters.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Recovery sessions of the usage bundle: successful and failed file-level, application item, export and bare-metal recoveries.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RecoverySessionInfo {

    /**
     * Boxed Integers: null means not filled, distinct from zero; a kind's total sessions is its
     * pair's sum, e.g. 4 successful and 1 failed give 5.
     */
    private Integer noOfSuccessfulFlrs;
    private Integer noOfFailedFlrs;
    private Integer noOfSuccessfulMsExchangeOlrs;
    private Integer noOfFailedMsExchangeOlrs;
    private Integer noOfSuccessfulMsActiveDirectoryOlrs;
    private Integer noOfFailedMsActiveDirectoryOlrs;
    private Integer noOfSuccessfulMsSqlOlrs;
    private Integer noOfFailedMsSqlOlrs;
    private Integer noOfSuccessfulMs365Olrs;
    private Integer noOfFailedMs365Olrs;
    private Integer noOfSuccessfulUniversalOlrs;
    private Integer noOfFailedUniversalOlrs;
    private Integer noOfSuccessfulExportBackups;
    private Integer noOfFailedExportBackups;
    /**
     * Last pair, in the same order of success then failure as every pair above.
     */
    private Integer noOfSuccessfulBmrs;
    private Integer noOfFailedBmrs;
}
