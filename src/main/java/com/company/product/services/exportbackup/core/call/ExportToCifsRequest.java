/*
 * Folder export request to a CIFS share, adding the share username and password to the common
 * sources, format and path fields; these two setters return this for chaining.
 */
package com.company.product.services.exportbackup.core.call;

import com.company.product.services.i18n.RenderingUtils;

public class ExportToCifsRequest extends ExportToFolderRequest {

	/**
	 * Username used to connect to CIFS (Windows) share.
	 */
	private String username;

	/**
	 * Password used to connect to CIFS (Windows) share.
	 */
	private String password;

	public String getUsername() {
		return username;
	}

	public ExportToCifsRequest setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public ExportToCifsRequest setPassword(String password) {
		this.password = password;
		return this;
	}

	/**
	 * The password goes through a RenderingUtils helper rather than being appended as is, and the
	 * parent's fields follow after the closing brace.
	 */
	@Override
	public String toString() {
		return "ExportToCifsRequest{" +
				"\nusername='" + username + '\'' +
				",\n password='" + RenderingUtils.obfuscatePassword(password) + '\'' +
				"} " + super.toString();
	}
}
