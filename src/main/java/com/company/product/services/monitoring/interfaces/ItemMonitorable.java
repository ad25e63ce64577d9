package com.company.product.services.monitoring.interfaces;

import com.company.product.services.core.model.Identifiable;

/**
 * An inventory item whose performance the monitoring collects (hosts, VMs, datastores).
 */
public interface ItemMonitorable extends Identifiable {
}
