package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;

/**
 * The state record of a discovery item: its state (reachable or not), the progress of its running
 * refresh (0-100, null when none runs) and the alert of its last failed one.
 */
public interface DiscoveryItemStateInfo {

    DiscoveryItemStateInfo setState(Stateful.STATE state);

    Integer getProgress();

    DiscoveryItemStateInfo setProgress(Integer progress);

    Alert getAlert();

    DiscoveryItemStateInfo setAlert(Alert alert);
}
