/*
 * Wraps a list of backup size entries; Lombok adds getters, chainable setters that return this,
 * and an all-arguments constructor.
 */
package com.company.product.services.backup.object.call;

import com.company.product.services.backup.object.dto.BackupSizeInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@AllArgsConstructor
@Accessors(chain = true)
public class GetBackupSizeResponse {
    private List<BackupSizeInfo> backupSizeInfos;


}
