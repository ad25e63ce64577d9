package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

/**
 * An inventory item backups are taken of: it keeps its recovery points, oldest first.
 */
public interface HasSavepoints {

    List<Savepoint> getSavepoints();

    /**
     * The newest recovery point, or null when there is none.
     */
    Savepoint getLastSavepoint();

    /**
     * The uuid of the newest recovery point, or null when there is none.
     */
    String getLastSavepointUuid();
}
