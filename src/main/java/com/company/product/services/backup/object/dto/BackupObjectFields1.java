/*
 * Mutable holder for a capacity and a consumed size in KB, with Lombok data methods and chainable
 * setters.
 */
package com.company.product.services.backup.object.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Data
@Accessors(chain = true)
public class BackupObjectFields1 {
    private long capacityKb;
    private long consumedKb;
}
