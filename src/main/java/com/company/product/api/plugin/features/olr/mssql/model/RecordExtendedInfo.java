/*
 * Holds a row's column names and its values as two arrays.
 */
package com.company.product.api.plugin.features.olr.mssql.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The columns and values of a row.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class RecordExtendedInfo extends ApplicationItemExtendedInfo {

	/**
	 * Read alongside values by index: the name at a position labels the value at the same
	 * position.
	 */
	private String[] columnNames;

	private String[] values;
}
