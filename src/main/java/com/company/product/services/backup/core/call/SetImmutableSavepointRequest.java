/*
 * Bundles a backup object, a savepoint, a source immutability date and a minute count. Lombok
 * builds a constructor over all four final fields, plus getters, equality and toString.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;

@RequiredArgsConstructor
@Data
public class SetImmutableSavepointRequest {
  private final BackupObject backupObject;
  private final Savepoint savepoint;
  private final DateTime sourceSavepointImmutableDate;
  private final Integer immutableMinutes;
}
