/*
 * Result of a savepoint removal: the UUIDs reported as removed and whether the physical backup
 * object was absent, both set through chained setters.
 */
package com.company.product.services.backup.core.call;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Accessors(chain = true)
public class RemoveSavepointsResponse {
    private Collection<String> removedUuids;
    private boolean physicalBackupObjectAbsent;
}
