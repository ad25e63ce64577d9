package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.state.Alert;

/**
 * The state record of a discovery item: the progress of its running refresh (0-100, null when none
 * runs) and the alert of its last failed one.
 */
public interface DiscoveryItemStateInfo {

    Integer getProgress();

    DiscoveryItemStateInfo setProgress(Integer progress);

    Alert getAlert();

    DiscoveryItemStateInfo setAlert(Alert alert);
}
