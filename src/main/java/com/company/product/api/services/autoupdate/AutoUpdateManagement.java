package com.company.product.api.services.autoupdate;

/**
 * The automatic product update as the out-of-process updater (ProductUpdateDaemon) reaches it.
 */
public interface AutoUpdateManagement {

    /**
     * The updater reports that the product update it was started for failed, with the reason.
     */
    void failToUpdate(String failureReason) throws AutoUpdateManagementException;
}
