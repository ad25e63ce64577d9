package com.company.product.api.plugin.features.olr.mssql.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A row of a SQL Server table.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class Record extends MsSqlItem {

	/**
	 * The record's column values, in column order.
	 */
	private String[] values;

	public String getUuid() {
		return getIdentifier();
	}
}
