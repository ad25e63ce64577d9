package com.company.product.api.plugin.features.flr.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A folder of a file-level session.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class FlrFolder extends FlrFile {
}
