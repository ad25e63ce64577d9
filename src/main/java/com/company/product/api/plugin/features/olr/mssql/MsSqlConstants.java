/*
 * Holds SQL Server search constants; the private constructor keeps the class from being
 * instantiated.
 */
package com.company.product.api.plugin.features.olr.mssql;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;

/**
 * Constants of SQL Server table recovery.
 */
public class MsSqlConstants {

	public enum SEARCH_ATTRIBUTE implements OlrSearchAttribute {
		ANY, COLUMN_NAME, VALUE
	}

	private MsSqlConstants() {
	}
}
