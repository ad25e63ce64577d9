package com.company.product.api.services.recovery.data;

/**
 * What kind of failure an application item recovery call had.
 */
public enum ExceptionCode {
    /**
     * Any failure not told apart.
     */
    DEFAULT,
    /**
     * A PowerShell script on the application server reported an error.
     */
    DEFAULT_POWER_SHELL,
    /**
     * The request itself was wrong (an unknown path or item type).
     */
    BAD_REQUEST
}
