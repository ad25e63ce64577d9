/*
 * Describes one program run through a transporter: where and as whom it runs, the binary and its
 * arguments, and where output and stop checks go.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import java.io.OutputStream;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A program to run through a transporter, with the account that runs it.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ExecuteCommandRequest {

	private TransporterHostInfo hostInfo;

	private String username;

	private String password;

	private String binary;

	private String[] arguments;

	private OutputStream outputStream;

	private StopCheckCallback stopCheckCallback;

	/**
	 * The no-argument and seven-argument constructors keep this GUEST; only the eight-argument one
	 * overrides it, even with null.
	 */
	private TARGET target = TARGET.GUEST;

	/**
	 * Boxed and set by no constructor, so it stays null unless set.
	 */
	private Integer executeTimeout;

	public ExecuteCommandRequest(final TransporterHostInfo hostInfo, final String username, final String password, final String binary, final String[] arguments, final OutputStream outputStream, final StopCheckCallback stopCheckCallback) {
		this.hostInfo = hostInfo;
		this.username = username;
		this.password = password;
		this.binary = binary;
		this.arguments = arguments;
		this.outputStream = outputStream;
		this.stopCheckCallback = stopCheckCallback;
	}

	public ExecuteCommandRequest(final TransporterHostInfo hostInfo, final String username, final String password, final String binary, final String[] arguments, final OutputStream outputStream, final StopCheckCallback stopCheckCallback, final TARGET target) {
		this.hostInfo = hostInfo;
		this.username = username;
		this.password = password;
		this.binary = binary;
		this.arguments = arguments;
		this.outputStream = outputStream;
		this.stopCheckCallback = stopCheckCallback;
		this.target = target;
	}

	/**
	 * Where the program runs: on the transporter itself or in the guest it serves.
	 */
	public enum TARGET {
		TRANSPORTER, GUEST
	}
	@Override
	public String toString() {
		// Replaces the Lombok toString, leaving out the password, output stream and stop callback,
		// and uses Arrays.toString so the argument values print instead of the array's identity
		// text.
		return "ExecuteCommandRequest{host=" + hostInfo + ", username=" + username + ", binary=" + binary
				+ ", arguments=" + java.util.Arrays.toString(arguments) + ", target=" + target + ", executeTimeout=" + executeTimeout + '}';
	}
}
