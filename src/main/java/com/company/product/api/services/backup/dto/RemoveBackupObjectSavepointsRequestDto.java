package com.company.product.api.services.backup.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Recovery points to remove: backup vid to the vids of its recovery points.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RemoveBackupObjectSavepointsRequestDto {

    private Map<String, List<String>> savepoints;
}
