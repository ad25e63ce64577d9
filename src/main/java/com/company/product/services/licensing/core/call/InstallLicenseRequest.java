/*
 * Request naming a license file and a remove-when-done flag; equals and hashCode also cover
 * inherited AsyncSupportedRequest state, and setters chain.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import java.io.File;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class InstallLicenseRequest extends AsyncSupportedRequest {

	private File licenseFile;
	private boolean removeFileWhenDone;
}
