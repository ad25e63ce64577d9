package com.company.product.api.services.hypervisor;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;

/**
 * Inventory discovery calls of the web console: refresh discovery items (one or all), and check and
 * carry out the removal of one.
 */
public interface HypervisorDiscovery {

    /**
     * What happens to the transporters assigned to a discovery item that is removed: kept, the unused
     * ones removed, or all removed.
     */
    enum TRANSPORTER_REMOVE_ACTION {
        KEEP,
        REMOVE_UNUSED,
        REMOVE_ALL
    }

    /**
     * What blocks the removal of the discovery item (the jobs using it...).
     */
    OperationCheckResponseDto canRemove(String vid) throws HypervisorDiscoveryException;

    /**
     * The tenants using the discovery item (an edit affects them).
     */
    OperationCheckResponseDto canEdit(String vid) throws HypervisorDiscoveryException;

    /**
     * What blocks the removal of the transporters assigned to the discovery item.
     */
    OperationCheckResponseDto canRemoveDependentTransporters(String vid) throws HypervisorDiscoveryException;

    void remove(String vid, TRANSPORTER_REMOVE_ACTION transporterRemoveAction) throws HypervisorDiscoveryException;

    void refresh(String vid) throws HypervisorDiscoveryException;

    void refreshAll() throws HypervisorDiscoveryException;
}
