package com.company.product.api.plugin.features.olr.mssql.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A grouping folder (schema) of a SQL Server database.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class Folder extends MsSqlItem {

	public String getUuid() {
		return getIdentifier();
	}
}
