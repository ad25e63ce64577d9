package com.company.product.api.services.reboot;

import com.company.product.services.reboot.core.dto.RebootStateHolder;

/**
 * The console's restart of the product services and its state.
 */
public interface RebootManagement {

    /**
     * Stops the running activities, then restarts the services in the background.
     */
    void reboot() throws RebootManagementException;

    RebootStateHolder getRebootState() throws RebootManagementException;
}
