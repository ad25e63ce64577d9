package com.company.product.api.plugin.features.olr.mssql.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * An item of a SQL Server database.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public abstract class MsSqlItem extends ApplicationItem {
}
