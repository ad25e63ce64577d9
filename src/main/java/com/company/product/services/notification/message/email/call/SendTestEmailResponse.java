/*
 * Result of a test email: the no-argument constructor means success, while the REASON constructor
 * means failure with a cause.
 */
package com.company.product.services.notification.message.email.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SendTestEmailResponse
{
	private boolean success;
	private REASON errorText;

	public SendTestEmailResponse()
	{
		this.success = true;
	}

	/**
	 * errorText stays null on success.
	 */
	public SendTestEmailResponse(REASON errorText)
	{
		this.success = false;
		this.errorText = errorText;
	}

	public static enum REASON
	{
		SERVER_PORT_INCORRECT, CREDENTIAL_INCORRECT, PERMISSION_DENIED, OTHER
	}
}
