/*
 * Carries what an open session needs to recover the selected paths: the session, the recovery
 * type, the overwrite rule, the target, and the credentials for it. It extends RecoveryRequest, so
 * it also carries the stop callback and the stop flag.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Recovers the selected paths of an open session to a share (or the original location).
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class SessionRecoveryRequest extends RecoveryRequest {

	private String sessionUuid;

	private RecoveryType recoveryType;

	private FlrConstants.OVERWRITE_BEHAVIOUR overwriteBehaviour;

	private List<String> selectedPaths;

	private String targetPath;

	private String path;

	private String username;

	private String password;

	/**
	 * Not set by the constructor; it stays null unless its setter is called.
	 */
	private String resultingFilename;

	public SessionRecoveryRequest(final String sessionUuid, final RecoveryType recoveryType, final FlrConstants.OVERWRITE_BEHAVIOUR overwriteBehaviour, final List<String> selectedPaths, final String targetPath, final String path, final String username, final String password) {
		this.sessionUuid = sessionUuid;
		this.recoveryType = recoveryType;
		this.overwriteBehaviour = overwriteBehaviour;
		this.selectedPaths = selectedPaths;
		this.targetPath = targetPath;
		this.path = path;
		this.username = username;
		this.password = password;
	}

	/**
	 * Written by hand so that the password, targetPath and overwriteBehaviour never appear in the
	 * text. The inherited stop fields are left out too.
	 */
	@Override
	public String toString() {
		return "SessionRecoveryRequest{sessionUuid=" + sessionUuid + ", recoveryType=" + recoveryType + ", selectedPaths=" + selectedPaths
				+ ", path=" + path + ", username=" + username + ", resultingFilename=" + resultingFilename + '}';
	}
}
