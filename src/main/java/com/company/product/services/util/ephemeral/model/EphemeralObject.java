package com.company.product.services.util.ephemeral.model;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.ephemeral.EphemeralCallback;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A stored ephemeral object: the object, when it expires, its time to live in minutes, the
 * account that stored it and its callback.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class EphemeralObject {

	private Object object;
	private DateTime expires;
	private int ttl;
	private AccountInfo accountInfo;
	@N
	private EphemeralCallback callback;
}
