package com.company.product.api.services.recovery.dto;

/**
 * A recovery session item with nothing beyond the common fields (disks, partitions, folders, files).
 */
public class RecoverableItemImplDto extends RecoverableItemDto {
}
