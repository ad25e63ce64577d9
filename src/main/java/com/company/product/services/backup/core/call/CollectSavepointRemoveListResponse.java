package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The recovery points a bulk removal would take, per backup, and how many of them are not
 * corrupted.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CollectSavepointRemoveListResponse {

    private Map<BackupObject, List<Savepoint>> savepoints = new LinkedHashMap<>();
    private int uncorruptedSavepointCount;
}
