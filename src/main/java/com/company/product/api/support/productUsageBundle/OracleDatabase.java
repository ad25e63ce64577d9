package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * An Oracle database of the inventory: its size (MB).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class OracleDatabase {

    private int oracleDbSize;
}
