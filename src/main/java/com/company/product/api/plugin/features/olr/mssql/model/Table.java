/*
 * A SQL Server table whose uuid is simply its inherited identifier.
 */
package com.company.product.api.plugin.features.olr.mssql.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A table of a SQL Server database.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class Table extends MsSqlItem {

	/**
	 * Stores uuid as the identifier, so getUuid returns it unchanged.
	 */
	public Table(final String uuid, final String name) {
		setIdentifier(uuid);
		setName(name);
	}

	public String getUuid() {
		return getIdentifier();
	}
}
