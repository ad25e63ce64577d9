/*
 * Request for the state of one library drive, named by its drive identifier; getDriveInfo in the
 * library service answers it with the library GetDriveInfoResponse.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.call.TapeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Reads the state of one drive of a library.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class GetDriveInfoRequest extends TapeRequest {

	private PluginTapeDriveIdentifier drive;

	/**
	 * Builds the request from the drive alone; the no-argument constructor leaves drive null.
	 */
	public GetDriveInfoRequest(final PluginTapeDriveIdentifier drive) {
		this.drive = drive;
	}
}
