/*
 * Groups a repository, one backup object in it, a list of savepoints and a map of Integer progress
 * values keyed by Long. Only getters and setters are generated, not equals, hashCode or toString
 * as @Data would add.
 */
package com.company.product.services.backup.core.dto;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackupObjectMigrationInfo {
    private BackupRepository backupRepository;
    private BackupObject backupObject;
    private List<Savepoint> savepointList;
    private Map<Long, Integer> savepointProgresses;
}
