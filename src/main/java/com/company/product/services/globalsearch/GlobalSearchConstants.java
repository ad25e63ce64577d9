package com.company.product.services.globalsearch;

/**
 * Constants of the global search.
 */
public final class GlobalSearchConstants {

    private GlobalSearchConstants() {
    }

    /**
     * What a found item is; each category's rows come from its own query (a GlobalSearchDataMining
     * integration, or the hypervisors' query builders for inventory items and replicas). The names are
     * written into the queries' category column.
     */
    public enum CATEGORY {
        PROTECTED_ITEM,
        UNPROTECTED_ITEM,
        REPLICA,
        JOB_GROUP,
        BACKUP,
        SAVEPOINT,
        BACKUP_REPOSITORY,
        TAPE_CARTRIDGE,
        TAPE_DEVICE,
        TRANSPORTER,
        VM_AGENT,
        PHYSICAL_MACHINE_AGENT,
        FILE
    }

    /**
     * Where a found backup is kept.
     */
    public enum BACKUP_STORAGE {
        REPOSITORY,
        TAPE
    }
}
