package com.company.product.services.hypervisor.interfaces.storage;

import com.company.product.services.core.model.Identifiable;

/**
 * A target a job can store into (a backup repository or a tape media pool); jobs tell the kinds
 * apart by the implementing class.
 */
public interface StorageType extends Identifiable {
}
