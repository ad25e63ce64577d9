/*
 * Holds a count of repositories for each state (inaccessible, lower capacity, detached,
 * maintenance, good), each zero by default, with chained Lombok accessors.
 */
package com.company.product.services.backup.repository.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RepositoryStatusDto {
    private int inaccessibleCount;
    private int lowerCapacityCount;
    private int detachedCount;
    private int maintenanceCount;
    private int goodCount;
}
