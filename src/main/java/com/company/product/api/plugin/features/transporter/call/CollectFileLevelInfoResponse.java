package com.company.product.api.plugin.features.transporter.call;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Answer to a file-level info request: the raw command output and whether the path exists.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CollectFileLevelInfoResponse {

	private String rawDataResult;

	private Boolean isExist;

	private String errorMessage;
}
