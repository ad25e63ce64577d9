package com.company.product.api.plugin.features.transporter.call;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Asks a transporter for file-system facts of a physical machine it serves.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CollectFileLevelInfoRequest {

	private Long physicalDiscoveryItemId;

	private COMMAND command;

	private String targetFolder;

	private String volumeName;

	public enum COMMAND {
		LIST_FOLDER, CHECK_FOLDER, GET_MOUNTED_ON
	}
}
