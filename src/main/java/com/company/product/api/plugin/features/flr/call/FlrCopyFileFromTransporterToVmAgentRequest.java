/*
 * Describes one copy of recovered files from a source transporter to the agent inside the target
 * machine: which paths to copy, where to put them, and what to do when a file already exists.
 * Lombok generates getters, chained setters, equals and toString. It can be built with the
 * all-fields constructor, or with the no-arguments one followed by setters.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Copies recovered files from a transporter to the agent in the target machine.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class FlrCopyFileFromTransporterToVmAgentRequest {

	private TransporterHostInfo sourceTransporter;

	private TransporterHostInfo targetVmAgent;

	private List<String> filePaths;

	private List<Integer> filePathTypes;

	private String recoveryPath;

	private FlrConstants.OVERWRITE_BEHAVIOUR overwriteBehaviour;

	/**
	 * Stores both lists as given, without copying them.
	 */
	public FlrCopyFileFromTransporterToVmAgentRequest(final TransporterHostInfo sourceTransporter, final TransporterHostInfo targetVmAgent, final List<String> filePaths, final List<Integer> filePathTypes, final String recoveryPath, final FlrConstants.OVERWRITE_BEHAVIOUR overwriteBehaviour) {
		this.sourceTransporter = sourceTransporter;
		this.targetVmAgent = targetVmAgent;
		this.filePaths = filePaths;
		this.filePathTypes = filePathTypes;
		this.recoveryPath = recoveryPath;
		this.overwriteBehaviour = overwriteBehaviour;
	}
}
